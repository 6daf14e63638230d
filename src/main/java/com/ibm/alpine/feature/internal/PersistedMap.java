package com.ibm.alpine.feature.internal;

import com.ibm.alpine.service.location.AlpineResource;
import com.ibm.websphere.ras.Tr;
import com.ibm.websphere.ras.TraceComponent;
import com.ibm.websphere.ras.annotation.TraceOptions;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;
import com.ibm.ws.ras.internal.annotation.TraceObjectField;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map of key=value records kept in a file. Lines starting with # and blank
 * lines are ignored; the version line is taken out of the records.
 */
@TraceOptions(traceGroups = { "feature" }, traceGroup = "", messageBundle = "com.ibm.alpine.feature.internal.resources.ProvisionerMessages", traceExceptionThrow = false, traceExceptionHandling = false)
@TraceObjectField(fieldName = "$$$tc$$$", fieldDesc = "Lcom/ibm/websphere/ras/TraceComponent;")
public class PersistedMap {

    protected static final String VERSION = "version";

    // BundleList replaces this map wholesale in switchToModified.
    protected Map<String, String> props = new HashMap<String, String>();

    // Stays 0 when there is no resource or it has no version line.
    protected int version = 0;

    /**
     * Read the records of the given resource when it exists, then take the
     * attributes out of them.
     *
     * @param res the resource holding the persisted map
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public PersistedMap(AlpineResource res) {
        // A null or missing resource gives an empty map with version 0.
        if (res != null && res.exists()) {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(res.getInputStream(), StandardCharsets.UTF_8));
                try {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        // Surrounding spaces go first, so an indented "#" line still counts as a
                        // comment.
                        line = line.trim();
                        int eq = line.indexOf('=');
                        // Comments, blank lines and lines without a key are skipped.
                        if (line.startsWith("#") || eq <= 0)
                            continue;
                        // Only the first '=' splits, so a value may contain more. A repeated key
                        // keeps the last value. E.g. "lib/a.jar = 20;7" gives key "lib/a.jar" and
                        // value "20;7".
                        props.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                    }
                } finally {
                    // Closing the reader also closes the resource's input stream.
                    reader.close();
                }
            } catch (IOException e) {
                // An unreadable file gives the records read so far.
                FFDCFilter.processException(e, PersistedMap.class.getName(), "read", this, new Object[] { res });
            }
        }
        // Runs even when nothing was read. Because it is called from this constructor, an override
        // runs before the subclass's field initializers.
        getAttributes();
    }

    /**
     * An empty map.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public PersistedMap() {
    }

    /**
     * Take the attributes out of the records read; subclasses take their own after calling this.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected void getAttributes() {
        // A version value that is not an integer throws NumberFormatException out of the
        // constructor.
        String v = props.remove(VERSION);
        if (v != null)
            version = Integer.parseInt(v);
    }

    /**
     * Write the attributes that follow the version line; the base map has none.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected void writeAttributes(PrintWriter writer) {
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public String get(String key) {
        return props.get(key);
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public Set<String> keySet() {
        return props.keySet();
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public int size() {
        return props.size();
    }

    /**
     * Write the version, the attributes and one line a record to the given resource.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void store(AlpineResource res) throws IOException {
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(res.getOutputStream(), StandardCharsets.UTF_8));
        try {
            writer.println(VERSION + "=" + version);
            writeAttributes(writer);
            // Records come out in HashMap order, which can differ between stores.
            for (Map.Entry<String, String> record : props.entrySet()) {
                writer.println(record.getKey() + "=" + record.getValue());
            }
        } finally {
            // Closing flushes; a failure there is also caught by the checkError test below.
            writer.close();
        }
        // PrintWriter swallows write errors; they are reported here.
        if (writer.checkError())
            throw new IOException("Unable to write " + res.toExternalURI());
    }

    private static final TraceComponent $$$tc$$$ = Tr.register(PersistedMap.class);
}
