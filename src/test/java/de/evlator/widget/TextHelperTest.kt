/*
 * Checks that this package's TextView takes its text from a translation key only once it is
 * attached, falling back first to a string resource and then to the key itself.
 */
package de.evlator.widget

import android.app.Activity
import android.app.Application
import de.evlator.widgets.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TextHelperTest {

    @Test
    fun translationKeyShowsItsTextOnceAttached() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.pitTranslationKey, "app_title")
            .addAttribute(R.attr.pitTranslationRes, "@string/app_name")
            .build()
        // TextView here is the class of this package, not android.widget.TextView; right after
        // construction, before attaching, its text is still empty.
        val view = TextView(activity, attrs)
        assertEquals("", view.text.toString())

        activity.setContentView(view)
        // no translation for the key: its fallback resource
        assertEquals(activity.getString(de.lorvanix.hoerzu.R.string.app_name), view.text.toString())

        // a key without a fallback shows the key itself
        view.setTranslation("Sendung", 0)
        assertEquals("Sendung", view.text.toString())
    }
}
