package Brinotia;

import java.lang.annotation.*;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Immutable {
    Mutability value() default Mutability.IMMUTABLE;

    Mutability mutability() default Mutability.IMMUTABLE;
    Threading threading() default Threading.IMMUTABLE;
}
