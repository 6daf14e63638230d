// Stand-in for the maker's trace library: names the message bundle that Tr reads.
package com.ibm.websphere.ras.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface TraceOptions {
    String[] traceGroups() default {};

    String traceGroup() default "";

    String messageBundle() default "";

    boolean traceExceptionThrow() default false;

    boolean traceExceptionHandling() default false;
}
