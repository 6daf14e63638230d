package com.ibm.alpine.service.timestamp;

import com.ibm.websphere.ras.Tr;
import com.ibm.websphere.ras.TraceComponent;
import com.ibm.websphere.ras.annotation.TraceOptions;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;
import com.ibm.ws.ras.internal.annotation.TraceObjectField;

import java.lang.management.ManagementFactory;

/**
 * Audit messages that tell how long the JVM has been running.
 */
@TraceOptions(traceGroups = { "timestamp" }, traceGroup = "", messageBundle = "com.ibm.alpine.feature.internal.resources.ProvisionerMessages", traceExceptionThrow = false, traceExceptionHandling = false)
@TraceObjectField(fieldName = "$$$tc$$$", fieldDesc = "Lcom/ibm/websphere/ras/TraceComponent;")
public class TimestampUtil {

    /**
     * Log the caller's audit message with the seconds since the JVM started as its argument.
     *
     * @param tc the caller's trace component, whose message bundle holds the key
     * @param key the message key
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public static void auditStartTime(TraceComponent tc, String key) {
        // Milliseconds since the JVM started.
        long elapsed = System.currentTimeMillis() - ManagementFactory.getRuntimeMXBean().getStartTime();
        // E.g. 12345 ms gives "12.345". String.format uses the default locale, so the decimal
        // separator may be a comma.
        Tr.audit(tc, key, String.format("%.3f", elapsed / 1000.0));
    }

    private static final TraceComponent $$$tc$$$ = Tr.register(TimestampUtil.class);
}
