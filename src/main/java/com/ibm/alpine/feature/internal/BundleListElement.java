package com.ibm.alpine.feature.internal;

import com.ibm.websphere.ras.Tr;
import com.ibm.websphere.ras.TraceComponent;
import com.ibm.websphere.ras.annotation.TraceOptions;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;
import com.ibm.ws.ras.internal.annotation.TraceObjectField;

/**
 * A single record of a BundleList.
 */
@TraceOptions(traceGroups = { "bundle" }, traceGroup = "", messageBundle = "com.ibm.alpine.feature.internal.resources.ProvisionerMessages", traceExceptionThrow = false, traceExceptionHandling = false)
@TraceObjectField(fieldName = "$$$tc$$$", fieldDesc = "Lcom/ibm/websphere/ras/TraceComponent;")
class BundleListElement {

    private final BundleList owner;
    private int startLevel;
    private long bundleId;

    /**
     * Construct an empty BundleListElement belonging to the given list.
     *
     * @param owner The BundleList holding the records
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected BundleListElement(BundleList owner) {
        // clear touches only the level and id, so it may run before owner is set.
        clear();
        this.owner = owner;
    }

    /** Start a new one: no start level, no bundle id. */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    void clear() {
        startLevel = 0;
        bundleId = -1;
    }

    /**
     * @return the start level, 0 when none is given
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public int getStartLevel() {
        return startLevel;
    }

    /**
     * @return the id of the installed bundle, -1 when none is recorded
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public long getBundleId() {
        return bundleId;
    }

    /**
     * Read the record of the given key, "startLevel" or "startLevel;bundleId",
     * either part may be empty.
     *
     * @param key The map key of the record
     * @return True if the record exists
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public boolean getRecord(String key) {
        clear();
        // While recording this reads the records being built, so a key just written by
        // addUpdateRecord is found.
        String value = owner.records().get(key);
        if (value == null)
            return false;
        // Spaces around ';' are dropped: "20 ; 7" gives ["20","7"], ";7" gives ["","7"], and "20;"
        // gives ["20"] because trailing empty parts are removed.
        String[] info = value.split("\\s*;\\s*");
        if (info[0].length() > 0)
            startLevel = Integer.parseInt(info[0]);
        if (info.length > 1 && info[1].length() > 0)
            bundleId = Long.parseLong(info[1]);
        return true;
    }

    /**
     * Record the start level and id of the installed bundle, if the list is recording changes.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void addUpdateRecord(String key, int startLevel, long bundleId) {
        this.startLevel = startLevel;
        this.bundleId = bundleId;
        owner.updateBundle(key, toString());
    }

    @Override
    public String toString() {
        // This is the format getRecord reads back; level 20 and id 7 give "20;7", and a cleared
        // element gives "0;-1".
        return startLevel + ";" + bundleId;
    }

    private static final TraceComponent $$$tc$$$ = Tr.register(BundleListElement.class);
}
