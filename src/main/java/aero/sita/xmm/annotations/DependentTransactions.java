/*
 * Runtime-visible annotation for types, holding a list of Transaction values that is empty by
 * default.
 */
package aero.sita.xmm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DependentTransactions {
	Transaction[] value() default{};
}
