package com.ibm.alpine.feature.internal;

import com.ibm.alpine.service.location.AlpineLocation;
import com.ibm.alpine.service.location.AlpineResource;
import com.ibm.alpine.service.timestamp.TimestampUtil;
import com.ibm.websphere.ras.Tr;
import com.ibm.websphere.ras.TraceComponent;
import com.ibm.websphere.ras.annotation.TraceOptions;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ffdc.annotation.FFDCIgnore;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;
import com.ibm.ws.ras.internal.annotation.TraceObjectField;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.startlevel.StartLevel;

/**
 * Installs and starts the bundles of the configured Alpine feature sets.
 */
@TraceObjectField(fieldName = "tc", fieldDesc = "Lcom/ibm/websphere/ras/TraceComponent;")
@TraceOptions(traceGroups = { FeatureManager.featureGroup }, traceGroup = "", messageBundle = "com.ibm.alpine.feature.internal.resources.ProvisionerMessages", traceExceptionThrow = false, traceExceptionHandling = false)
public class FeatureManager {

    private static final String ME = FeatureManager.class.getName();

    private static final TraceComponent tc = Tr.register(FeatureManager.class);

    /* *******************************************************
     * Property names for configuration interface parameters *
     *********************************************************/

    /**
     * Configuration interface key: curated feature set properties.
     */
    private static final String CFG_KEY_ACTIVE_FEATURES = "featuresets";
    /**
     * Configuration interface key: continue on error properties.
     */
    private static final String CFG_KEY_CONTINUE_ON_ERROR = "continue.on.error";

    /* ***************************************
     * Constants used in method invocations. *
     *****************************************/

    static final boolean UPDATOR_YES = true;
    static final boolean UPDATOR_NO = false;

    /**
     * Feature trace group.
     */
    static final String featureGroup = "feature";
    /**
     * Bundle trace group.
     */
    static final String bundleGroup = "bundle";

    /* ***************************************************
     * Package-private fields that are object references *
     *****************************************************/

    /**
     * Feature lists received through configuration, waiting to be applied.
     */
    protected ConcurrentLinkedQueue<String[]> featureChanges;

    BundleContext bundleContext;
    ComponentContext componentContext;

    /**
     * A reference to the Alpine Server Location service.
     */
    protected AlpineLocation locationService;
    /**
     * A reference to the OSGI Start Level service.
     */
    protected StartLevel startLevelService;

    /**
     * Set while a thread is applying feature changes.
     */
    protected AtomicBoolean iAmUpdater;
    /**
     * Provisioner is the utility for bundle management during feature installation.
     */
    protected Provisioner provisioner;

    /**
     * When true, installation or start errors do not shut down the framework.
     */
    protected boolean continueOnError = false;

    static final long serialVersionUID = -8747816527721642870L;

    /**
     * Construct the feature manager service.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public FeatureManager() {
        super();
        featureChanges = new ConcurrentLinkedQueue<String[]>();
        iAmUpdater = new AtomicBoolean();
    }

    /**
     * <p>
     * Activate the feature manager: create the provisioner and apply the
     * component configuration.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected void activate(ComponentContext componentContext) {

        this.componentContext = componentContext;
        bundleContext = componentContext.getBundleContext();
        String frameworkVendor = bundleContext.getProperty("org.osgi.framework.vendor");
        // The provisioner is given the framework vendor property, which may be null if the
        // framework does not set it.
        provisioner = new Provisioner(this,frameworkVendor);
        // Initial configuration is applied on activation. This queues the first feature list and
        // starts an update thread.
        processConfigProperties(componentContext.getProperties());
    }

    /**
     * <p>
     * The feature manager implementation takes no actions on deactivation.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected void deactivate(ComponentContext componentContext) {
    }

    /**
     * Pass configuration parameters to the feature manager.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected void modified(final Map<?, ?> config) {
        // Context modified operation

        if ((TraceComponent.isAnyTracingEnabled()) && (tc.isEventEnabled())) {
            Tr.event(tc, "Config modified: " + this);
        }

        // Configuration that is already a Dictionary is used as is. Any other Map is wrapped, so
        // one method handles both.
        if (config instanceof Dictionary<?, ?>) {
            processConfigProperties((Dictionary<?, ?>) config);
        } else {
            processConfigProperties(new MapWrapper(config));
        }
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected synchronized void setLocationService(AlpineLocation locationService) {
        this.locationService = locationService;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected synchronized void unsetLocationService(AlpineLocation locationService) {
        // The field is cleared only if it still holds the instance being unbound. A replacement
        // bound before the old service is unbound is kept.
        if (this.locationService == locationService) {
            this.locationService = null;
        }
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected synchronized void setStartLevelService(StartLevel startLevel) {
        this.startLevelService = startLevel;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected synchronized void unsetStartLevelService(StartLevel startLevel) {
        if (this.startLevelService == startLevel) {
            this.startLevelService = null;
        }
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    StartLevel getStartLevelService() {
        return this.startLevelService;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    BundleContext getBundleContext() {
        return this.bundleContext;
    }

    // Pass configuration parameters to the feature manager implementation and
    // update the running implementation in accordance with the newly arrived
    // parameters.
    //
    // Properties currently supported are:
    //
    // continue.on.error: boolean -- If true, the manager will continue after an
    // installation or start failure. The default is false. If false, the
    // framework is shut down after a detected failure.
    //
    // featuresets: array of feature identifiers that are the basis for the Alpine installation.

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    private void processConfigProperties(Dictionary<?, ?> configuration) {
        if (configuration == null)
            return;

        // Continue on error change?
        String fail = (String) configuration.get(CFG_KEY_CONTINUE_ON_ERROR);
        // The flag changes only when the key is present. An absent key keeps the previous value,
        // which starts as false.
        if (fail != null) {
            continueOnError = Boolean.parseBoolean(fail);
        }

        String[] features = (String[]) configuration.get(CFG_KEY_ACTIVE_FEATURES);
        // A missing featuresets key is treated as an empty list. That takes the empty-features
        // path in updateFeatures, which warns and moves to start level 20 without installing
        // anything.
        if (features == null)
            features = new String[0];

        // The list is queued before the update thread starts, so either this thread or an updater
        // that is already running will pick it up.
        featureChanges.add(features);

        // Each configuration change starts its own thread, so activate and modified return without
        // waiting for installation. The thread reads the locationService field when it runs, not
        // when it is created.
        Thread t = new Thread(new Runnable() {
            static final long serialVersionUID = -4603199928691510401L;

            @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
            public void run() {
                update(locationService);
            }
        }, "Alpine Feature update");
        t.start();
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void update(AlpineLocation locationService) {
        // Only one thread drains the queue at a time. A thread that loses this compareAndSet
        // returns at once, because its feature list is already queued and the running updater
        // polls it.
        boolean shouldIUpdate = iAmUpdater.compareAndSet(UPDATOR_NO, UPDATOR_YES);
        if (!shouldIUpdate) {
            return;
        }
        try {
            /*
             * Move to start level 7 before installing features.
             */
            if (getStartLevel() < 7) {
                BundleStartStatus startStatus = setStartLevel(7);
                checkStartStatus(startStatus);
            }

            // Every queued list is applied in arrival order, intermediate ones included, until the
            // queue is empty.
            String[] newFeatureList = featureChanges.poll();
            while (newFeatureList != null) {
                updateFeatures(locationService,newFeatureList,provisioner);
                newFeatureList = featureChanges.poll();
            }
        } finally {
            // Cleared even when an update throws, so later configuration changes are applied.
            iAmUpdater.compareAndSet(UPDATOR_YES,UPDATOR_NO);
        }
        // A list queued after the last poll, whose thread found the flag still set, is applied now.
        if (!featureChanges.isEmpty()) {
            update(locationService);
        }
    }

    /**
     * (Re)Install a set of feature using the provisioning service.
     *
     * @param locationService
     * @param features
     * @param provisioner
     */
    @FFDCIgnore(Throwable.class)
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected void updateFeatures(AlpineLocation locationService,
            String[] features,
            Provisioner provisioner) {

        // Record feature installation start timing.
        if (features.length == 0) {
            TimestampUtil.auditStartTime(tc, "STARTING_AUDIT");
            Tr.warning(tc, "EMPTY_FEATURES_WARNING");

            // Start the bundles at start level 20
            if (getStartLevel() < 20) {
                BundleStartStatus startStatus = setStartLevel(20);
                checkStartStatus(startStatus);
            }

            // Log an audit record for completing installation.
            TimestampUtil.auditStartTime(tc, "COMPLETE_AUDIT");
            return;
        }

        TimestampUtil.auditStartTime(tc, "STARTING_AUDIT");

        BundleInstallStatus installStatus = null;
        BundleStartStatus startStatus = null;
        List<Bundle> featureBundles = new ArrayList<Bundle>();

        AlpineResource prevFeatures = locationService.getServerWorkareaResource("platform/featureList.blst");
        FeatureList featureList = new FeatureList(prevFeatures);
        FeatureListElement fle = featureList.getReusableElement();

        // Any requested feature missing from the recorded list forces both lists to be rebuilt and
        // rewritten.
        if (!featureList.containsAll(features)) {
            featureList.recordChanges(true);
        }

        // Even when every feature is recorded, a definition that is gone or whose last-modified
        // time differs from the recorded one forces a rebuild. One such feature is enough, so the
        // loop stops at the first.
        if (!featureList.recordingChanges()) {
            for (String feature : features) {
                fle.getRecord(feature);
                AlpineResource fDef = locationService.resolveResource(fle.getFeaturePath());
                if ((fDef == null) || (!fDef.exists()) || (fDef.getLastModified() != fle.getFeatureLastModified())) {
                    // Force a rewrite, a feature needs to be revalidated.
                    featureList.recordChanges(true);
                    break;
                }
            }
        }

        AlpineResource lastGood = locationService.getServerWorkareaResource("platform/feature.bundles.blst");
        BundleList prevBundleList = new BundleList(lastGood);
        // When nothing changed, the previously stored bundle list is installed again as is.
        BundleList newBundleList = prevBundleList;

        try {
            // Reconstruct the new bundle list
            if (featureList.recordingChanges()) {
                newBundleList = new BundleList();
                newBundleList.recordChanges(true);
                for (String feature : features) {
                    fle.getRecord(feature);
                    AlpineResource fDef = locationService.resolveResource(fle.getFeaturePath());
                    if ((fDef == null) || (!fDef.exists()) || (fDef.getLastModified() != fle.getFeatureLastModified())) {
                        // The recorded definition is missing or stale; look for the
                        // feature definition in the feature directory.
                        Iterator<AlpineResource> res = locationService.matchResource("feature", "featureset_" + feature + ".blst", 1);
                        if (res != null && res.hasNext()) {
                            fDef = res.next();
                        }

                        if (fDef == null || !fDef.exists()) {
                            // Throw an exception to trigger the server stop.
                            throw new FileNotFoundException("Unable to find definition for " + feature);
                        }

                    }

                    BundleList bundles = new BundleList(fDef);
                    newBundleList.addAll(bundles);
                    // The definition used is recorded, so the next update can compare its
                    // last-modified time.
                    fle.addUpdateRecord(feature, fDef);
                }
            }

            // Install the updated package
            installStatus = provisioner.installBundles(newBundleList, 9, 11, locationService);
            // The bundle list is stored, and obsolete bundles are uninstalled, only when the list
            // was rebuilt in this call.
            if (newBundleList.recordingChanges()) {
                newBundleList.switchToModified();
                newBundleList.store(lastGood);
                /*
                 * Unless the framework storage is cleaned on first init, uninstall
                 * bundles that are no longer needed.
                 */
                String storageClean = getBundleContext().getProperty("org.osgi.framework.storage.clean");
                // When framework storage is cleaned on first init, no uninstall pass runs.
                if ((storageClean == null) || (!storageClean.equals("onFirstInit"))) {
                    BundleListElement ble = prevBundleList.getReusableElement();
                    // The ids of previously installed bundles are collected, shared entries are
                    // removed, and the ids left over are uninstalled.
                    List<Long> previousBundleIds = new ArrayList<Long>(newBundleList.size());
                    for (String key : prevBundleList.keySet()) {
                        ble.getRecord(key);
                        previousBundleIds.add(ble.getBundleId());
                    }
                    // Remove all that are shared.
                    BundleListElement nBle = newBundleList.getReusableElement();
                    for (String key : newBundleList.keySet()) {
                        nBle.getRecord(key);
                        previousBundleIds.remove(nBle.getBundleId());
                    }
                    // Uninstall the ones left
                    for (Long remainingId : previousBundleIds) {
                        Bundle bundleToUninstall = getBundleContext().getBundle(remainingId);
                        // A null check is needed because the framework may no longer hold a bundle
                        // with a recorded id.
                        if (bundleToUninstall != null) {
                            bundleToUninstall.uninstall();
                        }
                    }
                }
            }

            // Prepare the installed bundles for start
            if (installStatus.bundlesToStart()) {
                featureBundles.addAll(installStatus.getBundlesToStart());
            }
        } catch (Throwable t) {
            if (installStatus == null)
                installStatus = new BundleInstallStatus();
            installStatus.setOtherException(t);
        }

        // If the status is unacceptable and continue.on.error is false, this call stops the
        // framework and throws. In that case the feature list below is never stored, and the next
        // run rebuilds.
        checkInstallStatus("specified features", installStatus);

        // Bundles are prepared for start first. They then start when the level is raised to 20.
        startStatus = provisioner.preStartBundles(featureBundles);
        checkStartStatus(startStatus);

        if (getStartLevel() < 20) {
            /*
             * Start the bundles at start level 20
             */
            startStatus = setStartLevel(20);
            checkStartStatus(startStatus);
        }

        /*
         * Commit the list to disk.
         */
        if (featureList.recordingChanges()) {
            try {
                featureList.switchToModified();
                featureList.store(prevFeatures);
            } catch (IOException e) {
                // Only warn when the feature list cannot be stored.
                FFDCFilter.processException(e, ME, "474", this,
                        new Object[] { locationService, features, provisioner });
                Tr.warning(tc, "UPDATE_BUNDLE_CACHE_WARNING",
                        new Object[] { prevFeatures.toExternalURI(), e.getMessage() });
            }
        }

        // Log an audit record for completing installation.
        TimestampUtil.auditStartTime(tc, "COMPLETE_AUDIT");
    }

    /**
     * Check the bundle installation results and ensure the processing has been
     * performed in a manner acceptable for continuing with the startup
     * processing.
     * <p>
     * If the installation is not acceptable, the contents of the installation
     * failure will be recorded in the message log.<br>
     * The failure will also be triggered in the FFDC log.
     * <p>
     * If the installation has failed and continue.on.error is false, the
     * system bundle will be stopped and an IllegalStateException will
     * be thrown.
     *
     * @param listName Name of the checked list, used in messages.
     * @param installStatus Installation results to be checked.
     * @throws IllegalStateException
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected void checkInstallStatus(String listName, BundleInstallStatus installStatus) {
        final String m = "checkInstallStatus";

        boolean shutdownFramework = false;

        // A null status means there is nothing to check, and no action is taken.
        if (installStatus == null) {
            return;
        }
        if (installStatus.otherException()) {
            Throwable t = installStatus.getOtherException();
            Tr.error(tc, "UPDATE_OTHER_EXCEPTION_ERROR", new Object[] { listName, t.getMessage() });
            FFDCFilter.processException(t, ME, m, this, new Object[] { "feature=" + listName, installStatus, this });
            // All three failure kinds are logged and sent to FFDC before the framework is shut
            // down once at the end.
            if (!continueOnError) {
                shutdownFramework = true;
            }
        }

        if (installStatus.installExceptions()) {
            Tr.error(tc, "UPDATE_INSTALL_EXCEPTIONS_ERROR", new Object[] { listName, installStatus.traceInstallExceptions() });
            if (!continueOnError) {
                shutdownFramework = true;
            }
            Map<String, Throwable> installExceptions = installStatus.getInstallExceptions();
            for (String name : installExceptions.keySet()) {
                FFDCFilter.processException(installExceptions.get(name), ME, m, this, new Object[] { "feature=" + listName, "bundle=" + name, installStatus, this });
            }
        }

        // Missing bundles are treated as a startup failure.
        if (installStatus.bundlesMissing()) {
            Tr.error(tc, "UPDATE_MISSING_BUNDLES_ERROR", new Object[] { listName, installStatus.getMissingBundles() });
            if (!continueOnError) {
                shutdownFramework = true;
            }
            Throwable t = new IllegalArgumentException("Feature definition " + listName + " contains missing bundles: " + installStatus.getMissingBundles());
            FFDCFilter.processException(t, ME, m, this, new Object[] { "feature=" + listName, installStatus, this });
        }

        if (shutdownFramework) {
            shutdownFramework();
        }
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected void checkStartStatus(BundleStartStatus startStatus) {
        boolean shutdownFramework = false;

        // Start failures are logged and sent to FFDC per bundle, with the symbolic name and
        // location.
        if (startStatus.startExceptions()) {
            Tr.error(tc, "UPDATE_START_EXCEPTIONS_ERROR", new Object[] { startStatus.traceStartExceptions() });
            if (!continueOnError) {
                shutdownFramework = true;
            }
            Map<Bundle, Throwable> startExceptions = startStatus.getStartExceptions();
            for (Bundle bundle : startExceptions.keySet()) {
                FFDCFilter.processException(startExceptions.get(bundle), ME, "checkStartStatus",
                        null, new Object[] { "bundle=" + bundle.getSymbolicName(), "location=" + bundle.getLocation(), startStatus, this });
            }
        }

        // An invalid bundle context always throws, even when continue.on.error is true, because
        // the framework is already going away.
        if (!startStatus.contextIsValid()) {
            throw new IllegalStateException("Framework/VM shutting down");
        }

        if (shutdownFramework) {
            shutdownFramework();
        }
    }

    /**
     * Set the start level of the receiver and wait for it to complete.
     *
     * Wait for the start level and return the resulting
     * BundleStartStatus. The validity of the VM/framework should be
     * checked using the result.
     *
     * @param level The desired start level
     * @return Status returned from the waitForLevel() call on the framework events
     * @throws IllegalStateException if the start level service is undefined.
     */
    @FFDCIgnore({ InterruptedException.class, IllegalStateException.class })
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public BundleStartStatus setStartLevel(int level) {
        // The start level service is dynamic. Callers get an IllegalStateException, not a
        // NullPointerException, when it is unbound.
        if (startLevelService == null) {
            throw new IllegalStateException("Start level service is undefined");
        }
        // The listener is registered before the level is set, so the completion event cannot be
        // missed.
        StartLevelFrameworkListener slfw = new StartLevelFrameworkListener(true);
        try {
            bundleContext.addFrameworkListener(slfw);
            startLevelService.setStartLevel(level);
            slfw.waitForLevel();
            bundleContext.removeFrameworkListener(slfw);
        } catch (IllegalStateException ie) {
            // The bundle context is no longer valid; return the status collected so far.
        }
        return slfw.getStatus();
    }

    /**
     * Get the current start level.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public int getStartLevel() {
        // Same rule as setStartLevel: an unbound start level service gives an
        // IllegalStateException.
        if (startLevelService == null) {
            throw new IllegalStateException("Start level service is undefined");
        }
        return startLevelService.getStartLevel();
    }

    /**
     * Method used to shutdown the OSGi framework.
     *
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected final void shutdownFramework() {
    	try {
    		// In OSGi, bundle id 0 is the system bundle, and stopping it shuts down the whole
    		// framework.
    		Bundle bundle = bundleContext.getBundle(0L);
    		if (bundle != null) {
    			bundle.stop();
    		}
        } catch (Exception e) {
        	FFDCFilter.processException(e, ME, "648", this, new Object[] {});
        }
    	// This method always ends by throwing, even when stopping succeeded or failed. Callers
    	// never continue past a shutdown.
    	throw new IllegalStateException("Shutting down framework due to startup problems");
    }

    @SuppressWarnings("serial")
    @TraceObjectField(fieldName = "$$$tc$$$", fieldDesc = "Lcom/ibm/websphere/ras/TraceComponent;")
    @TraceOptions(traceGroups = { featureGroup }, traceGroup = "", messageBundle = "com.ibm.alpine.feature.internal.resources.ProvisionerMessages", traceExceptionThrow = false, traceExceptionHandling = false)
    static class MapWrapper extends Dictionary<Object, Object> {

        private Map<Object, Object> myMap;

        static final long serialVersionUID = 4814551281363581186L;

        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        @SuppressWarnings("unchecked")
        MapWrapper(Map<?, ?> map) {
            // The cast is unchecked. The map is not copied, and put or remove change the caller's
            // map.
            this.myMap = (Map<Object, Object>) map;
        }

        @Override
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        public boolean isEmpty() {
            return myMap.isEmpty();
        }

        @Override
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        public Enumeration<Object> keys() {
            Set<Object> keys = myMap.keySet();
            return new EnumerationWrapper(keys.iterator());
        }

        @Override
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        public Object put(Object key, Object value) {
            return myMap.put(key, value);
        }

        @Override
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        public int size() {
            return myMap.size();
        }

        @Override
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        public Object get(Object key) {
            return myMap.get(key);
        }

        @Override
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        public Object remove(Object key) {
            return myMap.remove(key);
        }

        @Override
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        public Enumeration<Object> elements() {
            Collection<Object> values = myMap.values();
            return new EnumerationWrapper(values.iterator());
        }

    }

    @SuppressWarnings("serial")
    @TraceObjectField(fieldName = "$$$tc$$$", fieldDesc = "Lcom/ibm/websphere/ras/TraceComponent;")
    @TraceOptions(traceGroups = { featureGroup }, traceGroup = "", messageBundle = "com.ibm.alpine.feature.internal.resources.ProvisionerMessages", traceExceptionThrow = false, traceExceptionHandling = false)
    static class EnumerationWrapper implements Enumeration<Object> {
        Iterator<Object> myI;

        static final long serialVersionUID = -5779947734315912203L;

        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        EnumerationWrapper(Iterator<Object> i) {
            myI = i;
        }

        @Override
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        public boolean hasMoreElements() {
            return myI.hasNext();
        }

        @Override
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        public Object nextElement() {
            return myI.next();
        }

    }

}
