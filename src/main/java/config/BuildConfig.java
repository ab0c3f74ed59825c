package config;

/**
 * The build constants the Android build tools would generate; this Maven build generates none.
 * The app is built as a release build (Application sets options.debug = false too).
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
