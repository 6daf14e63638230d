/*
 * Maps Alpine paths to local files. activate reads the install folder from a framework property.
 * The workarea is the install folder's child "workarea", resolveResource takes absolute URIs as
 * files and other paths as relative to the install folder, and matchResource filters a folder's
 * listing by name. The methods read installDir as activate set it. Every resource returned is a
 * FileResource, so exists, reading and writing all act on a plain java.io.File.
 */
package com.ibm.alpine.service.location.internal;

import com.ibm.alpine.service.location.AlpineLocation;
import com.ibm.alpine.service.location.AlpineResource;
import com.ibm.websphere.ras.Tr;
import com.ibm.websphere.ras.TraceComponent;
import com.ibm.websphere.ras.annotation.TraceOptions;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;
import com.ibm.ws.ras.internal.annotation.TraceObjectField;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.osgi.service.component.ComponentContext;

/**
 * The file-based Alpine location service. The install folder is the framework
 * property alpine.install.dir, the current folder when it is unset; the server
 * workarea is its folder workarea.
 */
@TraceOptions(traceGroups = { "location" }, traceGroup = "", messageBundle = "com.ibm.alpine.feature.internal.resources.ProvisionerMessages", traceExceptionThrow = false, traceExceptionHandling = false)
@TraceObjectField(fieldName = "$$$tc$$$", fieldDesc = "Lcom/ibm/websphere/ras/TraceComponent;")
public class AlpineLocationImpl implements AlpineLocation {

    // Framework property read once in activate.
    static final String INSTALL_DIR = "alpine.install.dir";

    // Absolute once activate has run.
    File installDir;

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected void activate(ComponentContext componentContext) {
        String dir = componentContext.getBundleContext().getProperty(INSTALL_DIR);
        // An unset property becomes the empty path, which getAbsoluteFile turns into the process's
        // current directory.
        installDir = new File(dir == null ? "" : dir).getAbsoluteFile();
    }

    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public AlpineResource getServerWorkareaResource(String path) {
        // Example: "cache/bundles.txt" becomes <install>/workarea/cache/bundles.txt.
        return new FileResource(new File(new File(installDir, "workarea"), path));
    }

    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public AlpineResource resolveResource(String path) {
        if (path == null)
            return null;
        // URI.create throws IllegalArgumentException for text that is not URI syntax, such as a
        // path containing a space. Example: "file:/opt/x.jar" is absolute and becomes /opt/x.jar,
        // and new File(uri) rejects any scheme other than file. "lib/x.jar" is relative and
        // becomes <install>/lib/x.jar.
        URI uri = URI.create(path);
        return new FileResource(uri.isAbsolute() ? new File(uri) : new File(installDir, path));
    }

    @Override
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public Iterator<AlpineResource> matchResource(String folder, String nameRegex, int limit) {
        List<AlpineResource> matches = new ArrayList<AlpineResource>();
        // listFiles returns null when the folder is missing or not a directory, and the loop
        // condition then yields an empty iterator. The listing order is not defined, so which
        // files fall within the limit is not fixed. A limit of 0 or less yields no matches.
        File[] files = new File(installDir, folder).listFiles();
        for (int i = 0; files != null && i < files.length && matches.size() < limit; i++) {
            // String.matches must match the whole name. For example, "x.*\\.jar" accepts "x-1.jar"
            // but not "ax.jar".
            if (files[i].getName().matches(nameRegex))
                matches.add(new FileResource(files[i]));
        }
        return matches.iterator();
    }

    /**
     * A file as an AlpineResource.
     */
    @TraceOptions(traceGroups = { "location" }, traceGroup = "", messageBundle = "com.ibm.alpine.feature.internal.resources.ProvisionerMessages", traceExceptionThrow = false, traceExceptionHandling = false)
    @TraceObjectField(fieldName = "$$$tc$$$", fieldDesc = "Lcom/ibm/websphere/ras/TraceComponent;")
    static class FileResource implements AlpineResource {

        private final File file;

        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        FileResource(File file) {
            this.file = file;
        }

        @Override
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        public boolean exists() {
            // isFile is false for a directory, so a folder counts as not existing.
            return file.isFile();
        }

        @Override
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        public long getLastModified() {
            // File.lastModified gives 0 for a missing file, which meets the interface's contract.
            return file.lastModified();
        }

        @Override
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        public URI toExternalURI() {
            // toURI gives an absolute file: URI, which resolveResource accepts as absolute.
            return file.toURI();
        }

        @Override
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        public InputStream getInputStream() throws IOException {
            return new FileInputStream(file);
        }

        @Override
        @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
        public OutputStream getOutputStream() throws IOException {
            // Missing parent folders, such as the workarea on a first start, are created.
            file.getParentFile().mkdirs();
            // FileOutputStream truncates an existing file, so store rewrites the whole map.
            return new FileOutputStream(file);
        }
    }

    // Trace component named by the @TraceObjectField annotation on the class.
    private static final TraceComponent $$$tc$$$ = Tr.register(AlpineLocationImpl.class);
}
