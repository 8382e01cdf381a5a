/*
 * Shows the playable-ad dialog fragment inside its own activity. start launches the activity with
 * the given extras, and onCreate passes those extras to the fragment as its arguments and shows
 * it, tagged with the controller's simple class name.
 */
package games.my.mrgs.advertising.internal

import android.app.Activity
import android.app.DialogFragment
import android.content.Context
import android.content.Intent
import android.os.Bundle
import games.my.mrgs.advertising.internal.controllers.PlayableAdsController

class PlayableAdsActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If newFragmentInstance returns null, nothing is shown and the activity stays open with
        // no content.
        val playableAdsFragment: DialogFragment? = PlayableAdsFragment.newFragmentInstance()
        if (intent.extras != null) playableAdsFragment?.arguments = intent.extras
        playableAdsFragment?.show(fragmentManager, PlayableAdsController::class.java.simpleName)
    }

    companion object {
        @JvmStatic
        fun start(context: Context, extras: Bundle) = context.startActivity(
                Intent(context, PlayableAdsActivity::class.java).apply {
                    // Android requires this flag when the given context is not an Activity, such
                    // as an application context.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    putExtras(extras)
                }
        )
    }

}
