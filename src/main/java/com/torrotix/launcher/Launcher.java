package com.torrotix.launcher;

import java.io.PrintStream;

/**
 * The launcher's settings that ClassPathConfig reads: whether to print debug lines, and where
 * warnings and debug lines go.
 */
public class Launcher {

    /**
     * True when the system property launcher.debug is "true".
     */
    public static boolean debug() {
        // Boolean.getBoolean ignores case and is false when the property is unset.
        return Boolean.getBoolean("launcher.debug");
    }

    public static PrintStream err() {
        // Read on each call, so a later System.setErr is followed.
        return System.err;
    }
}
