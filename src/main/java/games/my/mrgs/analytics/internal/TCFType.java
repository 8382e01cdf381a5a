/*
 * Marks which write path stored the consent. Storage saves it by constant name, so renaming a
 * constant makes old stored values read back as null.
 */
package games.my.mrgs.analytics.internal;

/**
 * How the consent reached AppsFlyer: written by a consent platform as a TCF string (AUTOMATIC) or
 * given by the app as an AppsFlyerConsent (MANUAL).
 */
enum TCFType {
    AUTOMATIC,
    MANUAL
}
