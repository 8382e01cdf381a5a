package games.my.mrgs.advertising.internal;

import android.app.DialogFragment;

/** Base of the three full-screen ad dialogs (static, playable, video). */
public abstract class AdsBaseFragment extends DialogFragment {
}
