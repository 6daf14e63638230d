/*
 * Checks FeatureList and BundleList against files in a temporary folder, resolved through a
 * location service activated over that folder. One test records two features, stores the list and
 * reads it back through a new FeatureList over the same resource. Another reads a hand-written
 * list whose names carry spaces, and expects a record with too few fields to be rejected. The
 * third reads bundle records in their three forms through one reusable element.
 */
package com.ibm.alpine.feature.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.alpine.service.location.AlpineLocation;
import com.ibm.alpine.service.location.AlpineResource;
import com.ibm.alpine.service.location.internal.AlpineLocationImpl;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

/** The record formats of the feature list, the bundle lists and the file they are kept in. */
public class FeatureListTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The location service over the temporary folder, activated as DS does; its context answers every property with the folder. */
    AlpineLocation location() {
        // The proxy implements both interfaces and returns itself from every call except
        // getProperty. A getBundleContext call on the component context therefore yields the same
        // object, and every property lookup yields the folder path.
        final Object context = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ComponentContext.class, BundleContext.class },
                (proxy, method, args) -> method.getName().equals("getProperty") ? tmp.getRoot().getPath() : proxy);
        return new AlpineLocationImpl() {
            {
                activate((ComponentContext) context);
            }
        };
    }

    AlpineResource write(String path, String text) throws Exception {
        // Paths are relative to the folder, and the resource is resolved through a fresh location
        // service over that same folder.
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return location().resolveResource(path);
    }

    @Test
    public void recordedFeatureListReadsBackAfterStore() throws Exception {
        AlpineLocation location = location();
        AlpineResource definition = write("feature/featureset_core.blst", "lib/a.jar=\n");
        AlpineResource stored = location.getServerWorkareaResource("platform/featureList.blst");
        FeatureList list = new FeatureList(stored);
        // Records go in through the reusable element, then the list is switched and stored, and
        // the new FeatureList below reads them back from the same resource.
        list.recordChanges(true);
        list.getReusableElement().addUpdateRecord("core", definition);
        list.getReusableElement().addUpdateRecord("web", definition);
        list.switchToModified();
        list.store(stored);

        FeatureList back = new FeatureList(stored);
        assertTrue(back.containsAll(new String[] { "web", "core" }));
        FeatureListElement element = back.getReusableElement();
        assertTrue(element.getRecord("web"));
        assertEquals(definition.getLastModified(), element.getFeatureLastModified());
        assertEquals(definition.toExternalURI(), location.resolveResource(element.getFeaturePath()).toExternalURI());
    }

    @Test(expected = IllegalArgumentException.class)
    public void featuresLineWithSpacesReadsAndShortRecordIsRejected() throws Exception {
        // The features line has spaces round its names yet is read as a and b; b's record holds
        // only a version and one more field, which getRecord rejects.
        FeatureList list = new FeatureList(write("list.blst", "# comment\nversion=1\nfeatures= a , b \n\nb=1.0.0;5\n"));
        assertTrue(list.containsAll(new String[] { "a", "b" }));
        list.getReusableElement().getRecord("b");
    }

    @Test
    public void definitionAndCacheLinesBothRead() throws Exception {
        // An empty value reads as 0;-1 and a lone number as that number with -1, so absent fields
        // come out as 0 and -1.
        BundleListElement element = new BundleList(write("bundles.blst", "lib/a.jar=\nlib/b.jar=12\nlib/c.jar=10;7\n")).getReusableElement();
        element.getRecord("lib/a.jar");
        assertEquals("0;-1", element.toString());
        element.getRecord("lib/b.jar");
        assertEquals("12;-1", element.toString());
        element.getRecord("lib/c.jar");
        assertEquals("10;7", element.toString());
    }
}
