/*
 * Reads agent.upgrade.properties from the unpacked directory and runs Ant as a child process, with
 * the build file, targets and -D parameters taken from those properties. execute fills the
 * instance fields that executeAnt, transcodeFiles and the other helpers later read, so it must run
 * first. On z/OS it re-encodes the shell and Groovy scripts; on Linux or macOS it looks for a pid
 * file to pass to Ant. Ant's exit code becomes the stage-two result.
 */
package com.torrotix.agent.upgrade;

import com.torrotix.air.agent.upgrade.OSHelper;
import com.torrotix.air.agent.upgrade.PidFileHelper;
import com.torrotix.air.agent.upgrade.PidHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

public class Stage2 {
    /** Operating System */
    private static final String OS = System.getProperty("os.name").toLowerCase(Locale.US);

    private static final String DEBUG_STAGE2_ENVKEY = "DEPLOY_DEBUG_STAGE2";

    /**
     * Returns if running on a Windows OS
     *
     * @return True if running Windows
     */
    static boolean isWindows() {
        return OS.indexOf("windows") != -1;
    }

    /**
     * Returns if running on a Unix OS
     *
     * @return True if running Unix
     */
    static boolean isUnix() {
        // Requires a ':' path separator and rejects Mac names unless they end in "x", so "linux"
        // and "mac os x" both count.
        return File.pathSeparator.equals(":") && (!OS.contains("mac") || OS.endsWith("x"));
    }

    static boolean isZos() {
        // Exact match on the lowercased os.name, so a name with extra text does not match.
        return OS.equals("z/os");
    }

    // Inherited environment variables that are removed from the
    // environment of the ant process.
    public static final List<String> removedEnvironmentVariables =
        Collections.unmodifiableList(Arrays.asList(
            new String[] {"JAVA_HOME", "CLASSPATH", "ANT_HOME", "GROOVY_HOME",}));

    /**
     * Assigned in execute before any helper that prints, including transcodeFile.
     */
    private PrintStream out;

    private File javaHome;
    private File antHome;
    private File groovyHome;
    private File buildFile;
    private File workDir;

    private String targets;
    private List<String> buildParams;
    private Properties properties;

    private Optional<Path> pidFile = Optional.empty();

    /**
     * JAVA_HOME from the environment is used only if it names an existing path; otherwise the
     * running JVM's java.home is used. ant.home and build.file.path must both be set, since File
     * rejects a null child name.
     */
    public int execute(File unpackDirectory) throws IOException, InterruptedException  {
        final int result;

        final File pwd = new File(".").getCanonicalFile();
        properties = new Properties();
        final File propsFile = new File(unpackDirectory, "agent.upgrade.properties");

        final FileInputStream propsIn = new FileInputStream(propsFile);

        try {
            properties.load(propsIn);
        }
        finally {
            propsIn.close();
        }

        String javaHomeProperty = System.getenv("JAVA_HOME");

        if ((javaHomeProperty == null) || !(new File(javaHomeProperty).exists())) {
            javaHomeProperty = System.getProperty("java.home");
        }

        String antHomeProperty = properties.getProperty("ant.home");
        String buildFileProperty = properties.getProperty("build.file.path");

        workDir = unpackDirectory.getCanonicalFile();
        javaHome = new File(javaHomeProperty).getAbsoluteFile();
        antHome = new File(workDir, antHomeProperty).getCanonicalFile();
        buildFile = new File(workDir, buildFileProperty).getCanonicalFile();

        out = System.out;

        out.println("WORKDIR " + workDir);
        out.println("ANT_HOME_PROPERTY " + antHomeProperty);
        out.println("BUILD_FILE_PATH_PROPERTY " + buildFileProperty);

        targets = properties.getProperty("target");
        buildParams = new ArrayList<String>();

        // Each upgrade.-prefixed property becomes a -D argument with the prefix stripped; for
        // example, upgrade.install.agent.dir=/opt/agent becomes -Dinstall.agent.dir=/opt/agent.
        // The order follows Properties key iteration, which is unspecified.
        for (Object key : properties.keySet()) {
            String name = key.toString();

            if (name.startsWith("upgrade.")) {
                String value = properties.getProperty(name);

                name = name.substring("upgrade.".length());
                buildParams.add("-D" + name + "=" + value);
                System.out.println("-D" + name + "=" + value);
            }
        }

        // Without an explicit install directory, Ant installs into the process's working
        // directory.
        if (!properties.containsKey("upgrade.install.agent.dir")) {
            buildParams.add("-Dinstall.agent.dir=" + pwd.getPath());
        }

        // On z/OS, transcode the launch and installer scripts to IBM-1047.
        if (isZos()) {
            transcodeFiles("IBM-1047");
        }

        // Must run before executeAnt so UPGRADE_PIDFILE can be added to Ant's environment.
        locatePidFile();

        result = executeAnt();
        return result;
    }

    // Run the ant command in a sub-process. Setting environment
    // variables passed to the subprocess to be used by the ant
    // build script.
    private int executeAnt() throws IOException, InterruptedException {
        int result = 0;

        ProcessBuilder builder = new ProcessBuilder();
        builder.directory(workDir);
        builder.redirectErrorStream(true);
        builder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        // command() returns the builder's own list, so the adds below build the command: script,
        // options, build file, targets, then -D parameters.
        List<String> command = builder.command();
        command.add(getAntCommand());

        command.add("-nouserlib");
        command.add("-noclasspath");
        command.add("-buildfile");
        command.add(buildFile.getPath());

        if (targets != null) {
            // Splits on single whitespace characters and skips the empty pieces left by runs of
            // spaces, so "clean  install" adds clean and install.
            for (String target : targets.split("\\s")) {
                if (target != null && target.length() > 0) {
                    command.add(target);
                }
            }
        }

        command.addAll(buildParams);

        // Set JAVA_HOME and ANT_HOME environment variables for
        // ant, after removing the inherited ones.
        Map<String,String> env = builder.environment();

        // Removing keys from the environment map's key set removes those variables from the
        // child's environment.
        env.keySet().removeAll(removedEnvironmentVariables);
        env.put("JAVA_HOME", javaHome.getPath());
        env.put("ANT_HOME", antHome.getPath());

        if (pidFile.isPresent()) {
            env.put("UPGRADE_PIDFILE", pidFile.get().toString());
        }

        out.println("ant command line: " + builder.command());
        out.println("ant command work dir: " + builder.directory());
        out.println("ant command environment: ");
        // Prints the whole child environment, including any inherited variables that were not
        // removed.
        for (Map.Entry<String,String> var : env.entrySet()) {
            out.print("  ");
            out.print(var.getKey());
            out.print("=");
            out.println(var.getValue());
        }
        out.flush();

        Process ant = builder.start();

        // wait for ant process to finish before getting the
        // exit code.
        try {
            // If the wait is interrupted, the InterruptedException propagates after destroy stops
            // Ant, and no exit code is read.
            ant.waitFor();
        }
        finally {
            ant.destroy();
        }

        result = ant.exitValue();
        out.println("ant command exit code: " + result);
        out.flush();

        return result;
    }

    // On Linux and Mac, locate the upgrade pid file so it can be
    // passed to the ant process.
    private void locatePidFile() {
        // Failures to find the pid file are swallowed, with a stack trace only when
        // DEPLOY_DEBUG_STAGE2 is true. pidFile then stays empty and Ant runs without
        // UPGRADE_PIDFILE.
        OSHelper osHelper = new OSHelper();

        if (osHelper.isLinux() || osHelper.isMac()) {
            PidFileHelper pidFileHelper = new PidFileHelper(osHelper, new PidHelper(osHelper));

            try {
                pidFile = pidFileHelper.getPidFile();
            }
            catch (IOException | InterruptedException e) {
                if (isDebug()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds <antHome>/bin/ant and adds .bat on Windows. On Unix it first runs chmod 755 and waits
     * for it, because the extraction wrote the script with plain FileOutputStream and set no
     * permissions. chmod's exit status is not examined.
     */
    private String getAntCommand() throws IOException, InterruptedException {
        StringBuilder sb = new StringBuilder();

        sb.append(antHome).append(File.separator).append("bin").append(File.separator).append("ant");

        if (isWindows()) {
            sb.append(".bat");
        }

        String result = sb.toString();

        if (isUnix()) {
            String[] chmodCmd = {"chmod", "755", result};
            Runtime runtime = Runtime.getRuntime();
            runtime.exec(chmodCmd).waitFor();
        }

        return result;
    }

    // Transcodes the ant and groovy scripts and the agent installer
    // script from the default charset to the given charset.
    private void transcodeFiles(String charsetName) throws IOException, InterruptedException {
        // transcode {ANT_HOME}/bin/ant file
        StringBuilder sb = new StringBuilder();

        sb.append(antHome).append(File.separator).append("bin").append(File.separator).append("ant");

        File antFile = new File(sb.toString());
        transcodeFile(antFile, charsetName);

        // set GROOVY_HOME
        String groovyHomeProperty = properties.getProperty("groovy.home");
        // groovy.home must be set; groovyHome is assigned only here, on the z/OS path.
        groovyHome = new File(workDir, groovyHomeProperty).getCanonicalFile();

        // transcode {GROOVY_HOME}/bin/groovy file
        sb = new StringBuilder();
        sb.append(groovyHome).append(File.separator).append("bin").append(File.separator).append("groovy");

        File groovyFile = new File(sb.toString());
        transcodeFile(groovyFile, charsetName);

        // transcode {GROOVY_HOME}/bin/startGroovy file
        sb = new StringBuilder();
        sb.append(groovyHome).append(File.separator).append("bin").append(File.separator).append("startGroovy");

        File startGroovyFile = new File(sb.toString());
        transcodeFile(startGroovyFile, charsetName);

        // transcode {WORKDIR}/install/AgentInstaller.groovy file
        sb = new StringBuilder();
        sb.append(workDir).append(File.separator).append("install").append(File.separator).append("AgentInstaller.groovy");

        File agentInstallFile = new File(sb.toString());
        transcodeFile(agentInstallFile, charsetName);
    }

    /**
     * Reads with the platform default charset, writes to a temp file in workDir using charsetName,
     * then deletes the original and renames the temp file into its place. The results of delete
     * and renameTo are not examined.
     */
    private void transcodeFile(File file, String charsetName) throws IOException, InterruptedException {
        out.println(file.getAbsolutePath());

        final File tempFile = File.createTempFile("temp-", ".orig", workDir);

        try (InputStream in = new FileInputStream(file); InputStreamReader reader = new InputStreamReader(in); PrintWriter writer = new PrintWriter(tempFile, charsetName)) {
            char[] buffer = new char[1024];
            int count;

            while ((count = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, count);
            }
        }

        file.delete();
        tempFile.renameTo(file);
    }

    /**
     * True only when the trimmed value equals "true", ignoring case.
     */
    private boolean isDebug() {
        String value = System.getenv(DEBUG_STAGE2_ENVKEY);
        return ((value != null) && Boolean.parseBoolean(value.trim()));
    }
}
