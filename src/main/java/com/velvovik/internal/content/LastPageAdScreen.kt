/*
 * Builds a full-screen dialog that shows a last-page ad's headline and text, with an Open button
 * for the ad's destination URL and a Close button. Showing the dialog reports the impression to
 * the callback, Open reports a click before it tries the URL, and any dismissal, by Close or
 * otherwise, reports the close.
 */
package com.velvovik.internal.content

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import api.AdCallback
import api.LastPageAd

/**
 * The last-page ad on a plain full-screen window: headline, text and a button to its URL.
 */
internal class LastPageAdScreen(
    activity: Activity,
    ad: LastPageAd,
    impression: ImpressionInfo,
    callback: AdCallback
) : Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {

    init {
        // Converts 24 density-independent pixels to pixels, so on a density 2.0 screen the padding
        // is 48 px.
        val padding = (24 * activity.resources.displayMetrics.density).toInt()
        val layout = LinearLayout(activity)
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER
        layout.setPadding(padding, padding, padding, padding)

        val headline = TextView(activity)
        headline.text = ad.headline
        headline.textSize = 24f
        headline.gravity = Gravity.CENTER
        layout.addView(headline)

        val text = TextView(activity)
        text.text = ad.adText
        text.textSize = 16f
        text.gravity = Gravity.CENTER
        text.setPadding(0, padding, 0, padding)
        layout.addView(text)

        val open = Button(activity)
        open.text = "Open"
        open.setOnClickListener {
            // The click is reported before the intent starts, so it counts even when no app can
            // open the URL.
            callback.onClicked()
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ad.destinationUrl)))
            } catch (e: ActivityNotFoundException) {
                Log.println(Log.WARN, "LastPageAdScreen", "No activity to open ${ad.destinationUrl}")
            }
        }
        layout.addView(open)

        val close = Button(activity)
        close.text = "Close"
        close.setOnClickListener { dismiss() }
        layout.addView(close)

        setContentView(layout)
        setOnShowListener { callback.onShown(impression) }
        setOnDismissListener { callback.onClosed() }
    }
}
