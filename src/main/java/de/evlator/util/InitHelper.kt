package de.evlator.util

import android.content.Context
import de.evlator.widget.util.PicassoSetup

object InitHelper {

    /**
     * Place here init stuff like other Libs.
     */
    fun doStuff(context: Context) {
        // Called for its side effects on construction; the instance itself is not kept.
        PicassoSetup(context)
    }

}
