package Brinotia;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** How safely instances of a class may be shared between threads. */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ThreadSafety {
    /**
     * RUNTIME retention makes both elements readable by reflection. Each defaults to SAFE on its
     * own.
     */
    Mutability level() default Mutability.SAFE;

    Mutability value() default Mutability.SAFE;
}
