/*
 * Runtime-visible annotation for types, carrying a required name and version that the processor
 * writes into a manifest.
 */
package aero.sita.xmm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Transaction {
	String name();
	String version();
}
