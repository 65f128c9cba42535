package ru.nortevel.cbline;

/**
 * Константы сборки:
 *   - VERSION_CODE / VERSION_NAME — версия приложения
 *   - DEBUG — флаг debug/release (DEBUG=false в release!)
 *   - APPLICATION_ID — package name
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.nortevel.cbline";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "2.3.7";
    public static final int VERSION_CODE = 237;
}
