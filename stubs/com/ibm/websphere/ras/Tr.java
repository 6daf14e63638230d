// Stand-in for the maker's trace library: prints messages looked up in the caller's message bundle.
package com.ibm.websphere.ras;

import com.ibm.websphere.ras.annotation.TraceOptions;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Tr {

    public static TraceComponent register(Class<?> clazz) {
        return new TraceComponent(clazz);
    }

    public static void audit(TraceComponent tc, String key, Object... args) {
        log("AUDIT", tc, key, args);
    }

    public static void warning(TraceComponent tc, String key, Object... args) {
        log("WARNING", tc, key, args);
    }

    public static void error(TraceComponent tc, String key, Object... args) {
        log("ERROR", tc, key, args);
    }

    public static void event(TraceComponent tc, String message) {
        if (tc.isEventEnabled()) {
            System.out.println("[EVENT] " + tc.clazz.getName() + ": " + message);
        }
    }

    /** Formats the key's message from the bundle named by the class's TraceOptions; the key itself when there is none. */
    private static void log(String level, TraceComponent tc, String key, Object[] args) {
        String pattern = key;
        TraceOptions options = tc.clazz.getAnnotation(TraceOptions.class);
        try {
            if (options != null) {
                pattern = ResourceBundle.getBundle(options.messageBundle(), Locale.getDefault(), tc.clazz.getClassLoader()).getString(key);
            }
        } catch (MissingResourceException e) {
            // printed under its key
        }
        System.out.println("[" + level + "] " + key + ": " + MessageFormat.format(pattern, args));
    }
}
