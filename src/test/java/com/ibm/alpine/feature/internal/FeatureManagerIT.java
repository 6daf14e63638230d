/*
 * Runs the built server bundles in an embedded Felix over a temporary install folder holding three
 * empty bundles and two feature-set definitions. Each test writes the feature configuration into
 * FileInstall's load folder and launches the framework. It then counts COMPLETE_AUDIT messages in
 * the captured standard output before checking bundle states, start levels, the framework level
 * and the list files in the workarea. System.out is swapped for a buffer in setUp, then restored
 * and echoed in tearDown. The last test drives a FeatureManager by hand over a bare framework.
 */
package com.ibm.alpine.feature.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.startlevel.BundleStartLevel;
import org.osgi.framework.startlevel.FrameworkStartLevel;
import org.osgi.service.startlevel.StartLevel;

/**
 * What the feature manager does, run by the built bundle in an embedded Felix with SCR,
 * ConfigAdmin and FileInstall, on bundles and feature sets written into a temporary install folder.
 */
public class FeatureManagerIT {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each test gets 60 seconds in all, which leaves room for the 30-second waits in await.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    /**
     * Tr prints audits, warnings and errors to System.out as "[LEVEL] key: message", so tests
     * match message keys and texts in this buffer.
     */
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final PrintStream systemOut = System.out;
    Framework fw;

    @Before
    public void setUp() throws Exception {
        // The buffer is installed before launch so that everything the framework's bundles print
        // is captured; autoflush is on.
        System.setOut(new PrintStream(out, true));
        jar("shared", null);
        jar("core", null);
        jar("web", null);
        write("feature/featureset_core.blst", "lib/shared.jar=\nlib/core.jar=10\n");
        // Both sets list shared with no level; the tests expect core's 10 to stay 10, web's 5 to
        // come out as 9 and shared's empty level as 11.
        write("feature/featureset_web.blst", "lib/shared.jar=\nlib/web.jar=5\n");
    }

    @After
    public void tearDown() throws Exception {
        // fw is still null when a test fails before launching.
        if (fw != null) {
            fw.stop();
            fw.waitForStop(10000);
        }
        System.setOut(systemOut);
        systemOut.print(out);
    }

    File write(String path, String text) throws Exception {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    /**
     * The jar holds only a manifest; an activator name whose class does not exist gives a bundle
     * that installs but fails to start.
     */
    void jar(String name, String activator) throws Exception {
        Manifest m = new Manifest();
        m.getMainAttributes().putValue("Manifest-Version", "1.0");
        m.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
        m.getMainAttributes().putValue("Bundle-SymbolicName", name);
        if (activator != null)
            m.getMainAttributes().putValue("Bundle-Activator", activator);
        new File(tmp.getRoot(), "lib").mkdirs();
        new JarOutputStream(new FileOutputStream(new File(tmp.getRoot(), "lib/" + name + ".jar")), m).close();
    }

    /**
     * FileInstall polls the load folder, so rewriting this file while the framework runs delivers
     * a new configuration and starts another update.
     */
    void config(String text) throws Exception {
        write("load/com.ibm.alpine.feature.config", text);
    }

    /** Start the framework over the temporary folder with the assembled server's bundles. */
    void launch() throws Exception {
        Map<String, String> props = new HashMap<String, String>();
        // Keeping storage inside the install folder lets relaunch start again from the same
        // installed bundles.
        props.put(Constants.FRAMEWORK_STORAGE, new File(tmp.getRoot(), "cache").getPath());
        props.put("alpine.install.dir", tmp.getRoot().getPath());
        props.put("felix.fileinstall.dir", new File(tmp.getRoot(), "load").getPath());
        // A 50 ms poll makes configuration changes show up quickly.
        props.put("felix.fileinstall.poll", "50");
        fw = new FrameworkFactory().newFramework(props);
        fw.start();
        // Needs the assembled server directory under target, so the build must have run first.
        for (File f : new File("target/server/bundle").listFiles()) {
            fw.getBundleContext().installBundle(f.toURI().toString());
        }
        // At this point only the system bundle and the server bundles are installed; the feature
        // bundles are installed later by the feature manager.
        for (Bundle b : fw.getBundleContext().getBundles()) {
            b.start();
        }
    }

    /**
     * The same folder and storage are reused, so installed bundles and the workarea lists survive
     * the restart.
     */
    void relaunch() throws Exception {
        fw.stop();
        fw.waitForStop(10000);
        launch();
    }

    /** Wait for the nth complete audit, printed when an update is done. */
    void awaitComplete(int n) throws Exception {
        // A limit of -1 keeps trailing empty pieces, so the piece count is the occurrence count
        // plus one; "x COMPLETE_AUDIT" splits into two pieces, which satisfies n = 1.
        await(() -> out.toString().split("COMPLETE_AUDIT", -1).length > n);
    }

    static void await(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each 50 ms sleep, so a condition that already holds
        // returns at once; after 30 seconds the test fails.
        for (long end = System.currentTimeMillis() + 30000; !condition.call(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
        }
    }

    Bundle bundle(String name) {
        for (Bundle b : fw.getBundleContext().getBundles()) {
            if (name.equals(b.getSymbolicName()))
                return b;
        }
        // A null result is how tests assert that a bundle was uninstalled.
        return null;
    }

    void assertActive(String name, int level) {
        assertEquals(name, Bundle.ACTIVE, bundle(name).getState());
        assertEquals(name, level, bundle(name).adapt(BundleStartLevel.class).getStartLevel());
    }

    int frameworkLevel() {
        return fw.adapt(FrameworkStartLevel.class).getStartLevel();
    }

    /**
     * Reads a list file that the feature manager wrote under workarea/platform.
     */
    String workarea(String name) throws Exception {
        return new String(Files.readAllBytes(new File(tmp.getRoot(), "workarea/platform/" + name).toPath()), "UTF-8");
    }

    @Test
    public void provisionsAtStart() throws Exception {
        config("featuresets=[\"core\",\"web\"]\n");
        launch();
        awaitComplete(1);
        assertTrue(out.toString().contains("STARTING_AUDIT"));
        assertEquals(20, frameworkLevel());
        // an explicit level, the default, and a level raised to the minimum
        assertActive("core", 10);
        assertActive("shared", 11);
        assertActive("web", 9);
        assertTrue(workarea("featureList.blst").contains("features="));
        assertTrue(workarea("featureList.blst").contains("web=1.0.0;"));
        // The cache line keeps core's level of 10 and the id of the bundle actually installed.
        assertTrue(workarea("feature.bundles.blst").contains("lib/core.jar=10;" + bundle("core").getBundleId()));
    }

    @Test
    public void restartReusesLists() throws Exception {
        config("featuresets=[\"core\"]\n");
        launch();
        awaitComplete(1);
        File list = new File(tmp.getRoot(), "workarea/platform/featureList.blst");
        File bundles = new File(tmp.getRoot(), "workarea/platform/feature.bundles.blst");
        long listTime = list.lastModified(), bundlesTime = bundles.lastModified();
        relaunch();
        awaitComplete(2);
        // Unchanged modification times show that neither list was rewritten when the definitions
        // were unchanged.
        assertEquals(listTime, list.lastModified());
        assertEquals(bundlesTime, bundles.lastModified());
        assertEquals(20, frameworkLevel());
        assertActive("core", 10);
    }

    @Test
    public void changedDefinitionRebuildsAtRestart() throws Exception {
        config("featuresets=[\"core\"]\n");
        launch();
        awaitComplete(1);
        long shared = bundle("shared").getBundleId();
        // the kept bundle is now listed under its URI, another key for the same bundle
        write("feature/featureset_core.blst", new File(tmp.getRoot(), "lib/shared.jar").toURI() + "=\nlib/web.jar=12\n");
        relaunch();
        awaitComplete(2);
        assertNull(bundle("core"));
        assertActive("web", 12);
        // The same id shows that shared was kept rather than reinstalled.
        assertEquals(shared, bundle("shared").getBundleId());
        assertFalse(workarea("feature.bundles.blst").contains("core"));
    }

    @Test
    public void reconfigureWhileRunningUninstallsDroppedBundles() throws Exception {
        config("featuresets=[\"core\",\"web\"]\n");
        launch();
        awaitComplete(1);
        config("featuresets=[\"web\"]\n");
        awaitComplete(2);
        assertNull(bundle("core"));
        // shared remains because web still lists it.
        assertActive("shared", 11);
        assertActive("web", 9);
        assertFalse(workarea("featureList.blst").contains("core"));
    }

    @Test
    public void noFeatureSetsWarnsAndReachesLevel20() throws Exception {
        config("featuresets=[]\n");
        launch();
        awaitComplete(1);
        assertTrue(out.toString().contains("EMPTY_FEATURES_WARNING"));
        assertEquals(20, frameworkLevel());
        // Nothing was installed.
        assertNull(bundle("shared"));
    }

    @Test
    public void failuresAreReportedAndStopTheFrameworkUnlessContinueOnError() throws Exception {
        jar("broken", "no.such.Activator");
        write("lib/bad.jar", "not a jar");
        // These are three kinds of failure, namely a bundle that cannot start, a file that is not
        // a jar and a path that does not exist, plus one good bundle.
        write("feature/featureset_fail.blst", "lib/broken.jar=\nlib/bad.jar=\nlib/gone.jar=\nlib/shared.jar=\n");
        config("featuresets=[\"fail\"]\ncontinue.on.error=\"true\"\n");
        launch();
        awaitComplete(1);
        String printed = out.toString();
        assertTrue(printed.contains("UPDATE_INSTALL_EXCEPTIONS_ERROR: Bundles of the specified features could not be installed: lib/bad.jar"));
        assertTrue(printed.contains("UPDATE_MISSING_BUNDLES_ERROR: Bundles of the specified features are missing: [lib/gone.jar]"));
        assertTrue(printed.contains("UPDATE_START_EXCEPTIONS_ERROR: Bundles failed to start: broken"));
        // With continue.on.error true, the framework stays active after the errors.
        assertEquals(Bundle.ACTIVE, fw.getState());
        assertActive("shared", 11);

        // An unknown feature set with continue.on.error false makes the manager stop the
        // framework, which then rests in RESOLVED.
        config("featuresets=[\"nosuch\"]\ncontinue.on.error=\"false\"\n");
        fw.waitForStop(30000);
        assertTrue(out.toString().contains("UPDATE_OTHER_EXCEPTION_ERROR: Unable to install the specified features: Unable to find definition for nosuch"));
        assertEquals(Bundle.RESOLVED, fw.getState());
    }

    @Test
    public void startLevelAndConfigurationGoThroughTheBoundServices() throws Exception {
        // A bare framework with no server bundles; the manager's context and start level service
        // are set by hand in place of DS.
        fw = new FrameworkFactory().newFramework(Collections.singletonMap(Constants.FRAMEWORK_STORAGE, tmp.getRoot().getPath() + "/cache"));
        fw.start();
        StartLevel startLevel = fw.getBundleContext().getService(fw.getBundleContext().getServiceReference(StartLevel.class));
        FeatureManager manager = new FeatureManager();
        manager.bundleContext = fw.getBundleContext();
        manager.setStartLevelService(startLevel);
        assertTrue(manager.setStartLevel(20).contextIsValid());
        assertEquals(20, manager.getStartLevel());

        // a plain Map goes through MapWrapper; with no feature sets the update only warns at level 20
        Map<String, Object> config = new HashMap<String, Object>();
        config.put("continue.on.error", "true");
        // The string "true" is read into continueOnError.
        manager.modified(config);
        assertTrue(manager.continueOnError);
        await(() -> out.toString().contains("EMPTY_FEATURES_WARNING"));

        // Unbinding a service other than the bound one leaves the level readable; unbinding the
        // bound instance makes later start level calls throw IllegalStateException.
        manager.unsetStartLevelService(null);
        assertEquals(20, manager.getStartLevel());
        manager.unsetStartLevelService(startLevel);
        try {
            manager.setStartLevel(7);
            fail("setStartLevel with no StartLevel service");
        } catch (IllegalStateException expected) {
        }
        try {
            manager.getStartLevel();
            fail("getStartLevel with no StartLevel service");
        } catch (IllegalStateException expected) {
        }

        // an update that failed on the missing service does not block the next configuration change
        try {
            manager.update(null);
            fail("update with no StartLevel service");
        } catch (IllegalStateException expected) {
        }
        manager.setStartLevelService(startLevel);
        manager.modified(config);
        // The earlier modified call produced the first COMPLETE_AUDIT, so this waits for the
        // second one, from the update after the service is bound again.
        awaitComplete(2);
    }
}
