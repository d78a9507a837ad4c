package com.torrotix.air.agent.upgrade;

import java.util.Locale;

/**
 * Tells the operating system from the os.name system property, with the same tests as
 * Stage1.getOs.
 */
public class OSHelper {
    private final String name = System.getProperty("os.name").toLowerCase(Locale.US);

    public boolean isLinux() {
        return name.indexOf("linux") > -1;
    }

    public boolean isMac() {
        return name.indexOf("mac") > -1;
    }
}
