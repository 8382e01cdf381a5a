/*
 * Builds the agreement window in code on top of the game's activity. It parses the asset, then
 * lays out a title, a scrollable HTML body, an optional advertising checkbox and an accept button
 * on a full-screen, non-cancellable Dialog. The accept button is the only way out: it dismisses
 * the window and reports the checkbox state to the Callback. Links in the HTML are rewritten so
 * that a tap opens either the in-app web view or an ACTION_VIEW intent, as the options decide.
 */
package games.my.mrgs.gdpr.internal.ui

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.util.Xml
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import games.my.mrgs.gdpr.internal.Localization
import games.my.mrgs.gdpr.internal.ShowOptions
import games.my.mrgs.gdpr.internal.ui.web.MRGSWebViewActivity
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

/**
 * The agreement window over the game's activity. The asset is
 * `<agreement advertising="true|false"><text>HTML</text></agreement>`; its links open in
 * MRGSWebViewActivity when the options allow it, else in the browser. Accept closes the window.
 */
object MRGSGDPRDialog {

    fun interface Callback {
        fun onAccepted(withAdvertising: Boolean)
    }

    /**
     * Throws when the asset cannot be read or parsed.
     */
    @JvmStatic
    fun show(activity: Activity, options: ShowOptions, callback: Callback) {
        var askAdvertising = false
        var text = ""
        // use closes the asset stream even when parsing throws, and the exception still reaches
        // the caller of show.
        activity.assets.open(options.fileName).use { stream ->
            val parser = Xml.newPullParser()
            parser.setInput(stream, "UTF-8")
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // Only start tags matter. A later "text" tag overwrites an earlier one, and an
                // asset without one leaves the body empty.
                if (parser.eventType != XmlPullParser.START_TAG) continue
                // Only the exact attribute value "true" turns on the checkbox; any other value, or
                // a missing attribute, leaves it off.
                when (parser.name) {
                    "agreement" -> askAdvertising = parser.getAttributeValue(null, "advertising") == "true"
                    "text" -> text = parser.nextText()
                }
            }
        }
        // Without a localization, every text uses Localization's English defaults.
        val localization = options.localization ?: Localization(JSONObject())
        val dialog = Dialog(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar)
        // Back presses and outside touches cannot dismiss the window, so accept is the only exit.
        dialog.setCancelable(false)
        // Converts 16 dp to pixels; a density of 2.0 gives 32 px on every side.
        val padding = (16 * activity.resources.displayMetrics.density).toInt()
        val layout = LinearLayout(activity)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(padding, padding, padding, padding)
        layout.setBackgroundColor(options.backgroundColor)

        val title = TextView(activity)
        title.text = localization.title
        title.textSize = 20f
        layout.addView(title)

        val body = TextView(activity)
        body.text = withLinks(Html.fromHtml(text), options.isExternalLinksInWebViewAllowed)
        body.movementMethod = LinkMovementMethod.getInstance()
        val scroll = ScrollView(activity)
        scroll.addView(body)
        // A height of 0 with weight 1 gives the scroll view whatever space the title, checkbox and
        // button leave.
        layout.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        val advertising = if (askAdvertising) CheckBox(activity) else null
        advertising?.let {
            it.text = localization.advertising
            layout.addView(it)
        }
        val accept = Button(activity)
        accept.text = localization.accept
        accept.setOnClickListener {
            // The window is dismissed before the callback runs, so anything the callback opens
            // appears over the activity rather than over this window.
            dialog.dismiss()
            // With no checkbox the reported value is always false.
            callback.onAccepted(advertising?.isChecked == true)
        }
        layout.addView(accept)
        dialog.setContentView(layout)
        dialog.show()
    }

    private fun withLinks(html: Spanned, inWebView: Boolean): Spanned {
        val text = SpannableString(html)
        // Only URLSpan links are replaced, and each new span keeps the old span's start and end.
        for (span in text.getSpans(0, text.length, URLSpan::class.java)) {
            val start = text.getSpanStart(span)
            val end = text.getSpanEnd(span)
            // The old span is removed first, so a tap triggers only LinkSpan and not the default
            // URL handling as well.
            text.removeSpan(span)
            text.setSpan(LinkSpan(span.url, inWebView), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return text
    }

    private class LinkSpan(private val url: String, private val inWebView: Boolean) : ClickableSpan() {
        override fun onClick(widget: View) {
            if (inWebView) {
                MRGSWebViewActivity.start(widget.context, null, url)
            } else {
                widget.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        }
    }
}
