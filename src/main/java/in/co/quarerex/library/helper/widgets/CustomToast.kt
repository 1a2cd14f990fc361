/*
 * Shows a toast-like banner inside the activity's own content view instead of through the system
 * toast. show switches to the UI thread and gives up if a view with the toast id is already
 * present. Otherwise it inflates the layout, docks it full-width at the bottom and fades it in.
 * After the given delay it fades the banner out and then detaches it.
 */
package `in`.co.quarerex.library.helper.widgets

import android.app.Activity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.TextView
import `in`.co.quarerex.library.R

class CustomToast {

    companion object {
        /**
         * These are milliseconds, passed straight to postDelayed as the time before the fade-out
         * starts; fade time is extra.
         */
        const val LENGTH_SHORT = 2000L
        const val LENGTH_LONG = 3500L

        fun show(activity: Activity, message: String, duration: Long) {
            activity.runOnUiThread {
                val rootView = activity.findViewById<ViewGroup>(android.R.id.content)

                // Ensure only one toast is visible at a time
                if (rootView.findViewById<View>(R.id.toast_layout) != null) {
                    // This leaves only the lambda, so the new message is dropped rather than
                    // queued.
                    return@runOnUiThread
                }

                val inflater = LayoutInflater.from(activity)
                // Passing false leaves the view unattached, so the FrameLayout params below take
                // effect when addView attaches it.
                val layout = inflater.inflate(R.layout.toast_layout, rootView, false)

                val textView: TextView = layout.findViewById(R.id.toast_message)
                textView.text = message

                val params = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
                params.gravity = Gravity.BOTTOM
                rootView.addView(layout, params)
                // Add fade-in animation
                val fadeInAnim = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in)
                layout.startAnimation(fadeInAnim)

                // Animate the layout to fade out after the specified duration
                layout.postDelayed({
                    val fadeOutAnim = AnimationUtils.loadAnimation(activity, android.R.anim.fade_out)
                    fadeOutAnim.setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation?) {}
                        override fun onAnimationEnd(animation: Animation?) {
                            // Detaching only after the fade-out ends keeps the duplicate check
                            // above blocking until the banner is fully gone.
                            rootView.removeView(layout)
                        }
                        override fun onAnimationRepeat(animation: Animation?) {}
                    })
                    layout.startAnimation(fadeOutAnim)
                }, duration)
            }
        }
    }
}
