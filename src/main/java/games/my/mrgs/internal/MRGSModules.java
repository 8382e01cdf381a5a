/*
 * Lists the optional modules, each with its log name and the fully qualified name of its
 * implementation class. MRGServiceImpl walks values() in declaration order, so reordering the
 * constants changes the order in which modules start.
 */
package games.my.mrgs.internal;

/**
 * Every optional module, in start order: its name and the class MRGServiceImpl creates.
 */
public enum MRGSModules {
    GDPR("MRGSGDPR", "games.my.mrgs.gdpr.internal.MRGSGDPRModule"),
    AUTHENTICATION("MRGSAuthentication", "games.my.mrgs.authentication.internal.MRGSAuthenticationModule"),
    AUTHENTICATION_GOOGLE_PLAY_GAMES("MRGSAuthenticationGooglePlay", "games.my.mrgs.authentication.google.play.internal.MRGSGooglePlayGameModule"),
    AUTHENTICATION_FACEBOOK("MRGSAuthenticationFacebook", "games.my.mrgs.authentication.facebook.MRGSFacebookModule"),
    BILLING("MRGSBilling", "games.my.mrgs.billing.MRGSBillingModule"),
    REC_SYS("MRGSRecSys", "games.my.mrgs.recsys.internal.MRGSRecommendationsModule"),
    TRACKER("MRGSTracker", "games.my.mrgs.tracker.MRGSTrackerModule"),
    NOTIFICATIONS("MRGSNotifications", "games.my.mrgs.notifications.internal.MRGSNotificationsModule"),
    ADVERTISING("MRGSAdvertising", "games.my.mrgs.advertising.internal.MRGSAdvertisingModule"),
    ANALYTICS("MRGSAnalytics", "games.my.mrgs.analytics.internal.MRGSAnalyticsModule"),
    DIDOMI("MRGSDidomi", "games.my.mrgs.didomi.internal.MRGSDidomiModule");

    public final String moduleName;
    /**
     * Package-private because only MRGServiceImpl.createModule loads it. A class that is missing
     * or has no no-argument constructor is logged, and that module is skipped.
     */
    final String className;

    MRGSModules(String moduleName, String className) {
        this.moduleName = moduleName;
        this.className = className;
    }
}
