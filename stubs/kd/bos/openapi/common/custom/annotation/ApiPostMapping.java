/* Stand-in for the ERP platform: maps a controller method to a POST path. */
package kd.bos.openapi.common.custom.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface ApiPostMapping {
    String value() default "";

    String desc() default "";
}
