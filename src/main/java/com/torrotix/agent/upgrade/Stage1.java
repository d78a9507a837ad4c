/*
 * Extracts one directory prefix of an upgrade JAR into a scratch directory, loads a second-stage
 * class from the result, runs it, and removes the scratch directory when that stage returns 0.
 * execute drives the sequence: cleanup clears leftovers, unpack copies the entries under the
 * offset prefix, getStage2ClassLoader picks a class loader based on a classpath file in the
 * unpacked tree, and Stage2.execute is then called reflectively while the thread's context loader
 * is swapped. The four final fields set by the constructor are shared by all of these steps.
 * Subclasses supply the entry point and may extend unpack.
 */
package com.torrotix.agent.upgrade;

import com.torrotix.launcher.ClassPathConfig;
import com.torrotix.launcher.LauncherClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

abstract public class Stage1 {
    protected final File agentRoot;
    protected final String offset;
    protected final File unpackDirectory;
    protected final File upgradeJarFile;

    /**
     * A non-blank agent.unpackDirectory system property is trimmed and wins. Otherwise the offset
     * is placed under agentRoot, so root /opt/agent with offset agent-upgrade gives
     * /opt/agent/agent-upgrade.
     */
    protected static File getUnpackDirectory(File agentRoot, String offset) {
        String unpackDirectory = System.getProperty("agent.unpackDirectory");

        if (unpackDirectory != null && !(unpackDirectory = unpackDirectory.trim()).isEmpty()) {
            return new File(unpackDirectory);
        }

        return new File(agentRoot, offset);
    }

    /**
     * agentRoot and upgradeJarFile must be non-null, and a null offset is stored as "".
     * unpackDirectory is stored as given, but execute needs it non-null because cleanup calls
     * getPath on it.
     */
    protected Stage1(File agentRoot, String offset, File unpackDirectory, File upgradeJarFile) {
        if (agentRoot == null) {
            throw new NullPointerException("agentRoot");
        }

        if (upgradeJarFile == null) {
            throw new NullPointerException("upgradeJarFile");
        }

        this.agentRoot = agentRoot;
        this.offset = (offset == null ? "" : offset);
        this.unpackDirectory = unpackDirectory;
        this.upgradeJarFile = upgradeJarFile;
    }

    /**
     * Returns the stage-two exit code. Clearing first keeps stale files from an earlier run out of
     * this run's tree. On a non-zero code the unpacked files are left on disk, because the second
     * cleanup only runs on 0.
     */
    public int execute() throws Throwable {
        cleanup(unpackDirectory);

        unpack(unpackDirectory, offset);

        Thread thread = Thread.currentThread();
        ClassLoader contextLoader = thread.getContextClassLoader();
        // The loader is built before the context swap, so getStage2ClassLoader sees the caller's
        // context loader and uses it as parent or fallback.
        ClassLoader stage2Loader = getStage2ClassLoader(unpackDirectory);
        thread.setContextClassLoader(stage2Loader);

        final int code;

        try {
            // The class is found by name through stage2Loader rather than referenced directly, so
            // which Stage2 is run depends on that loader.
            Class<?> stage2Class = stage2Loader.loadClass("com.torrotix.agent.upgrade.Stage2");
            Method stage2Execute = stage2Class.getMethod("execute", File.class);
            Object stage2 = stage2Class.getDeclaredConstructor().newInstance();

            // Stage2.execute returns int, which reflection boxes to Integer before it is unboxed
            // here.
            code = (Integer) stage2Execute.invoke(stage2, unpackDirectory);
        }
        catch (InvocationTargetException e) {
            // Rethrows what Stage2 itself threw instead of the reflection wrapper, so callers and
            // the stack trace in main see the real failure.
            throw e.getCause();
        }
        finally {
            // Runs on success and on every exception, so the thread is never left with the
            // stage-two loader as its context loader.
            thread.setContextClassLoader(contextLoader);
        }

        if (code == 0) {
            cleanup(unpackDirectory);
        }

        return code;
    }

    /**
     * Copies each entry whose name starts with the normalized offset and strips that prefix. With
     * offset agent-upgrade, entry agent-upgrade/lib/a.jar goes to destination/lib/a.jar and
     * other/x is skipped. An empty offset copies every entry.
     */
    protected void unpack(File destination, String offset) throws IOException {
        if (destination == null) {
            throw new NullPointerException("destination");
        }

        if (offset == null) {
            throw new NullPointerException("offset");
        }

        final String upgradeJarPath = upgradeJarFile.getPath();
        final String destinationPath = destination.getPath();

        System.out.println("Unpacking " + upgradeJarPath + ":" + offset + " to " + destinationPath);

        destination.mkdirs();
        offset = normalizeOffset(offset);

        final ZipFile zip = new ZipFile(upgradeJarFile);

        try {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                final String name = entry.getName();

                // The prefix's own directory entry, for example agent-upgrade/, gives an empty
                // relativeName that maps to destination itself. isWithinDirectory accepts that
                // case.
                if (name.startsWith(offset)) {
                    final String relativeName = name.substring(offset.length());
                    final File file = new File(destination, relativeName);

                    // Entries such as agent-upgrade/../x resolve outside destination and abort the
                    // whole unpack. Files extracted before that entry stay on disk.
                    if (!isWithinDirectory(destination, file)) {
                        throw new IOException("Entry " + name + " is outside of " + destinationPath);
                    }

                    if (entry.isDirectory()) {
                        file.mkdirs();
                    }
                    else {
                        final File parent = file.getParentFile();
                        // parent is never null here, because file is always built under
                        // destination.
                        parent.mkdirs();
                        extract(zip, entry, file);
                    }
                }
            }
        }
        finally {
            // Close errors are ignored so they cannot replace an exception thrown from the loop.
            try {
                zip.close();
            }
            catch (IOException e) {
            }
        }
    }

    /**
     * Deletes depth-first, because File.delete fails on a non-empty directory. A path that does
     * not exist still prints "Deleting" but gives no warning, since exists is false. A file that
     * cannot be removed only produces a warning and never an exception.
     */
    protected void cleanup(File destination) throws IOException {
        final String path = destination.getPath();

        if (destination.isDirectory()) {
            File[] files = destination.listFiles();

            for (File file : files) {
                cleanup(file);
            }
        }

        System.out.println("Deleting " + path);
        boolean successful = destination.delete();

        if (!successful && destination.exists()) {
            System.out.println("WARNING: Unable to delete " + path);
        }
    }

    /**
     * FileOutputStream truncates an existing file, so a re-extracted entry replaces the previous
     * content.
     */
    private void extract(ZipFile zip, ZipEntry entry, File destination) throws IOException {
        System.out.println("Extracting " + entry.getName() + " to " + destination.getAbsolutePath());
        final InputStream in = new BufferedInputStream(zip.getInputStream(entry));

        try {
            final OutputStream out = new BufferedOutputStream(new FileOutputStream(destination));

            try {
                // Copies in 512-byte chunks until read returns -1. The flush reports a failed
                // final write, such as on a full disk; close errors are swallowed in both finally
                // blocks.
                final byte[] buffer = new byte[512];
                int read = 0;

                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }

                out.flush();
            }
            finally {
                try {
                    out.close();
                }
                catch (IOException e) {
                }
            }
        }
        finally {
            try {
                in.close();
            }
            catch (IOException e) {
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. The trailing
     * separator stops a sibling with a shared prefix from matching: for directory /a/b, file
     * /a/bc/x fails while /a/b/x passes.
     */
    private static boolean isWithinDirectory(File directory, File file) throws IOException {
        final String directoryPath = directory.getCanonicalPath();
        final String filePath = file.getCanonicalPath();
        final String prefix = directoryPath.endsWith(File.separator) ? directoryPath : directoryPath + File.separator;

        return filePath.equals(directoryPath) || filePath.startsWith(prefix);
    }

    /**
     * Turns backslashes into slashes, drops a single leading slash, and adds a trailing slash
     * unless the result is empty. For example, \agent-upgrade becomes agent-upgrade/, and "" stays
     * "".
     */
    private String normalizeOffset(String offset) {
        offset = offset.replace('\\', '/');

        if (offset.length() > 0 && offset.charAt(0) == '/') {
            offset = offset.substring(1);
        }

        if (offset.length() > 0 && offset.charAt(offset.length() - 1) != '/') {
            offset += "/";
        }

        return offset;
    }

    /**
     * A LauncherClassLoader is built only when upgradeDirectory contains a stage2classpath file;
     * otherwise the current context loader is returned unchanged. The config is given the upgrade
     * JAR, the lib directory, and native/<os>/<arch>, for example native/linux/x64 on 64-bit
     * Linux.
     */
    protected ClassLoader getStage2ClassLoader(File upgradeDirectory) throws IOException {
        final ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();

        final File config = new File(upgradeDirectory, "stage2classpath");
        System.out.println("Checking for classpath configuration at " + config.getAbsolutePath());
        ClassLoader result = null;

        if (config.isFile()) {
            System.out.println("Classpath configuration found");
            final ClassPathConfig classPathConfig = new ClassPathConfig(config);
            classPathConfig.addJarFile(upgradeJarFile);
            classPathConfig.addJarSet(new File(upgradeDirectory, "lib"));

            // getOs and getArch throw RuntimeException for unrecognized platforms. This step is
            // reached only when a stage2classpath file exists, so only then can an unknown
            // platform stop the upgrade.
            final String nativePathOffset = getNativePathOffset();
            File nativeLibraryDirectory = new File(upgradeDirectory, "native");
            nativeLibraryDirectory = new File(nativeLibraryDirectory, nativePathOffset);
            classPathConfig.addNativeLibraryDirectory(nativeLibraryDirectory);

            result = new LauncherClassLoader(classPathConfig, contextLoader, true);
        }
        else {
            System.out.println("Classpath configuration not found");
            result = contextLoader;
        }

        return result;
    }

    /**
     * Joins the two names with the platform separator, for example "linux/x64" on Unix.
     */
    private String getNativePathOffset() {
        final String os = getOs();
        final String arch = getArch();

        final String result;

        if ((os != null) && (arch != null)) {
            result = os + File.separator + arch;
        }
        else {
            result = null;
        }

        return result;
    }

    /**
     * The first matching substring wins, so the order of the checks matters. "Mac OS X" becomes
     * "mac os x", which contains "mac" and ends with "x", so it gives macosx before the plain mac
     * branch is tested. "Windows 10" gives windows.
     */
    private String getOs() {
        final String name = System.getProperty("os.name").toLowerCase(Locale.US);
        final String result;

        if (name.indexOf("windows") > -1) {
            result = "windows";
        }
        else if (name.indexOf("os/2") > -1) {
            result = "os2";
        }
        else if (name.indexOf("netware") > -1) {
            result = "netware";
        }
        else if ((name.indexOf("mac") > -1) && name.endsWith("x")) {
            result = "macosx";
        }
        else if (name.indexOf("mac") > -1) {
            result = "mac";
        }
        else if ((name.indexOf("sunos") > -1) || (name.indexOf("solaris") > -1)) {
            result = "solaris";
        }
        else if (name.indexOf("aix") > -1) {
            result = "aix";
        }
        else if (name.indexOf("hp-ux") > -1) {
            result = "hpux";
        }
        else if (name.indexOf("qnx") > -1) {
            result = "qnx";
        }
        else if (name.indexOf("linux") > -1) {
            result = "linux";
        }
        else if ((name.indexOf("z/os") > -1) || (name.indexOf("os/390") > -1)) {
            result = "zos";
        }
        else if (name.indexOf("os/400") > -1) {
            result = "os400";
        }
        else if (name.indexOf("vms") > -1) {
            result = "vms";
        }
        else if (name.indexOf("freebsd") > -1) {
            result = "freebsd";
        }
        else if (name.indexOf("irix") > -1) {
            result = "irix";
        }
        else if ((name.indexOf("osf1") > -1) || ((name.indexOf("digital") > -1) && (name.indexOf("unix") > -1))) {
            result = "osf1";
        }
        else {
            throw new RuntimeException(String.format("Unsupported os: '%s'", name));
        }

        return result;
    }

    /**
     * The first matching substring wins. The x64 checks come before x86, so "x86_64" gives x64.
     * arm64 comes before arm, which "arm64" also contains, and s390x comes before s390. For
     * example, "amd64" gives x64 and "aarch64" gives arm64.
     */
    private String getArch() {
        final String arch = System.getProperty("os.arch").toLowerCase(Locale.US);
        final String result;

        if ((arch.indexOf("amd64") > -1) || (arch.indexOf("x64") > -1) || (arch.indexOf("x86_64") > -1)) {
            result = "x64";
        }
        else if ((arch.indexOf("x86") > -1) || (arch.indexOf("386") > -1) || (arch.indexOf("486") > -1) || (arch.indexOf("586") > -1) || (arch.indexOf("686") > -1) || (arch.indexOf("pentium") > -1)) {
            result = "x86";
        }
        else if ((arch.indexOf("ia64") > -1) || (arch.indexOf("itanium") > -1) || (arch.indexOf("ia-64") > -1)) {
            result = "ia64";
        }
        else if ((arch.indexOf("ppc") > -1) || (arch.indexOf("powerpc") > -1)) {
            result = "ppc";
        }
        else if (arch.indexOf("sparc") > -1) {
            result = "sparc";
        }
        else if ((arch.indexOf("parisc") > -1) || (arch.indexOf("pa_risc") > -1) || (arch.indexOf("pa-risc") > -1)) {
            result = "parisc";
        }
        else if (arch.indexOf("alpha") > -1) {
            result = "alpha";
        }
        else if (arch.indexOf("mips") > -1) {
            result = "mips";
        }
        else if ((arch.indexOf("arm64") > -1) || (arch.indexOf("aarch64") > -1)) {
            result = "arm64";
        }
        else if ((arch.indexOf("arm") > -1) || (arch.indexOf("arm32") > -1) || (arch.indexOf("aarch32") > -1)) {
            result = "arm";
        }
        else if (arch.indexOf("s390x") > -1) {
            result = "s390x";
        }
        else if (arch.indexOf("s390") > -1) {
            result = "s390";
        }
        else {
            throw new RuntimeException(String.format("Unsupported architecture: '%s'", arch));
        }

        return result;
    }
}
