package com.ibm.alpine.feature.internal;

import com.ibm.alpine.service.location.AlpineResource;
import com.ibm.websphere.ras.Tr;
import com.ibm.websphere.ras.TraceComponent;
import com.ibm.websphere.ras.annotation.TraceOptions;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;
import com.ibm.ws.ras.internal.annotation.TraceObjectField;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@TraceOptions(traceGroups = { "feature" }, traceGroup = "", messageBundle = "com.ibm.alpine.feature.internal.resources.ProvisionerMessages", traceExceptionThrow = false, traceExceptionHandling = false)
@TraceObjectField(fieldName = "$$$tc$$$", fieldDesc = "Lcom/ibm/websphere/ras/TraceComponent;")
public class FeatureList extends PersistedMap {

    protected static final String FEATURES = "features";
    Set<String> activeFeatures;

    /**
     * Hold the modifications when recordChanges is true
     */
    protected HashMap<String, String> modified;

    private boolean recordChanges = false;

    static final long serialVersionUID = 4496295584438518480L;

    /**
     * FeatureList Constructor. Create the FeatureList backed by the
     * given resource.
     *
     * @param res the resource holding the persisted list
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public FeatureList(AlpineResource res) {
        super(res);
        // The superclass constructor may call getAttributes() before field initializers run, which
        // can fill activeFeatures first; only create the set when that has not happened.
        if (activeFeatures == null) {
            activeFeatures = new HashSet<String>();
        }
    }

    /**
     * Standard constructor.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public FeatureList() {
        super();
        // The superclass constructor is not assumed to have populated the set here, so a fresh
        // empty set is always created.
        activeFeatures = new HashSet<String>();
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected void setModifiedMap() {
        // The modified map is only created while recording, and an existing one is kept so earlier
        // updates are not lost.
        if (recordChanges) {
            if (modified == null)
                modified = new HashMap<String, String>(props.size() > 0 ? props.size() : 15);
        }
    }

    /**
     * Does this FeatureList and the provided features have all of the same
     * known features?
     *
     * @param features The set to compare to.
     * @return true if the lists are the same
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public boolean containsAll(String[] features) {
        // Compares sizes first so a longer list with duplicates or extra names is rejected;
        // duplicates in features make the lengths differ even when the names match.
        return activeFeatures.size() == features.length && activeFeatures.containsAll(Arrays.asList(features));
    }

    /**
     * Set or clear the flag to begin/end recording use information. If true,
     * modified is instantiated if not already done. The set of active
     * features is reset in either case.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void recordChanges(boolean recordChanges) {
        this.recordChanges = recordChanges;
        setModifiedMap();
        // Recording starts with an empty set, so only features passed to updateFeature afterwards
        // are written out.
        activeFeatures = new HashSet<String>(); // start fresh
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public boolean recordingChanges() {
        return recordChanges;
    }

    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected void getAttributes() {
        // Guards against being called from the superclass constructor before this class has
        // created the set.
        if (activeFeatures == null) {
            activeFeatures = new HashSet<String>();
        }
        super.getAttributes();

        // features
        String featureList = props.remove(FEATURES);

        // the features entry may be absent
        if (featureList != null && featureList.trim().length() > 0) {
            // Surrounding whitespace is dropped and spaces around commas are ignored; for example
            // " a , b" gives "a" and "b". An empty value yields no name.
            String[] featureNames = featureList.trim().split("\\s*,\\s*");
            activeFeatures.addAll(Arrays.asList(featureNames));
        }
    }

    // Writes every active feature as one comma-separated line, for example "features=a,b"; the
    // order follows the HashSet, not insertion.
    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected void writeAttributes(PrintWriter writer) {
        StringBuilder s = new StringBuilder();
        int i = 0;
        for (String key : activeFeatures) {
            s.append(key);
            // Adds a comma after every name except the last, so no trailing separator is written.
            if (i < activeFeatures.size() - 1) {
                s.append(',');
            }
            i++;
        }
        writer.print(FEATURES);
        writer.print('=');
        writer.println(s.toString());
    }

    /**
     * Returns a FeatureListElement object with an initialized owner reference and all fields cleared.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public FeatureListElement getReusableElement() {
        return new FeatureListElement(this);
    }

    /**
     * Update the FeatureList's modified map with the given data if
     * recordChanges is true:
     * Get/create the modified map
     * Add the feature name to the active table
     * Put the key/value into modified
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void updateFeature(String key, String value) {
        // Changes are ignored unless recording is on, so modified is never written to otherwise.
        if (!recordChanges)
            return;
        setModifiedMap();
        activeFeatures.add(key);
        modified.put(key, value);
    }

    /**
     * Replace props with the modified map and reset the version.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void switchToModified() throws IOException {
        // Nothing to switch to unless recording was turned on; props stays as loaded.
        if (modified == null)
            return;
        // The recorded entries fully replace props, so entries not updated during recording are
        // dropped.
        props = modified;
        modified = null;
        version = 1;
    }

    private static final TraceComponent $$$tc$$$ = Tr.register(FeatureList.class);
}
