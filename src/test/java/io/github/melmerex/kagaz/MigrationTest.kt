/*
 * Writes a note and the single-note flag straight into the "check" SharedPreferences, skipping
 * PrefsStore. It then launches MainActivity and checks that both carried over into the first
 * screen.
 */
package io.github.melmerex.kagaz

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Its own class, so its own JVM: PrefsStore migrates once, when its DataStore is first read. */
@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    @Test
    fun notesInTheOldPreferencesShowAtTheFirstLaunch() {
        // commit writes synchronously, so the values are stored before the activity reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("check", Context.MODE_PRIVATE).edit()
            .putString("fvalue", "old note").putBoolean("nom", true).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val blist = activity.requireViewById<LinearLayout>(R.id.blist)
        assertEquals("old note", (blist.getChildAt(0) as Button).text.toString())
        // Two children: the migrated note and the greeting after it.
        assertEquals(2, blist.childCount)
        // A hidden message bar shows that "nom" = true was carried over as single-note mode.
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.msetb).visibility)
    }
}
