/*
 * Checks the runtime's major version before starting the upgrade. Below 11 it prints a message and
 * exits with status 0; otherwise it passes the arguments unchanged to Stage1Upgrade.main.
 */
package com.torrotix.agent.upgrade;

public class Stage1JavaVersionCheckStub {

    private static final int MIN_VERSION = 11;

    public static void main(String[] args) {
        int feature = parseJavaFeatureVersion(System.getProperty("java.version"));

        if (feature < MIN_VERSION) {
            System.err.println(
                "Java "+MIN_VERSION+" or greater required.");
            System.exit(0);
        }

        doUpgrade(args);
    }

    private static void doUpgrade(String[] args) {
        Stage1Upgrade.main(args);
    }

    /**
     * Takes the digits before the first dot: "11.0.2" gives 11, "17" gives 17, and "1.8.0_292"
     * gives 1, so Java 8 is rejected. Null, empty, a leading dot or non-numeric text such as
     * "17-ea" gives -1.
     */
    private static int parseJavaFeatureVersion(String v) {
        if (v==null) { return -1; }
        int i = v.indexOf('.');
        // Begins with '.'
        if (i==0) { return -1; }

        String feature = v;
        // Keep only the part before the first '.'
        if (i>0) { feature = v.substring(0,i); }

        feature = feature.trim();
        if (feature.length()==0) { return -1; }

        try {
            return Integer.parseInt(feature);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
    
}
