package Brinotia;

import java.lang.annotation.*;

/**
 * RUNTIME retention, so reflection can read the mutability at run time.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Classification {
    Mutability mutability();
}
