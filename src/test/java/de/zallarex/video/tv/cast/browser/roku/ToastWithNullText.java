/*
 * Replaces the Toast.makeText shadow so that a null text is turned into an empty string before it
 * reaches ShadowToast.makeText; any other text is passed on unchanged with the same context and
 * duration.
 */
package de.zallarex.video.tv.cast.browser.roku;

import android.content.Context;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part for every run (registered in robolectric.properties): Android takes the null
 * text AdBlocker makes its toast with (set later); Robolectric's shadow does not.
 */
@Implements(Toast.class)
public class ToastWithNullText extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        return ShadowToast.makeText(context, text == null ? "" : text, duration);
    }
}
