package com.torrotix.launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

public class ClassPathConfig {

    private static final boolean debug = Launcher.debug();

    // Directive types recognized in the configuration file
    private static final String FILE          = "file";
    private static final String DIR           = "dir";
    private static final String SET           = "set";
    private static final String JARDIR        = "jardir";
    private static final String NATIVEDIR     = "nativedir";
    private static final String __DETECT__    = "__DETECT__";

    private static final String FILE_NAME_MATCHER_STRING = "[0-9A-Za-z_\\-\\.]+";
    private static final Pattern FILE_NAME_PATTERN = Pattern.compile(FILE_NAME_MATCHER_STRING);

    // path suffix that makes a detected classpath conflict fatal
    private static final String FAIL_ON_CONFLICT = "!fail-on-conflict";

    private static final String JAREXT  = ".jar";
    private static final AllJarsFileFilter FILTER = new AllJarsFileFilter();

    private final PrintStream err;

    /** The list of URLs for the class path */
    private List<URL> classPathElementList;

    /** The list of paths for the native library search path */
    private List<File> nativePathElementList;

    private static List<File> getAllJarsRecursively(File dir) {
        List<File> result = new ArrayList<File>();
        File[] fileArray = dir.listFiles(FILTER);
        // Sorting by path keeps the classpath order independent of listFiles order. listFiles
        // returns null for a non-directory or an I/O error, and both sort and the loop accept
        // that, giving an empty list.
        sort(fileArray);
        if (fileArray != null)
            for (File file : fileArray) {
                if (file.isFile())
                    result.add(file);
                else if (file.isDirectory())
                    result.addAll(getAllJarsRecursively(file));
            }
        return result;
    }

    /**
     * Normalizes a String. Handles trailing and leading whitespace along with embedded comments.
     */
    private static String trimToNull(String value) {
        if ( value != null ) {
            // Everything from the first '#' on is dropped, so a path can never contain '#'. For
            // example, "  dir lib # old " becomes "dir lib", and a blank or comment-only line
            // becomes null.
            int pound = value.indexOf('#');
            if ( pound != -1 ) {
                value = value.substring(0, pound);
            }
            
            value = value.trim();
            
            if ( value.length() == 0 ) {
                value = null;
            }
        }
        
        return value;
    }
    
    /**
     * Loads a classpath configuration, handling exceptions.
     * 
     * @param classPathConfFile The file containing the classpath configuration.
     * @return The parsed configuration.
     */
    public static ClassPathConfig load(File classPathConfFile) {
        try {
            return new ClassPathConfig(classPathConfFile);
        }
        // handle exceptions
        catch (FileNotFoundException e) {
            // The exception alone does not say why the open failed, so the file is probed
            // afterwards to choose the message.
            if (!classPathConfFile.exists()) {
                String message = "Classpath config (" + classPathConfFile + ") does not exist";
                throw new RuntimeException(message, e);
            }
            if (!classPathConfFile.isFile()) {
                String message = "Classpath config (" + classPathConfFile + ") is not a file";
                throw new RuntimeException(message, e);
            }
            String message = "Classpath config (" + classPathConfFile + ") cannot be read: " + e.getMessage();
            throw new RuntimeException(message, e);
        }
        catch (IOException e) {
            String message = "Unable to read classpath config: " + e.getMessage();
            throw new RuntimeException(message, e);
        }
    }

    /**
     * Returns a String identifying the architecture of the current hosts environment
     */
    private static String getArch() {
        String arch = System.getProperty("os.arch").toLowerCase(Locale.US);
        String result;
        // Order matters. "x86_64" also contains "x86", and "arm64" contains "arm", so the more
        // specific names are tested first.
        if (arch.indexOf("amd64") > -1 ||
            arch.indexOf("x64") > -1 ||
            arch.indexOf("x86_64") > -1 )
            result = "x64";
        else if (arch.indexOf("x86") > -1 ||
                 arch.indexOf("386") > -1 ||
                 arch.indexOf("486") > -1 ||
                 arch.indexOf("586") > -1 ||
                 arch.indexOf("686") > -1 ||
                 arch.indexOf("pentium") > -1 )
            result = "x86";
        else if (arch.indexOf("ia64") > -1 ||
                 arch.indexOf("itanium") > -1 ||
                 arch.indexOf("ia-64") > -1 )
            result = "ia64";
        else if (arch.indexOf("ppc") > -1 ||
                 arch.indexOf("powerpc") > -1 )
            result = "ppc";
        else if (arch.indexOf("sparc") > -1 )
            result = "sparc";
        else if (arch.indexOf("parisc") > -1 ||
                 arch.indexOf("pa_risc") > -1 ||
                 arch.indexOf("pa-risc") > -1 )
            result = "parisc";
        else if (arch.indexOf("alpha") > -1 )
            result = "alpha";
        else if (arch.indexOf("mips") > -1 )
            result = "mips";
        else if (arch.indexOf("arm64") > -1 ||
                 arch.indexOf("aarch64") > -1 )
            result = "arm64";
        else if (arch.indexOf("arm") > -1 ||
                 arch.indexOf("arm32") > -1 || 
                 arch.indexOf("aarch32") > -1 )
            result = "arm";
        else
            result = "unknown";
        return result;
    }

    /**
     * Returns a String identifying the operating system of the current hosts environment
     */
    private static String getOs() {
        String name = System.getProperty("os.name").toLowerCase(Locale.US);
        String result;
        // "mac os x" ends with "x" and maps to macosx. Any other name containing "mac" maps to
        // mac.
        if (name.indexOf("windows") > -1)
            result = "windows";
        else if (name.indexOf("os/2") > -1)
            result = "os2";
        else if (name.indexOf("netware") > -1)
            result = "netware";
        else if (name.indexOf("mac") > -1 && name.endsWith("x"))
            result = "macosx";
        else if (name.indexOf("mac") > -1)
            result = "mac";
        else if (name.indexOf("sunos") > -1 || name.indexOf("solaris") > -1)
            result = "solaris";
        else if (name.indexOf("aix") > -1)
            result = "aix";
        else if (name.indexOf("hp-ux") > -1)
            result = "hpux";
        else if (name.indexOf("qnx") > -1)
            result = "qnx";
        else if (name.indexOf("linux") > -1)
            result = "linux";
        else if (name.indexOf("z/os") > -1 || name.indexOf("os/390") > -1)
            result = "zos";
        else if (name.indexOf("os/400") > -1)
            result = "os400";
        else if (name.indexOf("vms") > -1)
            result = "vms";
        else if (name.indexOf("freebsd") > -1)
            result = "freebsd";
        else if (name.indexOf("irix") > -1)
            result = "irix";
        else if (name.indexOf("osf1") > -1 ||
                (name.indexOf("digital") > -1 && name.indexOf("unix") > -1) )
            result = "osf1";
        else
            result = "unknown";
        return result;
    }

    /** FileFilter accepting jar files and directories, for rooting through all jars */
    static class AllJarsFileFilter implements FileFilter {
        public boolean accept(File pathname) {
            // Directories are accepted so getAllJarsRecursively can descend into them. Files need
            // a case-insensitive .jar suffix, so LIB.JAR also qualifies.
            return (pathname.isFile() &&
                    endsWithIgnoreCase(pathname.getPath(), JAREXT)) ||
                (pathname.isDirectory());
        }

        private boolean endsWithIgnoreCase(String text, String suffix) {
            boolean result = false;
            if (suffix != null && text != null) {
                int suffixLen = suffix.length();
                int textLen = text.length();
                if (textLen >= suffixLen) {
                    result = (text.substring( textLen - suffixLen).
                                      equalsIgnoreCase(suffix));
                }
            }
            return result;
        }
    }

    private static void sort(File[] fileArray) {
        if (fileArray != null) {
            Arrays.sort(fileArray, new Comparator<File>(){
                public int compare(File first, File second) {
                    // Plain case-sensitive String order on the whole path.
                    return first.getPath().compareTo(second.getPath());
                }
            });
        }
    }

    /**
     * readConfig sets this for each config line and checkForConflicts reads it. It must therefore
     * be set before the directive runs, and it applies only to that line.
     */
    private boolean failConflict = false;

    /**
     * Constructs an empty classpath manager.
     */
    public ClassPathConfig() {
        this.err = Launcher.err();
        this.classPathElementList = new ArrayList<URL>();
        this.nativePathElementList = new ArrayList<File>();
    }

    /**
     * Constructs a classpath manager by reading a classpath configuration file.
     * 
     * @param config The classpath configuration file.
     * @throws IOException If the classpath configuration file cannot be read. 
     */
    public ClassPathConfig(File config)
    throws IOException {
        this(config, Launcher.err());
    }

    /**
     * Constructs a classpath manager by reading a classpath configuration file.
     * 
     * @param config The classpath configuration file.
     * @param err The output stream for warnings.
     * @throws IOException If the classpath configuration file cannot be read. 
     */
    public ClassPathConfig(File config, PrintStream err)
    throws IOException {
        // A null stream falls back to the launcher's error stream.
        this.err = (err != null) ? err : Launcher.err();
        this.classPathElementList = new ArrayList<URL>();
        this.nativePathElementList = new ArrayList<File>();
        if (debug)
            this.err.println("Loading classpath config from " + config);
        // The reader is closed even when a directive throws, for example on a classpath conflict.
        BufferedReader reader = new BufferedReader(new FileReader(config));
        try {
            readConfig(reader);
        }
        finally {
            reader.close();
        }
    }

    /**
     * Gets the URLs for the classpath.
     * 
     * @return An array of URLs suitable for use with a URLClassLoader.
     */
    public URL[] getUrlArray() {
        // Returns a new array, so later additions do not show up in it.
        return classPathElementList.toArray(new URL[classPathElementList.size()]);
    }

    /**
     * Gets the native library search path.
     * 
     * @return An array of directories representing the native library search path.
     */
    public File[] getNativePathElementArray() {
        return nativePathElementList.toArray(new File[nativePathElementList.size()]);
    }

    /**
     * Adds a URL to the classpath, skipping duplicates.
     * 
     * @param url The URL to add to the classpath
     */
    public void addUrl(URL url) {
        // This is a linear search. The first occurrence keeps its position, which matters because
        // a URLClassLoader searches its URLs in list order.
        if (!classPathElementList.contains(url)) {
            classPathElementList.add(url);
        }
        else if (debug) {
            err.println("Skipping redundant addition to classpath of " + url);
        }
    }

    /**
     * Adds a jar file to the classpath.
     * 
     * @param jarFile The jar file to add to the classpath.
     */
    public void addJarFile(File jarFile) {
        URL url;
        try {
            url = getFileUrl(jarFile);
        }
        catch (MalformedURLException impossible) {
            throw new AssertionError(impossible);
        }
        addUrl(url);
        if (debug) {
            err.println("Added file URL to classpath: " + url);
        }
    }

    /**
     * Adds a folder of jar files to the classpath.  Sub-directories are not scanned.
     * 
     * @param jarDirectory The directory containing the jar files to add to the classpath.
     */
    public void addJarDirectory(File jarDirectory) {
        File[] list = jarDirectory.listFiles(new FileFilter(){
            public boolean accept(File jar) {
                String jarName = jar.getName();
                return jar.isFile() &&
                    endsWithIgnoreCase(jarName, JAREXT);
            }
            // regionMatches with a negative offset returns false, so names shorter than ".jar" are
            // rejected instead of throwing.
            private boolean endsWithIgnoreCase(String text, String suffix) {
                return text.regionMatches(
                        true,
                        text.length() - suffix.length(),
                        suffix,
                        0,
                        suffix.length());
            }
        });
        sort(list);

        List<URL> elements = new ArrayList<URL>();
        if (list != null) {
            // Loop through each file and add to list
            checkForConflicts(Arrays.asList(list));
            try
            {
                for (File jar : list) {
                    URL url = getFileUrl(jar);
                    elements.add(url);
                }
            }
            catch (MalformedURLException impossible) {
                throw new AssertionError(impossible);
            }
        }

        // Now actually add to classpath
        for (URL url : elements) {
            addUrl(url);
        }

        // Print the result if debug is enabled
        if (debug) {
            for (URL url : elements) {
                err.println("Added jardir URL to classpath: " + url);
            }
        }
    }

    /**
     * Adds a classes directory to the classpath.
     * 
     * @param classesDirectory The classes directory to add to the classpath.
     */
    public void addClassesDirectory(File classesDirectory) {
        URL url;
        try {
            String path = classesDirectory.getAbsolutePath();
            if (!path.endsWith(File.separator)) {
                path = path + File.separator;
            }
            File directory = new File(path);
            url = getFileUrl(directory);
        }
        catch (MalformedURLException impossible) {
            throw new AssertionError(impossible); // Should never happen
        }
        addUrl(url);
        if (debug) {
            err.println("Added dir URL to classpath: " + url);
        }
    }

    /**
     * Adds a directory tree of jar files to the classpath.  Scans sub-directories in search of jar files.
     * 
     * @param setDirectory The set directory to add to the classpath.
     */
    public void addJarSet(File setDirectory) {
        // All URLs are collected before any is added, so a failure partway through adds nothing
        // from this set.
        List<URL> elements = new ArrayList<URL>();
        try {
            List<File> jarFiles = getAllJarsRecursively(setDirectory);
            checkForConflicts(jarFiles);
            for (File file : jarFiles) {
                URL url = getFileUrl(file);
                elements.add(url);
            }
        }
        catch (MalformedURLException impossible) {
            throw new AssertionError(impossible); // Should never happen
        }
        for (URL url : elements) {
            addUrl(url);
        }
        if (debug) {
            for (URL url : elements) {
                err.println("Added set URL to classpath: " + url);
            }
        }
    }

    /**
     * Adds a directory of native libraries to the native library search path.
     * 
     * @param nativeLibraryDirectory The directory of native libraries.
     */
    public void addNativeLibraryDirectory(File nativeLibraryDirectory) {
        String path = nativeLibraryDirectory.getAbsolutePath();
        if (!path.endsWith(File.separator)) {
            path = path + File.separator;
        }
        File directory = new File(path);
        // Unlike the classpath, native directories are not de-duplicated.
        nativePathElementList.add(directory);
        if (debug) {
            err.println("Added nativedir path to native search path: " + directory);
        }
    }

    private void readConfig(BufferedReader reader)
    throws IOException {
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            line = trimToNull(line);
            if (line != null) {
                // Splits into the directive and the rest of the line, so paths may contain spaces.
                // A line with a single token, or with an unrecognized directive, is ignored.
                String[] parts = line.split("\\s+", 2);
                // line is ignored if the command isn't recognized
                if (parts.length == 2) {
                    String type = parts[0];
                    String path = parts[1];

                    // The suffix is stripped before __DETECT__ is checked, so "nativedir
                    // lib/__DETECT__ !fail-on-conflict" still detects.
                    failConflict = path.endsWith(FAIL_ON_CONFLICT);
                    if (failConflict) {
                        path = path.substring(0,
                                path.length() -
                                FAIL_ON_CONFLICT.length());
                        path = path.trim();
                    }

                    if (type.equals(FILE)) {
                        File file = makeFile(path);
                        addJarFile(file);
                    }
                    else if (type.equals(DIR)) {
                        File file = makeFile(path);
                        addClassesDirectory(file);
                    }
                    else if (type.equals(JARDIR)) {
                        File dir = makeFile(path);
                        addJarDirectory(dir);
                    }
                    else if (type.equals(SET)) {
                        File dir = makeFile(path);
                        addJarSet(dir);
                    }
                    else if (type.equals(NATIVEDIR)) {
                        File dir;
                        // For example, "nativedir native/__DETECT__" on 64-bit Linux resolves to
                        // native/linux/x64.
                        if (path.endsWith(__DETECT__)) {
                            path = path.substring(0, path.length() - __DETECT__.length());
                            dir = join(makeFile(path), getOs(), getArch());
                        } else
                            dir = makeFile(path);
                        addNativeLibraryDirectory(dir);
                    }
                }
            }
        }
    }

    private URL getFileUrl(File file)
    throws MalformedURLException {
        // Ensure file names only contain safe characters.
        if (!FILE_NAME_PATTERN.matcher(file.getName()).matches()) {
            throw new MalformedURLException("File names for classpath may only contain A-Z a-z 0-9 . _ and - characters.  Invalid url: "
                + file.getAbsolutePath());
        }
        // Use toUri because toUrl allows spaces and other invalid characters.
        return file.toURI().toURL();
    }

    private File makeFile(String path)
    throws IOException {
        path = path.trim();
        // Both slash styles are accepted so one config works on Windows and Unix. getCanonicalFile
        // resolves relative paths against the working directory, removes "." and "..", and may
        // throw IOException.
        path = path.replace('/', File.separatorChar);
        path = path.replace('\\', File.separatorChar);
        return new File(path).getCanonicalFile();
    }

    private File join(File base, String... names) {
        for (String name : names)
            base = new File(base, name);
        return base;
    }

    /**
     * Warn about conflicts... I.E., two different resources by the same name
     */
    private void checkForConflicts(List<File> jarFiles) {
        // Opening every jar is costly, so this runs only in debug mode or when the line asked for
        // fail-on-conflict. Only the jars of a single directive are compared with each other.
        if (debug || failConflict) {
            Map<String, File> resources = new HashMap<String, File>();
            boolean conflictDetected = false;
            for (File file : jarFiles) {
                try (JarFile jar = new JarFile(file)) {
                    for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                        JarEntry entry = entries.nextElement();
                        String resource = entry.getName();
                        // Directory entries and META-INF entries are skipped, since META-INF files
                        // such as manifests are expected to repeat across jars.
                        if (!entry.isDirectory() && !resource.startsWith("META-INF")) {
                            // put returns the jar that last claimed the name, and the newer jar
                            // replaces it. A third copy is therefore reported against the second.
                            File priorFile = resources.put(entry.getName(), file);
                            if (priorFile != null) {
                                err.println(String.format("Detected classpath conflict. Resource %s found in both %s and %s", resource, file, priorFile));
                                conflictDetected = true;
                            }
                        }
                    }
                }
                catch (IOException e) {
                    // An unreadable jar is reported and skipped here, but the caller still adds it
                    // to the classpath.
                    e.printStackTrace(this.err);
                }
            }
            // Every conflict in the list is printed before failing, so the output shows all of
            // them.
            if (failConflict && conflictDetected) {
                String msg = "A critical classpath conflict was detected.";
                throw new ClasspathConflict(msg);
            }
        }
    }
}
