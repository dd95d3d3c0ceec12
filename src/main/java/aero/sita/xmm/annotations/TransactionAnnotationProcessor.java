/*
 * Runs at compile time over every type annotated with Transaction and writes a SimpleName.manifest
 * resource into the class output under that type's package. Each manifest has one named section
 * keyed by the class file path, with the annotation's name and version as the Sip-Transaction and
 * Sip-Transaction-Version attributes. A NOTE diagnostic reports each type handled, and an I/O
 * failure becomes an ERROR diagnostic.
 */
package aero.sita.xmm.annotations;

import aero.sita.xmm.XMMLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;
import javax.tools.FileObject;
import javax.tools.StandardLocation;

@SupportedAnnotationTypes("aero.sita.xmm.annotations.Transaction")
public class TransactionAnnotationProcessor extends AbstractProcessor {
	
	private static XMMLogger logger = XMMLogger.getLogger(TransactionAnnotationProcessor.class);
	@Override
	public boolean process(Set<? extends TypeElement> annotations,
			RoundEnvironment roundEnv) {
		try{
			// Transaction targets types only, so every element returned here is a TypeElement and
			// the cast holds.
			for(Element elem : roundEnv.getElementsAnnotatedWith(Transaction.class)){
				String className = ((TypeElement)elem).getQualifiedName().toString();
				// Takes everything before the last '.', e.g. a.b.C gives package a.b, and a class C
				// of the unnamed package gives the empty package.
				String pkgName = className.substring(0, Math.max(0, className.lastIndexOf('.')));
				// The type is passed as the originating element; creating the same resource twice,
				// as in a later round, makes the Filer throw FilerException, an IOException
				// handled below.
				FileObject jfo = processingEnv.getFiler().createResource(StandardLocation.CLASS_OUTPUT, pkgName, elem.getSimpleName()+".manifest", elem);
				Transaction t = elem.getAnnotation(Transaction.class);
				Manifest m = new Manifest();
				Attributes attr = new Attributes();
				// The section name is the qualified name with slashes, so a.b.C gives a/b/C.class.
				m.getEntries().put(className.replaceAll("\\.", "/")+".class", attr);
				attr.putValue("Sip-Transaction", t.name());
				attr.putValue("Sip-Transaction-Version", t.version());
				OutputStream os = jfo.openOutputStream();
				m.write(os);
				os.close();
				String message = "annotation found in "+elem.getSimpleName()+" with transaction "+t.name()+"/"+t.version();
				processingEnv.getMessager().printMessage(Diagnostic.Kind.NOTE, message);
			}
		}catch(IOException e){
			// An I/O failure ends the loop, so later annotated classes get no manifest; it is
			// reported as a compile error.
			logger.error("TransactionAnnotationProcessor encountered an error: "+e.getMessage(), e);
			processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, "TransactionAnnotationProcessor encountered an error: "+e.getMessage());
		}
		// Returning true claims Transaction, so later processors are not asked to handle it.
		return true;
	}

	@Override
	public SourceVersion getSupportedSourceVersion() {
		// Accepts any source level the running compiler knows.
		return SourceVersion.latest();
	}

}
