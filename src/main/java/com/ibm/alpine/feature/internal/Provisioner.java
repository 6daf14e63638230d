package com.ibm.alpine.feature.internal;

import com.ibm.alpine.service.location.AlpineLocation;
import com.ibm.alpine.service.location.AlpineResource;
import com.ibm.websphere.ras.Tr;
import com.ibm.websphere.ras.TraceComponent;
import com.ibm.websphere.ras.annotation.TraceOptions;
import com.ibm.ws.ffdc.annotation.FFDCIgnore;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;
import com.ibm.ws.ras.internal.annotation.TraceObjectField;

import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

/**
 * Installs the bundles of a bundle list and prepares them for start.
 */
@TraceOptions(traceGroups = { FeatureManager.bundleGroup }, traceGroup = "", messageBundle = "com.ibm.alpine.feature.internal.resources.ProvisionerMessages", traceExceptionThrow = false, traceExceptionHandling = false)
@TraceObjectField(fieldName = "$$$tc$$$", fieldDesc = "Lcom/ibm/websphere/ras/TraceComponent;")
public class Provisioner {

    private final FeatureManager featureManager;

    /**
     * @param featureManager the manager whose bundle context and start level service are used
     * @param frameworkVendor the framework vendor, used in trace only; may be null
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public Provisioner(FeatureManager featureManager, String frameworkVendor) {
        this.featureManager = featureManager;
        // The check keeps the message from being built when event trace is off.
        if (TraceComponent.isAnyTracingEnabled() && $$$tc$$$.isEventEnabled()) {
            Tr.event($$$tc$$$, "Provisioner created for framework " + frameworkVendor);
        }
    }

    /**
     * Install the bundles of the list, set their start levels (the record's,
     * defaultStartLevel when it has none, never below minStartLevel), and
     * record their levels and ids if the list is recording changes.
     *
     * @return the bundles to start, the missing bundles and the install exceptions
     */
    @FFDCIgnore(Exception.class)
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public BundleInstallStatus installBundles(BundleList bundleList, int minStartLevel, int defaultStartLevel, AlpineLocation locationService) {
        BundleInstallStatus status = new BundleInstallStatus();
        BundleContext bundleContext = featureManager.getBundleContext();
        BundleListElement ble = bundleList.getReusableElement();
        // While recording, this is the map addUpdateRecord writes to. The put only replaces the
        // value of a key already present, which is not a structural change, so the iteration goes
        // on.
        for (String key : bundleList.records().keySet()) {
            // The result is not checked because the key comes from the same records.
            ble.getRecord(key);
            AlpineResource res = locationService.resolveResource(key);
            // A resource that does not exist is reported as missing, not as an exception.
            if (res == null || !res.exists()) {
                status.addMissingBundle(key);
                continue;
            }
            try {
                // A location that is installed already gives the bundle that is there.
                Bundle bundle = bundleContext.installBundle(res.toExternalURI().toString());
                // Record 0 with default 20 and minimum 25 gives 25. Record 30 with minimum 25
                // stays 30.
                int level = ble.getStartLevel() == 0 ? defaultStartLevel : ble.getStartLevel();
                level = Math.max(level, minStartLevel);
                // If this throws, the bundle stays installed but is reported only as an install
                // exception, not as one to start.
                featureManager.getStartLevelService().setBundleStartLevel(bundle, level);
                ble.addUpdateRecord(key, level, bundle.getBundleId());
                status.addBundleToStart(bundle);
            } catch (Exception e) {
                // The remaining keys are still processed.
                status.addInstallException(key, e);
            }
        }
        return status;
    }

    /**
     * Start the bundles. A bundle whose start level is above the framework's
     * is only marked to start, and starts when the level is raised.
     */
    @FFDCIgnore({ BundleException.class, IllegalStateException.class })
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public BundleStartStatus preStartBundles(List<Bundle> bundles) {
        BundleStartStatus status = new BundleStartStatus();
        for (Bundle bundle : bundles) {
            try {
                bundle.start();
            } catch (BundleException e) {
                status.addStartException(bundle, e);
            } catch (IllegalStateException e) {
                // The bundle context is no longer valid.
                status.markContextInvalid();
                // The remaining bundles are not tried; exceptions collected before this stay in
                // the status.
                break;
            }
        }
        return status;
    }

    private static final TraceComponent $$$tc$$$ = Tr.register(Provisioner.class);
}
