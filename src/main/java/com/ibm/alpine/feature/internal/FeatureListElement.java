package com.ibm.alpine.feature.internal;

import com.ibm.alpine.service.location.AlpineResource;
import com.ibm.websphere.ras.Tr;
import com.ibm.websphere.ras.TraceComponent;
import com.ibm.websphere.ras.annotation.TraceOptions;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;
import com.ibm.ws.ras.internal.annotation.TraceObjectField;

/**
 * A single record of a FeatureList.
 */

@TraceOptions(traceGroups = { "feature" }, traceGroup = "", messageBundle = "com.ibm.alpine.feature.internal.resources.ProvisionerMessages", traceExceptionThrow = false, traceExceptionHandling = false)
@TraceObjectField(fieldName = "$$$tc$$$", fieldDesc = "Lcom/ibm/websphere/ras/TraceComponent;")
class FeatureListElement {

    /**
     * maximum value of the major version
     */
    public static final int MAX_VERSION = 1;

    private final FeatureList owner;
    private String versionStr;
    private String lastModStr;
    private String featurePath;

    static final long serialVersionUID = 15925774993185692L;

    /**
     * Construct an empty FeatureListElement belonging to the given list.
     *
     * @param owner The FeatureList holding the records
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected FeatureListElement(FeatureList owner) {
        // Fields start null so getters report no record until getRecord or addUpdateRecord fills
        // them.
        clear();
        this.owner = owner;
    }

    /** Start a new one. */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    void clear() {
        versionStr = null;
        lastModStr = null;
        featurePath = null;
    }

    /**
     * @return The path to the feature info file
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public String getFeaturePath() {
        return featurePath;
    }

    /**
     * @return The feature's last modified timestamp
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public long getFeatureLastModified() {
        try {
            // A missing timestamp reads as 0 rather than failing.
            if (lastModStr == null)
                return 0L;
            return Long.parseLong(lastModStr);
        } catch (Exception e) {
            FFDCFilter.processException(e, "com.ibm.alpine.feature.internal.FeatureListElement", "67", this, new Object[0]);
            return 0L;
        }
    }

    /**
     * During setup, read the corresponding element from the FeatureList and
     * save a local copy. clear() is called to start with nulled fields if
     * no record exists.
     *
     * @param key The map key of the record
     * @return True if record already exists and is being retained
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public boolean getRecord(String key) {
        // Cleared first so a missing or non-string entry never leaves values from a previous key.
        clear();
        Object value = owner.get(key);
        if (value == null)
            return false;
        if (value instanceof String) {
            // Stored values use the format "version;lastModified;path", with whitespace around
            // each semicolon ignored; fields beyond the third are ignored.
            String[] info = ((String) value).split("\\s*;\\s*");
            // Fewer than three fields is treated as corrupt and thrown, not skipped.
            if (info.length < 3)
                throw new IllegalArgumentException("Bad key/value passed to getRecord: " + key + "=" + value);
            versionStr = info[0];
            lastModStr = info[1];
            featurePath = info[2];
            return true;
        }
        return false;
    }

    /**
     * Update the element with the information of the given resource and
     * update the feature list copy, if the list is recording changes.
     *
     * @param key The map key to store this under.
     * @param feature the resource to use
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void addUpdateRecord(String key, AlpineResource feature) {
        // Without recording, the element is left unchanged and the list is not touched.
        if (!owner.recordingChanges()) {
            return;
        }

        final int major = MAX_VERSION;
        final int minor = 0;
        final int service = 0;
        // Version is always written as "1.0.0", with MAX_VERSION as its major part.
        versionStr = (major + "." + minor + "." + service);
        lastModStr = Long.toString(feature.getLastModified());
        featurePath = feature.toExternalURI().toString();
        //put the needed info in the feature list to write out
        owner.updateFeature(key, toString());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The semicolon layout must match the split in getRecord so written records can be read
        // back; a null field is written as "null".
        sb.append(versionStr).append(';');
        sb.append(lastModStr).append(';');
        sb.append(featurePath);
        return sb.toString();
    }

    private static final TraceComponent $$$tc$$$ = Tr.register(FeatureListElement.class);
}
