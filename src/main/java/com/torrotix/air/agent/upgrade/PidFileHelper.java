package com.torrotix.air.agent.upgrade;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

/**
 * Writes the running JVM's process id to a file, so that the upgrade's build file can tell which
 * process is the running upgrade.
 */
public class PidFileHelper {
    private final PidHelper pidHelper;

    /**
     * The OS is already known to pidHelper, so osHelper is not kept.
     */
    public PidFileHelper(OSHelper osHelper, PidHelper pidHelper) {
        this.pidHelper = pidHelper;
    }

    /**
     * Returns a new file in java.io.tmpdir holding the id and a newline, deleted when the JVM
     * exits, or empty where no id could be read.
     */
    public Optional<Path> getPidFile() throws IOException, InterruptedException {
        final Optional<String> pid = pidHelper.getPid();

        // No file is made when the id is unknown.
        if (!pid.isPresent()) {
            return Optional.empty();
        }

        // createTempFile picks a new name on each call, so two runs never share a pid file.
        final Path pidFile = Files.createTempFile("upgrade-", ".pid");
        // Registered before the write, so the file is still marked for removal if the write
        // throws.
        pidFile.toFile().deleteOnExit();
        Files.write(pidFile, (pid.get() + "\n").getBytes(StandardCharsets.US_ASCII));

        return Optional.of(pidFile);
    }
}
