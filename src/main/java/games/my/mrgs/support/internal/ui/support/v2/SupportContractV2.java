/*
 * Defines how the widget presenter and view talk: the presenter logs in and detaches; the view
 * shows the login url or an error, and closes.
 */
package games.my.mrgs.support.internal.ui.support.v2;

import android.os.ResultReceiver;

import androidx.annotation.NonNull;

import games.my.mrgs.support.MRGSMyGamesSupportWidgetConfig;

public interface SupportContractV2 {

    interface Presenter {
        void auth();

        @NonNull
        MRGSMyGamesSupportWidgetConfig getWidgetConfig();

        void detach();
    }

    interface View {
        void setPresenter(@NonNull Presenter presenter);

        void setResultReceiver(@NonNull ResultReceiver callback);

        void onLogin(@NonNull String url);

        void onError(@NonNull String error);

        void finish();
    }
}
