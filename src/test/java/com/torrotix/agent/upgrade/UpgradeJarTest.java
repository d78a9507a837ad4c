/*
 * Builds the sample upgrade jar once for the whole class with a shell script, then starts each
 * program as a separate java process whose working directory is a fresh agent root. Standard
 * output and error are captured together in a temporary file, the exit code is asserted, and the
 * tests inspect the printed text or the files the run left behind. The static upgradeJar is set by
 * the @BeforeClass method, so every test depends on that script having succeeded.
 */
package com.torrotix.agent.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the three programs as a user does: each in its own java process, from an empty agent root,
 * with the sample upgrade jar that example/make-upgrade-jar.sh builds.
 */
public class UpgradeJarTest {
    /**
     * A class rule lives for all tests of the class, so the jar built once stays available to each
     * of them.
     */
    @ClassRule
    public static final TemporaryFolder jarFolder = new TemporaryFolder();

    /**
     * A fresh folder per test holds its agent roots, property files and captured output, and is
     * deleted after the test.
     */
    @Rule
    public final TemporaryFolder temp = new TemporaryFolder();

    private static File upgradeJar;

    @BeforeClass
    public static void makeUpgradeJar() throws Exception {
        upgradeJar = new File(jarFolder.getRoot(), "upgrade.jar");
        // The script path is relative, so it resolves against the test JVM's working directory,
        // which must be the project root; inheritIO shows the script's output in the test log.
        final Process script = new ProcessBuilder("sh", "example/make-upgrade-jar.sh", upgradeJar.getPath()).inheritIO().start();
        // A non-zero exit fails the @BeforeClass method, so no test in the class runs against a
        // missing or partial jar.
        assertEquals(0, script.waitFor());
    }

    private String run(int expectedCode, File agentRoot, String... args) throws Exception {
        return run(Collections.<String>emptyList(), expectedCode, agentRoot, args);
    }

    /** Runs prefix java -cp upgrade.jar args in agentRoot, checks its exit code and returns what it printed. */
    private String run(List<String> prefix, int expectedCode, File agentRoot, String... args) throws Exception {
        // Copying into a new ArrayList is needed because the prefix may be emptyList or
        // Arrays.asList, neither of which can grow; the prefix comes first so a wrapper shell can
        // exec the java command.
        final List<String> command = new ArrayList<String>(prefix);
        // Using java.home starts the child with the same JVM that runs the tests.
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-cp");
        command.add(upgradeJar.getPath());
        // JVM options, the main class and its arguments all follow -cp, e.g. "-Dos.arch=s390x",
        // "-Dlauncher.debug=true", the Stage1Install class, the jar and the properties file.
        command.addAll(Arrays.asList(args));
        final File output = temp.newFile();

        // Merging stderr into the same file puts stack traces in the returned text; waitFor
        // finishes before the file is read, so the output is complete.
        final int code = new ProcessBuilder(command).directory(agentRoot).redirectErrorStream(true).redirectOutput(output).start().waitFor();
        final String printed = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
        // The child's whole output is the assertion message, so a wrong exit code shows what the
        // program printed.
        assertEquals(printed, expectedCode, code);

        return printed;
    }

    private static Properties load(File file) throws IOException {
        final Properties properties = new Properties();

        try (FileInputStream in = new FileInputStream(file)) {
            properties.load(in);
        }

        return properties;
    }

    private File installProperties(File installDirectory) throws IOException {
        final Properties properties = new Properties();
        properties.setProperty("install.agent.dir", installDirectory.getPath());
        properties.setProperty("agent.name", "sample");
        final File file = temp.newFile();

        try (FileOutputStream out = new FileOutputStream(file)) {
            // Properties.store also writes a timestamp comment line, which is why the tests
            // compare loaded Properties rather than file bytes.
            properties.store(out, null);
        }

        return file;
    }

    @Test
    public void upgradeRunsItsTargetAndRemovesTheTree() throws Exception {
        final File agentRoot = temp.newFolder();

        // Only the jar path is passed; the run is expected to leave upgraded.properties in the
        // agent root and remove the agent-upgrade tree.
        run(0, agentRoot, "com.torrotix.agent.upgrade.Stage1JavaVersionCheckStub", upgradeJar.getPath());

        final Properties upgraded = load(new File(agentRoot, "upgraded.properties"));
        assertEquals("2.0.0", upgraded.getProperty("agent.version"));
        // The message shows the actual pid value when it is not all digits.
        assertTrue(upgraded.getProperty("pid"), upgraded.getProperty("pid").matches("\\d+"));
        assertFalse(new File(agentRoot, "agent-upgrade").exists());
    }

    @Test
    public void installCopiesTheInstallProperties() throws Exception {
        // The install directory is not created here; the run is expected to create it and copy the
        // properties into it.
        final File installDirectory = new File(temp.getRoot(), "agent");
        final File installProperties = installProperties(installDirectory);

        // s390x also names s390, and Stage1 must still pick native/<os>/s390x for Stage2's loader.
        final String printed = run(0, temp.newFolder(), "-Dos.arch=s390x", "-Dlauncher.debug=true",
            "com.torrotix.agent.upgrade.Stage1Install", upgradeJar.getPath(), installProperties.getPath());

        // Properties.equals compares entries only, so the differing timestamp comments do not
        // matter.
        assertEquals(load(installProperties), load(new File(installDirectory, "install.properties")));
        // Matching s390x followed by a line separator requires s390x to end a debug line, not
        // merely appear inside a longer word.
        assertTrue(printed, printed.contains("s390x" + System.lineSeparator()));
    }

    @Test
    public void failuresKeepTheTreeOrAreReported() throws Exception {
        final File agentRoot = temp.newFolder();
        // temp.newFile() is a plain file, so the install directory path lies below a file.
        final File installProperties = installProperties(new File(temp.newFile(), "agent"));

        // Ant's copy cannot make a directory below a plain file: BUILD FAILED exits 1.
        run(1, agentRoot, "com.torrotix.agent.upgrade.Stage1Install", upgradeJar.getPath(), installProperties.getPath());
        // After the failed install, the extracted tree is still expected to be in place.
        assertTrue(new File(agentRoot, "agent-upgrade/build.xml").isFile());

        // A jar that does not exist is expected to yield exit code 0 with the error message
        // printed rather than a non-zero exit.
        final String printed = run(0, agentRoot, "com.torrotix.agent.upgrade.Stage1Upgrade", new File(agentRoot, "missing.jar").getPath());
        assertTrue(printed, printed.contains("Error running upgrade."));

        // Under a file size limit of at most 6 KiB, an 8000-byte entry fails only when the
        // extraction's buffer is flushed, and the run must stop there.
        final File bigEntryJar = temp.newFile();

        // Closing the stream finishes the current entry and writes the zip's central directory;
        // without it the jar would be unreadable.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bigEntryJar))) {
            zip.putNextEntry(new ZipEntry("agent-upgrade/big.txt"));
            // 8000 zero bytes compress to a small jar that fits under the limit, while the
            // extracted file exceeds 6 KiB.
            zip.write(new byte[8000]);
        }

        // The trailing "sh" becomes $0, so "$@" is the java command, and exec makes the exit code
        // java's own; -XX:-UsePerfData keeps the JVM from writing its performance data file, which
        // the size limit could hit before extraction does.
        final String limited = run(Arrays.asList("sh", "-c", "ulimit -f 6 && exec \"$@\"", "sh"), 0, temp.newFolder(),
            "-XX:-UsePerfData", "com.torrotix.agent.upgrade.Stage1Upgrade", bigEntryJar.getPath());
        // The output must name Stage1.extract, showing that the failure surfaced in the extraction
        // step.
        assertTrue(limited, limited.contains("Stage1.extract"));
    }
}
