package com.torrotix.launcher;

import java.io.File;
import java.net.URLClassLoader;

/**
 * Loads classes from a ClassPathConfig's URLs and native libraries from its native directories.
 */
public class LauncherClassLoader extends URLClassLoader {
    private final File[] nativePath;
    private final boolean childFirst;

    /**
     * When childFirst is true, a class is looked for in the configured URLs before the parent, so
     * that classes the parent also holds still resolve through this loader.
     */
    public LauncherClassLoader(ClassPathConfig config, ClassLoader parent, boolean childFirst) {
        super(config.getUrlArray(), parent);
        this.nativePath = config.getNativePathElementArray();
        this.childFirst = childFirst;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Parent-first keeps URLClassLoader's usual delegation.
        if (!childFirst) {
            return super.loadClass(name, resolve);
        }

        // The per-name lock keeps two threads from defining the same class twice, which would
        // throw LinkageError.
        synchronized (getClassLoadingLock(name)) {
            // A class this loader already defined is returned without being found again.
            Class<?> klass = findLoadedClass(name);

            if (klass == null) {
                try {
                    klass = findClass(name);
                }
                catch (ClassNotFoundException e) {
                    // Only what the configured URLs lack is asked of the parent.
                    return super.loadClass(name, resolve);
                }
            }

            if (resolve) {
                resolveClass(klass);
            }

            return klass;
        }
    }

    @Override
    protected String findLibrary(String name) {
        // mapLibraryName adds the platform's prefix and suffix, for example agent becomes
        // libagent.so on Linux.
        final String fileName = System.mapLibraryName(name);

        // The first native directory that holds the library wins, in configuration order.
        for (File directory : nativePath) {
            final File library = new File(directory, fileName);

            // isFile skips a missing entry or a directory of that name.
            if (library.isFile()) {
                return library.getAbsolutePath();
            }
        }

        // URLClassLoader's default gives null, and the JVM then searches java.library.path.
        return super.findLibrary(name);
    }
}
