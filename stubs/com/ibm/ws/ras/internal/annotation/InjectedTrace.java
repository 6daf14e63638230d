// Stand-in for the maker's trace instrumentation marker; it has no effect.
package com.ibm.ws.ras.internal.annotation;

public @interface InjectedTrace {
    String[] value();
}
