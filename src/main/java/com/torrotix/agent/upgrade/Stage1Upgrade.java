/*
 * Entry point for upgrading an existing agent. It takes the upgrade JAR path as its only argument,
 * uses the working directory as agent root and agent-upgrade as the prefix, and runs the Stage1
 * sequence. Any failure is reported on stderr, but the process always exits with status 0.
 */
package com.torrotix.agent.upgrade;

import java.io.File;

public class Stage1Upgrade extends Stage1 {
    public static void main(String[] args) {
        int code = 1;

        try {
            final String upgradeJarPath = args[0];

            File agentRoot = new File(".").getCanonicalFile();
            File upgradeJar = new File(upgradeJarPath).getCanonicalFile();

            final String offset = "agent-upgrade";
            final File unpackDirectory = getUnpackDirectory(agentRoot, offset);

            final Stage1Upgrade upgrade = new Stage1Upgrade(agentRoot, offset, unpackDirectory, upgradeJar);
            code = upgrade.execute();
        }
        catch (Throwable t) {
            t.printStackTrace();
        }

        // code stays 1 when an exception was thrown, so both exceptions and a non-zero stage-two
        // result print this message.
        if (code != 0) {
            System.err.println("Error running upgrade.");
        }

        System.exit(0);
    }

    public Stage1Upgrade(File agentRoot, String offset, File unpackDirectory, File upgradeJarFile) {
        super(agentRoot, offset, unpackDirectory, upgradeJarFile);
    }
}
