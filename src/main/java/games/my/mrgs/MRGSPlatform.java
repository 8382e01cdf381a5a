/*
 * The store or platform the app ships on, given to MRGServiceParams.init.
 */
package games.my.mrgs;

public enum MRGSPlatform {
    ANDROID,
    AMAZON,
    SAMSUNG,
    HUAWEI,
    FACEBOOK_CLOUD,
    ONESTORE
}
