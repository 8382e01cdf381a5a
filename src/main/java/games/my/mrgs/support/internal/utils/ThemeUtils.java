/*
 * Works out the widget theme from the system's night mode.
 */
package games.my.mrgs.support.internal.utils;

import android.content.Context;
import android.content.res.Configuration;

import androidx.annotation.NonNull;

import games.my.mrgs.support.MRGSMyGamesSupport;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    @NonNull
    public static MRGSMyGamesSupport.WidgetTheme getCurrentOsTheme(@NonNull Context context) {
        // Masking keeps only the night bits of uiMode. Only UI_MODE_NIGHT_YES gives DARK; NIGHT_NO
        // and UNDEFINED both give LIGHT, so this never returns SYSTEM.
        int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES ? MRGSMyGamesSupport.WidgetTheme.DARK : MRGSMyGamesSupport.WidgetTheme.LIGHT;
    }
}
