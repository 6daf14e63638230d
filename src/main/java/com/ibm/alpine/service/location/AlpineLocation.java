package com.ibm.alpine.service.location;

import java.util.Iterator;

/**
 * Finds the files of the Alpine installation and of the server workarea.
 */
public interface AlpineLocation {

    /**
     * @param path path under the server workarea
     */
    AlpineResource getServerWorkareaResource(String path);

    /**
     * @param path an absolute URI, or a path under the install folder
     * @return the resource, which may not exist; null when path is null
     */
    AlpineResource resolveResource(String path);

    /**
     * @return at most limit files of the folder under the install folder whose names match nameRegex
     */
    Iterator<AlpineResource> matchResource(String folder, String nameRegex, int limit);
}
