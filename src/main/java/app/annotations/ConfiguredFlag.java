/*
 * Annotation readable at runtime, holding a required string and flags that default to zero.
 */
package app.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ConfiguredFlag {

  String value();

  int flags() default 0;
}
