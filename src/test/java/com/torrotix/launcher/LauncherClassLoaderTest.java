/*
 * Builds a configuration by hand that points at this project's compiled classes and two native
 * directories, then compares a child-first loader with a parent-first one over the same
 * configuration.
 */
package com.torrotix.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LauncherClassLoaderTest {
    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void loadsOwnClassesFirstAndFindsNativeLibraries() throws Exception {
        final ClassLoader parent = getClass().getClassLoader();
        final ClassPathConfig config = new ClassPathConfig();
        // The parent loads from the same classes directory.
        config.addUrl(ClassPathConfig.class.getProtectionDomain().getCodeSource().getLocation());
        final File nativeDirectory = temp.newFolder();
        final File library = new File(nativeDirectory, System.mapLibraryName("agent"));
        library.createNewFile();
        // The empty directory comes first, so findLibrary must skip a directory that lacks the
        // file and go on to the next.
        config.addNativeLibraryDirectory(temp.newFolder());
        config.addNativeLibraryDirectory(nativeDirectory);

        // Closing both loaders releases the files their URLs opened.
        try (LauncherClassLoader loader = new LauncherClassLoader(config, parent, true);
             LauncherClassLoader parentFirst = new LauncherClassLoader(config, parent, false)) {
            // Child-first defines Stage2 itself even though the parent can also load it.
            assertSame(loader, loader.loadClass("com.torrotix.agent.upgrade.Stage2").getClassLoader());
            // The JUnit class is not under the configured URL, so it comes from the parent.
            assertSame(Test.class, loader.loadClass(Test.class.getName()));
            assertSame(parent, parentFirst.loadClass("com.torrotix.agent.upgrade.Stage2").getClassLoader());
            // findLibrary is protected, but the test can call it because it shares the loader's
            // package.
            assertEquals(library.getAbsolutePath(), loader.findLibrary("agent"));
        }
    }
}
