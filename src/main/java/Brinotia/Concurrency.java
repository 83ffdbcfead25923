package Brinotia;

import java.lang.annotation.*;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Concurrency {
    Mutability level() default Mutability.IMMUTABLE;

    ConcurrencyKind value() default ConcurrencyKind.IMMUTABLE;
}
