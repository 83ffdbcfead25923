package Brinotia;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * States the mutability of the annotated type.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
@interface MutabilityHint {
    /**
     * CLASS retention keeps this in class files, but reflection cannot read it at run time.
     */
    Mutability value();
}
