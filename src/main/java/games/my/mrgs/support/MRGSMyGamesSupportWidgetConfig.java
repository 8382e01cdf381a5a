/*
 * Carries the widget settings from the caller to SupportActivity. It is parcelable because it
 * travels as an intent extra; the private Parcel constructor must read the fields in exactly the
 * order writeToParcel writes them: auth code, theme name, credential count, each credential's
 * network and token, page name, then localization.
 */
package games.my.mrgs.support;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * What the support widget shows: a ready auth code (else the SDK logs in with the user id and the
 * credentials), the theme, the start page and the language of the SDK's own dialogs.
 */
public final class MRGSMyGamesSupportWidgetConfig implements Parcelable {

    private String authCode;
    private MRGSMyGamesSupport.WidgetTheme theme = MRGSMyGamesSupport.WidgetTheme.SYSTEM;
    /**
     * Final and handed out by the getter as an Iterable, so callers can add credentials only
     * through addCredential; the list keeps its order and allows duplicates.
     */
    private final List<MRGSMyGamesSupport.Credential> credentials = new ArrayList<>();
    private Page page = Page.MAIN;
    private String localization;

    public MRGSMyGamesSupportWidgetConfig() {
    }

    private MRGSMyGamesSupportWidgetConfig(@NonNull Parcel in) {
        // writeString and readString carry null, so a missing auth code or localization comes back
        // as null.
        authCode = in.readString();
        // Enums are sent by name(). valueOf turns "DARK" back into DARK, and throws if the name is
        // unknown or null.
        theme = MRGSMyGamesSupport.WidgetTheme.valueOf(in.readString());
        // The count written before the pairs sets how many network/token pairs to read. A count of
        // 0 skips the loop and leaves the list empty.
        for (int i = in.readInt(); i > 0; i--) {
            credentials.add(new MRGSMyGamesSupport.Credential(in.readString(), in.readString()));
        }
        // Read after the credentials because writeToParcel writes the page after them.
        page = Page.valueOf(in.readString());
        localization = in.readString();
    }

    @Nullable
    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(@Nullable String authCode) {
        this.authCode = authCode;
    }

    @NonNull
    public MRGSMyGamesSupport.WidgetTheme getTheme() {
        return theme;
    }

    public void setTheme(@NonNull MRGSMyGamesSupport.WidgetTheme theme) {
        this.theme = theme;
    }

    @NonNull
    public Iterable<MRGSMyGamesSupport.Credential> getCredentials() {
        // The live list is returned, not a copy.
        return credentials;
    }

    public void addCredential(@NonNull MRGSMyGamesSupport.Credential credential) {
        credentials.add(credential);
    }

    @NonNull
    public Page getPage() {
        return page;
    }

    public void setPage(@NonNull Page page) {
        this.page = page;
    }

    /**
     * Language code ("en", "ru") of the SDK's dialogs; null follows the device.
     */
    @Nullable
    public String getLocalization() {
        return localization;
    }

    public void setLocalization(@Nullable String localization) {
        this.localization = localization;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(authCode);
        dest.writeString(theme.name());
        // Written before the pairs so the reading constructor knows how many to read back.
        dest.writeInt(credentials.size());
        for (MRGSMyGamesSupport.Credential credential : credentials) {
            dest.writeString(credential.network);
            dest.writeString(credential.token);
        }
        dest.writeString(page.name());
        dest.writeString(localization);
    }

    public static final Creator<MRGSMyGamesSupportWidgetConfig> CREATOR = new Creator<MRGSMyGamesSupportWidgetConfig>() {
        @Override
        public MRGSMyGamesSupportWidgetConfig createFromParcel(Parcel in) {
            return new MRGSMyGamesSupportWidgetConfig(in);
        }

        @Override
        public MRGSMyGamesSupportWidgetConfig[] newArray(int size) {
            return new MRGSMyGamesSupportWidgetConfig[size];
        }
    };

    public enum Page {
        /**
         * Each page's path becomes the url fragment after "/". MAIN gives "#/" and TICKETS gives
         * "#/tickets".
         */
        MAIN(""), TICKETS("tickets");

        private final String path;

        Page(@NonNull String path) {
            this.path = path;
        }

        @NonNull
        public String getPath() {
            return path;
        }
    }
}
