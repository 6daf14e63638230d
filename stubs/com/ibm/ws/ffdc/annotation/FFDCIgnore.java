// Stand-in for the maker's first-failure-data-capture marker; it has no effect.
package com.ibm.ws.ffdc.annotation;

public @interface FFDCIgnore {
    Class<?>[] value();
}
