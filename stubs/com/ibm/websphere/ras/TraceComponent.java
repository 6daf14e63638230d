// Stand-in for the maker's trace library: event tracing is on when the system property alpine.trace is "true".
package com.ibm.websphere.ras;

public class TraceComponent {

    final Class<?> clazz;

    TraceComponent(Class<?> clazz) {
        this.clazz = clazz;
    }

    public static boolean isAnyTracingEnabled() {
        return Boolean.getBoolean("alpine.trace");
    }

    public boolean isEventEnabled() {
        return isAnyTracingEnabled();
    }
}
