package com.ibm.alpine.feature.internal;

import com.ibm.alpine.service.location.AlpineResource;
import com.ibm.websphere.ras.Tr;
import com.ibm.websphere.ras.TraceComponent;
import com.ibm.websphere.ras.annotation.TraceOptions;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;
import com.ibm.ws.ras.internal.annotation.TraceObjectField;

import java.util.HashMap;
import java.util.Map;

/**
 * A list of bundles: a feature-set definition (path=start level) or the
 * cache of installed bundles (path=start level;bundle id).
 */
@TraceOptions(traceGroups = { "bundle" }, traceGroup = "", messageBundle = "com.ibm.alpine.feature.internal.resources.ProvisionerMessages", traceExceptionThrow = false, traceExceptionHandling = false)
@TraceObjectField(fieldName = "$$$tc$$$", fieldDesc = "Lcom/ibm/websphere/ras/TraceComponent;")
public class BundleList extends PersistedMap {

    /**
     * Hold the modifications when recordChanges is true
     */
    protected HashMap<String, String> modified;

    // While false, updateBundle drops every change.
    private boolean recordChanges = false;

    /**
     * BundleList Constructor. Create the BundleList backed by the given resource.
     *
     * @param res the resource holding the persisted list
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public BundleList(AlpineResource res) {
        super(res);
    }

    /**
     * Standard constructor.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public BundleList() {
        super();
    }

    /**
     * Set or clear the flag to begin/end recording changes. If true,
     * modified is instantiated if not already done.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void recordChanges(boolean recordChanges) {
        this.recordChanges = recordChanges;
        if (recordChanges && modified == null)
            modified = new HashMap<String, String>();
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public boolean recordingChanges() {
        return recordChanges;
    }

    /**
     * The records being built while recording, the stored ones otherwise.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    Map<String, String> records() {
        // Once created, modified is returned even after recording is turned off, until
        // switchToModified hands it to props.
        return modified != null ? modified : props;
    }

    /**
     * Merge the records of another list into the list being built, if recording.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void addAll(BundleList bundles) {
        for (String key : bundles.keySet()) {
            // Nothing is merged unless recording. A key already present takes the other list's
            // value.
            updateBundle(key, bundles.get(key));
        }
    }

    /**
     * Put the key/value into modified if recordChanges is true.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void updateBundle(String key, String value) {
        // While recording, modified exists because recordChanges(true) created it.
        if (recordChanges)
            modified.put(key, value);
    }

    /**
     * Returns a BundleListElement object with an initialized owner reference and all fields cleared.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public BundleListElement getReusableElement() {
        // Each call gives a new element. getRecord resets it, so one element can be reused across
        // keys.
        return new BundleListElement(this);
    }

    /**
     * Replace props with the modified map and reset the version.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void switchToModified() {
        // With no recording ever started there is nothing to switch, and props and version stay as
        // they are.
        if (modified == null)
            return;
        props = modified;
        modified = null;
        // The next store writes version=1 ahead of the replaced records.
        version = 1;
    }

    private static final TraceComponent $$$tc$$$ = Tr.register(BundleList.class);
}
