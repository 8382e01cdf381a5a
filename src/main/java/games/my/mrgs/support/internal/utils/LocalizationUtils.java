/*
 * Looks up the texts of the storage permission dialogs. All getters go through get, which uses the
 * language code from the widget config when one is set and the context's own locale otherwise.
 * Both dialogs' cancel buttons share one string resource.
 */
package games.my.mrgs.support.internal.utils;

import android.content.Context;
import android.content.res.Configuration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.support.R;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Locale;

/**
 * Texts of the storage permission dialogs in the widget config's language (the device's when none).
 */
public final class LocalizationUtils {
    private LocalizationUtils() {
    }

    public static String getWritePermissionRationaleTitle(@NonNull Context context, @Nullable String language) {
        return get(context, language, R.string.mrgs_support_permission_rationale_title);
    }

    public static String getWritePermissionRationaleMessage(@NonNull Context context, @Nullable String language) {
        return get(context, language, R.string.mrgs_support_permission_rationale_message);
    }

    public static String getWritePermissionRationaleOkButton(@NonNull Context context, @Nullable String language) {
        return get(context, language, R.string.mrgs_support_permission_rationale_ok);
    }

    public static String getWritePermissionRationaleCancelButton(@NonNull Context context, @Nullable String language) {
        return get(context, language, R.string.mrgs_support_permission_cancel);
    }

    public static String getWritePermissionSettingsTitle(@NonNull Context context, @Nullable String language) {
        return get(context, language, R.string.mrgs_support_permission_settings_title);
    }

    public static String getWritePermissionSettingsMessage(@NonNull Context context, @Nullable String language) {
        return get(context, language, R.string.mrgs_support_permission_settings_message);
    }

    public static String getWritePermissionSettingsSettingsButton(@NonNull Context context, @Nullable String language) {
        return get(context, language, R.string.mrgs_support_permission_settings_button);
    }

    public static String getWritePermissionSettingsCancelButton(@NonNull Context context, @Nullable String language) {
        return get(context, language, R.string.mrgs_support_permission_cancel);
    }

    private static String get(@NonNull Context context, @Nullable String language, int resId) {
        if (MRGSStringUtils.isEmpty(language)) {
            // A null or empty language uses the context's current configuration.
            return context.getString(resId);
        }
        // A copy is changed, so the app's own configuration keeps its locale.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(language));
        // A language with no translated resource falls back to the default strings through normal
        // resource lookup; "ru" gives the Russian text where one exists.
        return context.createConfigurationContext(configuration).getString(resId);
    }
}
