// Stand-in for the maker's first-failure-data-capture library: prints the incident.
package com.ibm.ws.ffdc;

public class FFDCFilter {

    public static void processException(Throwable th, String sourceId, String probeId, Object callerThis, Object[] objectArray) {
        System.err.println("[FFDC] " + sourceId + " " + probeId + ": " + th);
        th.printStackTrace();
    }
}
