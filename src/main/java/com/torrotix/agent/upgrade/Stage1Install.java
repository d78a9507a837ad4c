/*
 * Command-line entry for a non-interactive install: arguments are the upgrade JAR path and an
 * install properties file. After the agent-upgrade prefix is unpacked, the override of unpack
 * rewrites agent.upgrade.properties so Stage2 runs the install-non-interactive target with the
 * requested install directory. It also merges the supplied install properties into
 * install.properties. The process exits with the stage-two code, or 1 after any exception,
 * including missing arguments.
 */
package com.torrotix.agent.upgrade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

public class Stage1Install extends Stage1 {
    public static void main(String[] args) {
        int code = 1;

        try {
            final String upgradeJarPath = args[0];
            final String installPropsFilePath = args[1];

            // The working directory becomes agentRoot; the JAR and properties paths are
            // canonicalized against it.
            File agentRoot = new File(".").getCanonicalFile();
            File upgradeJar = new File(upgradeJarPath).getCanonicalFile();
            final File installPropsFile = new File(installPropsFilePath).getCanonicalFile();

            final String offset = "agent-upgrade";
            final File unpackDirectory = getUnpackDirectory(agentRoot, offset);

            final Stage1Install upgrade = new Stage1Install(agentRoot, offset, unpackDirectory, upgradeJar, installPropsFile);
            code = upgrade.execute();
        }
        catch (Throwable t) {
            t.printStackTrace();
            code = 1;
        }

        System.exit(code);
    }

    private final File installPropsFile;

    public Stage1Install(File agentRoot, String offset, File unpackDirectory, File upgradeJarFile, File installPropsFile) {
        super(agentRoot, offset, unpackDirectory, upgradeJarFile);
        this.installPropsFile = installPropsFile;
    }

    @Override
    protected void unpack(File unpackDir, String offset) throws IOException {
        // The base extraction must finish first, so the edits below apply to the freshly extracted
        // agent.upgrade.properties. That file must be in the JAR, or reading it throws.
        super.unpack(unpackDir, offset);

        final Properties installProps = new Properties();
        readPropertiesFromFile(installProps, installPropsFile);

        final File agentUpgradePropsFile = new File(unpackDir, "agent.upgrade.properties");
        // install.agent.dir must be present in the install properties, because Properties rejects
        // a null value in setProperty.
        updateAgentUpgradePropertiesFile(agentUpgradePropsFile, installProps.getProperty("install.agent.dir"));

        final File targetPropsFile = new File(unpackDir, "install.properties");
        updateInstallPropertiesFile(targetPropsFile, installProps);
    }

    protected void updateAgentUpgradePropertiesFile(File agentUpgradePropsFile, String installDir) throws IOException {
        final Properties agentUpgradeProps = new Properties();
        readPropertiesFromFile(agentUpgradeProps, agentUpgradePropsFile);
        agentUpgradeProps.setProperty("target", "install-non-interactive");
        // The upgrade. prefix makes Stage2 pass this value to Ant as -Dinstall.agent.dir=<dir>.
        agentUpgradeProps.setProperty("upgrade.install.agent.dir", installDir);
        writePropertiesToFile(agentUpgradeProps, agentUpgradePropsFile);
    }

    protected void updateInstallPropertiesFile(File targetPropsFile, Properties sourceProps) throws IOException {
        final Properties targetProps = new Properties();

        // When the file already exists, it is loaded into sourceProps itself, so on a shared key
        // the file's value replaces the supplied one, and the caller's object gains the file's
        // keys.
        if (targetPropsFile.exists()) {
            readPropertiesFromFile(sourceProps, targetPropsFile);
        }
        else {
            targetPropsFile.getParentFile().mkdirs();
        }

        for (Map.Entry<Object, Object> entry : sourceProps.entrySet()) {
            // The casts hold for anything Properties.load produced, since it only stores strings.
            targetProps.setProperty((String) entry.getKey(), (String) entry.getValue());
        }

        writePropertiesToFile(targetProps, targetPropsFile);
    }

    protected void readPropertiesFromFile(Properties props, File file) throws IOException {
        final FileInputStream input = new FileInputStream(file);

        try {
            props.load(input);
        }
        finally {
            input.close();
        }
    }

    /**
     * The store always writes a date comment line, and a null comment adds no other header.
     */
    protected void writePropertiesToFile(Properties props, File file) throws IOException {
        final FileOutputStream output = new FileOutputStream(file);

        try {
            props.store(output, null);
        }
        finally {
            output.close();
        }
    }
}
