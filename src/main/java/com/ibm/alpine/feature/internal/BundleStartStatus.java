/*
 * Holds the bundles that failed to start, each with its throwable, and a flag for whether the
 * bundle context was still valid. Provisioner.preStartBundles and StartLevelFrameworkListener each
 * fill one. The exception methods synchronize on the instance, but the validity flag is read and
 * written without a lock.
 */
package com.ibm.alpine.feature.internal;

import com.ibm.websphere.ras.Tr;
import com.ibm.websphere.ras.TraceComponent;
import com.ibm.websphere.ras.annotation.TraceOptions;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;
import com.ibm.ws.ras.internal.annotation.TraceObjectField;

import java.util.LinkedHashMap;
import java.util.Map;

import org.osgi.framework.Bundle;

/**
 * The results of starting bundles: the exceptions of the bundles that failed
 * to start, and whether the bundle context was still valid.
 */
@TraceOptions(traceGroups = { "bundle" }, traceGroup = "", messageBundle = "com.ibm.alpine.feature.internal.resources.ProvisionerMessages", traceExceptionThrow = false, traceExceptionHandling = false)
@TraceObjectField(fieldName = "$$$tc$$$", fieldDesc = "Lcom/ibm/websphere/ras/TraceComponent;")
public class BundleStartStatus {

    // Keyed by Bundle, so a second failure of the same bundle replaces the first throwable but
    // keeps its place in the order.
    private final Map<Bundle, Throwable> startExceptions = new LinkedHashMap<Bundle, Throwable>();
    // Starts true; markContextInvalid is the only way to change it, and nothing sets it back.
    private boolean contextIsValid = true;

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public synchronized void addStartException(Bundle bundle, Throwable t) {
        startExceptions.put(bundle, t);
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public synchronized boolean startExceptions() {
        return !startExceptions.isEmpty();
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public synchronized Map<Bundle, Throwable> getStartExceptions() {
        return startExceptions;
    }

    /**
     * @return the start exceptions as "symbolic name (location): message" separated by "; "
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public synchronized String traceStartExceptions() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Bundle, Throwable> e : startExceptions.entrySet()) {
            if (sb.length() > 0)
                sb.append("; ");
            // Example: a bundle "com.x" at "file:/opt/x.jar" failing with "missing import" gives
            // "com.x (file:/opt/x.jar): missing import".
            sb.append(e.getKey().getSymbolicName()).append(" (").append(e.getKey().getLocation()).append("): ").append(e.getValue().getMessage());
        }
        return sb.toString();
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void markContextInvalid() {
        // Called on IllegalStateException during a start, or by the listener when the level was
        // never reached.
        contextIsValid = false;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public boolean contextIsValid() {
        return contextIsValid;
    }

    private static final TraceComponent $$$tc$$$ = Tr.register(BundleStartStatus.class);
}
