/*
 * Collects the outcome of one pass over a bundle list. Provisioner.installBundles fills it with
 * the bundles it installed, the record keys whose resource was absent, and the exceptions thrown
 * while installing, each keyed by the record key. Each boolean query reports whether its
 * collection is non-empty. Each getter hands back the live field, so a caller's changes show here.
 * None of the methods is synchronized.
 */
package com.ibm.alpine.feature.internal;

import com.ibm.websphere.ras.Tr;
import com.ibm.websphere.ras.TraceComponent;
import com.ibm.websphere.ras.annotation.TraceOptions;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;
import com.ibm.ws.ras.internal.annotation.TraceObjectField;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;

/**
 * The results of installing a bundle list: the bundles to start, the bundles
 * missing, and the exceptions met.
 */
@TraceOptions(traceGroups = { "bundle" }, traceGroup = "", messageBundle = "com.ibm.alpine.feature.internal.resources.ProvisionerMessages", traceExceptionThrow = false, traceExceptionHandling = false)
@TraceObjectField(fieldName = "$$$tc$$$", fieldDesc = "Lcom/ibm/websphere/ras/TraceComponent;")
public class BundleInstallStatus {

    // Installed bundles in install order, each already given its start level;
    // Provisioner.preStartBundles accepts such a list.
    private final List<Bundle> bundlesToStart = new ArrayList<Bundle>();
    // Record keys whose resolved resource was null or did not exist.
    private final List<String> missingBundles = new ArrayList<String>();
    // Insertion order is kept, so the trace string lists failures as they happened; a repeated
    // path replaces the throwable but keeps its first position.
    private final Map<String, Throwable> installExceptions = new LinkedHashMap<String, Throwable>();
    // Null until setOtherException is called; otherException() is just a null test.
    private Throwable otherException;

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void addBundleToStart(Bundle bundle) {
        bundlesToStart.add(bundle);
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public boolean bundlesToStart() {
        return !bundlesToStart.isEmpty();
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public List<Bundle> getBundlesToStart() {
        return bundlesToStart;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void addMissingBundle(String path) {
        missingBundles.add(path);
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public boolean bundlesMissing() {
        return !missingBundles.isEmpty();
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public List<String> getMissingBundles() {
        return missingBundles;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void addInstallException(String path, Throwable t) {
        installExceptions.put(path, t);
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public boolean installExceptions() {
        return !installExceptions.isEmpty();
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public Map<String, Throwable> getInstallExceptions() {
        return installExceptions;
    }

    /**
     * @return the install exceptions as "path: message" separated by "; "
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public String traceInstallExceptions() {
        StringBuilder sb = new StringBuilder();
        // The separator goes only before the second and later entries, because the builder is
        // empty on the first. Example: "a.jar" with message "bad header" and "b.jar" with "read
        // failed" give "a.jar: bad header; b.jar: read failed". A null message is appended as the
        // text "null".
        for (Map.Entry<String, Throwable> e : installExceptions.entrySet()) {
            if (sb.length() > 0)
                sb.append("; ");
            sb.append(e.getKey()).append(": ").append(e.getValue().getMessage());
        }
        return sb.toString();
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void setOtherException(Throwable t) {
        otherException = t;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public boolean otherException() {
        return otherException != null;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public Throwable getOtherException() {
        return otherException;
    }

    // Trace component named by the @TraceObjectField annotation above the class.
    private static final TraceComponent $$$tc$$$ = Tr.register(BundleInstallStatus.class);
}
