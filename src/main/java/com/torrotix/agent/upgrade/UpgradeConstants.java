/*
 * Names the property keys, file names and Ant target values used across the upgrade stages. For
 * example, "upgrade." is the prefix Stage2 strips to build -D arguments, and
 * "install-non-interactive" is the target Stage1Install writes.
 */
package com.torrotix.agent.upgrade;

public interface UpgradeConstants {
    public static final String ANT_HOME_PROPERTY = "ant.home";
    public static final String BUILD_FILE_PATH_PROPERTY = "build.file.path";
    public static final String INSTALL_ANT_TARGET = "install-non-interactive";
    public static final String INSTALL_DIR_PROPERTY = "install.agent.dir";
    public static final String INSTALL_PROPS_FILE_PATH_PROPERTY = "install.properties";
    public static final String TARGET_PROPERTY = "target";
    public static final String UPGRADE_PROPERTY_PREFIX = "upgrade.";
    public static final String UPGRADE_PROPS_FILE_PATH_PROPERTY = "agent.upgrade.properties";
    public static final String UPGRADE_ANT_TARGET = "auto-upgrade-agent";
    public static final String GROOVY_HOME_PROPERTY = "groovy.home";
}
