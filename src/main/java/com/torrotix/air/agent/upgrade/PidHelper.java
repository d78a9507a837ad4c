package com.torrotix.air.agent.upgrade;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Optional;

/**
 * Reads the process id of the running JVM, which Java 8 has no API for.
 */
public class PidHelper {
    private final OSHelper osHelper;

    public PidHelper(OSHelper osHelper) {
        this.osHelper = osHelper;
    }

    /**
     * Returns the id, or empty where it could not be read.
     */
    public Optional<String> getPid() throws IOException, InterruptedException {
        // Linux is tested first, so a name matching both tests takes the /proc route.
        if (osHelper.isLinux()) {
            // /proc/self is a link named after the id of the process that reads it.
            return Optional.of(Files.readSymbolicLink(Paths.get("/proc/self")).toString());
        }

        if (osHelper.isMac()) {
            // macOS has no /proc. The shell's parent is this JVM.
            final Process shell = new ProcessBuilder("sh", "-c", "echo $PPID").start();
            // Only the first line is read, since echo prints the id on one line.
            final BufferedReader reader = new BufferedReader(new InputStreamReader(shell.getInputStream()));
            final String line;

            try {
                line = reader.readLine();
            }
            finally {
                // The stream is closed even when readLine throws.
                reader.close();
            }

            // The shell is reaped after its output is read. Its exit code is not checked, and the
            // printed line alone decides the result.
            shell.waitFor();

            // A missing or blank line gives empty rather than an empty id.
            if (line != null && !line.trim().isEmpty()) {
                return Optional.of(line.trim());
            }
        }

        // Any other OS gives empty, and PidFileHelper then makes no file.
        return Optional.empty();
    }
}
