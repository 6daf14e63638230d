package com.ibm.alpine.feature.internal;

import com.ibm.websphere.ras.Tr;
import com.ibm.websphere.ras.TraceComponent;
import com.ibm.websphere.ras.annotation.TraceOptions;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;
import com.ibm.ws.ras.internal.annotation.TraceObjectField;

import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;

/**
 * Waits for a start level change to complete, and collects the bundles that
 * failed to start during the change.
 */
@TraceOptions(traceGroups = { "bundle" }, traceGroup = "", messageBundle = "com.ibm.alpine.feature.internal.resources.ProvisionerMessages", traceExceptionThrow = false, traceExceptionHandling = false)
@TraceObjectField(fieldName = "$$$tc$$$", fieldDesc = "Lcom/ibm/websphere/ras/TraceComponent;")
public class StartLevelFrameworkListener implements FrameworkListener {

    private final boolean collectStartExceptions;
    private final BundleStartStatus status = new BundleStartStatus();
    // Read and written only under this object's monitor.
    private boolean levelReached = false;

    /**
     * @param collectStartExceptions true to record bundle start failures reported during the change
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public StartLevelFrameworkListener(boolean collectStartExceptions) {
        this.collectStartExceptions = collectStartExceptions;
    }

    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public synchronized void frameworkEvent(FrameworkEvent event) {
        // A change made while the framework is still starting announces no STARTLEVEL_CHANGED;
        // it is complete when the framework reports STARTED.
        if (event.getType() == FrameworkEvent.STARTLEVEL_CHANGED || event.getType() == FrameworkEvent.STARTED) {
            levelReached = true;
            notifyAll();
        } else if (event.getType() == FrameworkEvent.ERROR && collectStartExceptions) {
            // Errors are collected whether they arrive before or after the level is reached.
            status.addStartException(event.getBundle(), event.getThrowable());
        }
    }

    /**
     * Wait until the start level has changed; an interrupt ends the wait
     * with the level not reached.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public synchronized void waitForLevel() {
        try {
            // The loop covers spurious wakeups. If the event came before this call, the flag is
            // already set and the wait is skipped, so the notify is not lost.
            while (!levelReached) {
                wait();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt status for the caller; getStatus will then report the context
            // invalid.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * @return the status; the context is reported invalid when the level was never reached
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public synchronized BundleStartStatus getStatus() {
        // Also happens if this is called before the event arrives; the mark cannot be undone.
        if (!levelReached)
            status.markContextInvalid();
        return status;
    }

    private static final TraceComponent $$$tc$$$ = Tr.register(StartLevelFrameworkListener.class);
}
