package com.ibm.alpine.service.location;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

/**
 * A file of the Alpine installation or of its workarea, which may not exist yet.
 */
public interface AlpineResource {

    /**
     * May be false for a resource still to be written; getOutputStream creates it.
     */
    boolean exists();

    /**
     * @return the last-modified time, 0 when the resource does not exist
     */
    long getLastModified();

    URI toExternalURI();

    InputStream getInputStream() throws IOException;

    /**
     * Open the resource for writing, creating missing parent folders.
     */
    OutputStream getOutputStream() throws IOException;
}
