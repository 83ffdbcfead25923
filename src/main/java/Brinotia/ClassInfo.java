package Brinotia;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Tells the mutability of a class. */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface ClassInfo {
    /**
     * CLASS retention: kept in class files but not readable by reflection at run time.
     */
    Mutability value();
}
