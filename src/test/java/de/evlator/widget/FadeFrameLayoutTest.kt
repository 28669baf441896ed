/*
 * Checks that hide() fades a FadeFrameLayout over the durationHide its attributes give, not over
 * the general duration.
 */
package de.evlator.widget

import android.app.Activity
import android.app.Application
import android.os.Looper
import de.evlator.widgets.R
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FadeFrameLayoutTest {

    @Test
    fun hideFadesOverTheDurationHideItsStyleableReads() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The view starts visible, so alpha starts at 1, and the two durations differ so the
        // result shows which one hide uses.
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(android.R.attr.visible, "true")
            .addAttribute(android.R.attr.duration, "100")
            .addAttribute(R.attr.durationHide, "400")
            .build()
        val view = FadeFrameLayout(activity, attrs)
        activity.setContentView(view)
        assertEquals(1F, view.alpha, 0F)

        view.hide()
        view.computeScroll()
        // The paused main looper moves the clock 200 ms, half of 400, where alpha should be 0.5; a
        // 100 ms fade would already have ended by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        view.computeScroll()

        assertEquals(0.5F, view.alpha, 0.01F)
    }
}
