/*
 * Holds compile-time build constants, a version name and a debug flag, with no instances.
 */
package com.lorrator.remastered;

final class BuildInfo {
    static final String VERSION_NAME = "1.0.7";
    static final boolean DEBUG = false;

    private BuildInfo() {
    }
}
