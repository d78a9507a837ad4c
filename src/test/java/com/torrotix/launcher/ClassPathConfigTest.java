/*
 * Writes small jars and configuration files into a temporary folder, builds ClassPathConfig from
 * them, and checks the resulting URL and native directory arrays, along with the two failure
 * cases. os.name and os.arch are overridden only while the config is parsed, so __DETECT__
 * resolves to a fixed directory on any host.
 */
package com.torrotix.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClassPathConfigTest {
    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    /** Writes a jar holding the named empty entries. */
    private static File jar(File directory, String name, String... entries) throws IOException {
        // mkdirs lets callers name nested directories such as set/nested in one call.
        directory.mkdirs();
        final File file = new File(directory, name);

        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                // Entries get no data; a name shared by two jars is enough to make them conflict.
                out.putNextEntry(new JarEntry(entry));
            }
        }

        return file;
    }

    private File config(String... lines) throws IOException {
        final File file = temp.newFile();
        Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
        return file;
    }

    @Test
    public void readsEachDirectiveInOrder() throws Exception {
        // A canonical root keeps the expected paths from differing by a symbolic link in the
        // temporary directory's path.
        final File root = temp.getRoot().getCanonicalFile();
        final File single = jar(new File(root, "single"), "single.jar", "a/A.class");
        final File classes = temp.newFolder("classes").getCanonicalFile();
        final File listed = jar(new File(root, "jardir"), "b.jar", "b/B.class");
        final File nested = jar(new File(root, "set/nested"), "c.jar", "c/C.class");
        // The lines mix a comment, a blank line and a trailing comment; the expected URLs follow
        // line order, and the set directive must find c.jar one level down in set/nested.
        final File config = config(
            "# Stage2's class path",
            "file " + single,
            "",
            "dir " + classes + " # compiled classes",
            "jardir " + listed.getParentFile(),
            "set " + new File(root, "set"),
            "nativedir " + new File(root, "native") + "/__DETECT__");

        final String osName = System.getProperty("os.name");
        final String osArch = System.getProperty("os.arch");
        final ClassPathConfig classPath;
        // The properties are restored in finally, so other tests see the real values even if the
        // constructor throws.
        System.setProperty("os.name", "Linux");
        System.setProperty("os.arch", "aarch64");

        try {
            classPath = new ClassPathConfig(config);
        }
        finally {
            System.setProperty("os.name", osName);
            System.setProperty("os.arch", osArch);
        }

        assertArrayEquals(new URL[] { single.toURI().toURL(), classes.toURI().toURL(), listed.toURI().toURL(), nested.toURI().toURL() },
            classPath.getUrlArray());
        // With os.name Linux and os.arch aarch64, __DETECT__ is expected to become linux/arm64.
        assertArrayEquals(new File[] { new File(root, "native/linux/arm64") }, classPath.getNativePathElementArray());
    }

    @Test
    public void failsOnlyWhereAskedOrWhenTheFileIsMissing() throws Exception {
        final File directory = new File(temp.getRoot(), "conflict");
        jar(directory, "a.jar", "x/X.class");
        jar(directory, "b.jar", "x/X.class");

        // Without the marker, both conflicting jars are kept, giving 2 URLs.
        assertEquals(2, new ClassPathConfig(config("jardir " + directory)).getUrlArray().length);

        try {
            // The same line with !fail-on-conflict must throw ClasspathConflict.
            new ClassPathConfig(config("jardir " + directory + " !fail-on-conflict"));
            fail("conflict not detected");
        }
        catch (ClasspathConflict expected) {
        }

        try {
            // Loading a missing file is expected to fail with a RuntimeException whose message
            // says it does not exist.
            ClassPathConfig.load(new File(temp.getRoot(), "missing"));
            fail("missing file loaded");
        }
        catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("does not exist"));
        }
    }
}
