/*
 * Drives MainActivity through its views under Robolectric. Each test writes the saved notes
 * ("fvalue") and single-note flag ("nom") through launch, builds the activity, then clicks buttons
 * or sets text. It then checks the bubbles in blist, the editor, the counter and what PrefsStore
 * holds afterwards. Sent notes are the only bubbles with click listeners, and sent() relies on
 * that to leave out the greeting, promo and received bubbles.
 */
package io.github.melmerex.kagaz

import android.content.ClipboardManager
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPopupMenu
import storage.PrefsStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The promo bubble is recognised by this prefix.
     */
    private val promo = "Just a quick word."

    /** Stores the notes and mode, then opens the screen as the app's host does. */
    private fun launch(notes: String = "", singleNote: Boolean = false): MainActivity {
        // Both keys are written before buildActivity, so onCreate reads them. Every launch
        // overwrites both keys, so no test depends on what an earlier test left.
        PrefsStore.init(RuntimeEnvironment.getApplication(), "check").putString("fvalue", notes)
        PrefsStore.putBoolean("nom", singleNote)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * requireViewById throws when the id is absent, so a missing view fails the test instead of
     * yielding null.
     */
    private fun <T : View> MainActivity.view(id: Int): T = requireViewById(id)
    private fun MainActivity.click(id: Int) = view<View>(id).performClick()
    /**
     * Assumes every child of blist is a Button; any other child type fails the cast.
     */
    private fun MainActivity.bubbles(): List<Button> = view<LinearLayout>(R.id.blist).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) as Button }
    }
    private fun MainActivity.sent() = bubbles().filter { it.hasOnClickListeners() }.map { it.text.toString() }
    private fun MainActivity.send(id: Int, input: String) {
        view<EditText>(R.id.message).setText(input)
        click(id)
    }
    private fun saved() = PrefsStore.getString("fvalue", "")
    /**
     * Single-note mode means the editor and counter are shown while the message bar and message
     * style are hidden.
     */
    private fun isSingleNote(activity: MainActivity) = activity.view<View>(R.id.text).visibility == View.VISIBLE &&
            activity.view<View>(R.id.cc).visibility == View.VISIBLE &&
            activity.view<View>(R.id.msetb).visibility == View.GONE &&
            activity.view<View>(R.id.messagestyle).visibility == View.GONE

    @Test
    fun launchShowsTheGreeting() {
        val day = SimpleDateFormat("EEEE, dd MMMM yyyy", Locale.getDefault()).format(Date())
        val bubbles = launch().bubbles()
        // With no saved notes, the greeting is the only bubble, and it has no click listener.
        assertEquals(listOf("Today is $day.\nWhat's on your mind?"), bubbles.map { it.text.toString() })
        assertFalse(bubbles[0].hasOnClickListeners())
    }

    @Test
    fun savedNotesComeBackAtLaunch() {
        // The blank line between "one" and "two" gives no bubble. The editor still shows the raw
        // text, and the counter reads 8 characters (o,n,e,\n,\n,t,w,o) and 2 words.
        val activity = launch("one\n\ntwo", singleNote = true)
        assertEquals(listOf("one", "two"), activity.sent())
        assertTrue(activity.bubbles().last().text.endsWith("What's on your mind?"))
        assertEquals("one\n\ntwo", activity.view<EditText>(R.id.text).text.toString())
        assertEquals(activity.getString(R.string.cc) + " 8 " + activity.getString(R.string.wc) + " 2",
            activity.view<TextView>(R.id.cc).text.toString())
        assertTrue(isSingleNote(activity))
    }

    @Test
    fun typingUpdatesTheCounterAndSaves() {
        val activity = launch()
        activity.view<EditText>(R.id.text).setText("  hello,  world. ")
        // 2 spaces + "hello," (6) + 2 spaces + "world." (6) + 1 space = 17 characters and 2 words.
        assertEquals(activity.getString(R.string.cc) + " 17  " + activity.getString(R.string.wc) + "  2",
            activity.view<TextView>(R.id.cc).text.toString())
        // Typing saves the editor text at once, with its outer spaces kept.
        assertEquals("  hello,  world. ", saved())
    }

    @Test
    fun sendAddsEachLineAsASentBubbleAndSaves() {
        val activity = launch()
        // Splits into "a", "", " b ", "". Empty lines are dropped and spaces inside kept lines
        // stay. The save appends each kept line plus "\n", giving "a\n b \n".
        activity.send(R.id.rb, "a\n\n b \n")
        assertEquals(listOf("a", " b "), activity.sent())
        assertEquals("", activity.view<EditText>(R.id.message).text.toString())
        assertEquals("a\n b \n", saved())
        // Index 0 is the greeting, so index 1 is the first sent bubble, which is aligned to the
        // end.
        assertEquals(Gravity.END, (activity.bubbles()[1].layoutParams as LinearLayout.LayoutParams).gravity)

        val count = activity.bubbles().size
        // Lines made only of spaces are dropped too, so nothing is added.
        activity.send(R.id.rb, " \n ")
        assertEquals(count, activity.bubbles().size)
    }

    @Test
    fun thePromoIsNeverSaved() {
        val activity = launch()
        var sends = 0
        // Because of the short-circuit, sends is only incremented when a send follows. Once the
        // promo appears, sends equals the number of notes sent.
        while (activity.bubbles().none { it.text.startsWith(promo) } && sends++ < 100) {
            activity.send(R.id.rb, "note")
        }
        assertTrue(activity.bubbles().any { it.text.startsWith(promo) })
        // Exactly one "note\n" per send shows that the promo text never reaches the saved value.
        assertEquals("note\n".repeat(sends), saved())
    }

    @Test
    fun receiveShowsTheInputAsAReceivedBubble() {
        val activity = launch()
        // "<br>" in received input becomes a line break in the bubble.
        activity.send(R.id.lb, "hi<br>there")
        val bubble = activity.bubbles().last()
        assertEquals("hi\nthere", bubble.text.toString())
        assertEquals(Gravity.START, (bubble.layoutParams as LinearLayout.LayoutParams).gravity)
        assertFalse(bubble.hasOnClickListeners())

        // Blank input adds nothing, leaving the greeting plus the one received bubble.
        activity.send(R.id.lb, "  ")
        assertEquals(2, activity.bubbles().size)
    }

    @Test
    fun styleToggleSwitchesBothWaysAndIsKept() {
        val activity = launch()
        assertFalse(isSingleNote(activity))
        activity.click(R.id.tbtoggle)
        assertTrue(isSingleNote(activity))

        // No launch here, so the mode comes only from what the toggle saved.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(isSingleNote(again))
        again.click(R.id.tbtoggle)
        assertEquals(View.VISIBLE, again.view<View>(R.id.messagestyle).visibility)
        assertEquals(View.VISIBLE, again.view<View>(R.id.msetb).visibility)
        assertEquals(View.GONE, again.view<View>(R.id.text).visibility)
        // A third activity reads the flag saved by the switch back.
        assertFalse(isSingleNote(Robolectric.buildActivity(MainActivity::class.java).setup().get()))
    }

    @Test
    fun stampsGoToTheInputOrTheEditorWithTheTimeOfTheClick() {
        val zone = TimeZone.getDefault()
        try {
            // The activity is created in UTC and the clicks happen in GMT+05:30. The expected
            // strings match only if stamps read the zone at click time.
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
            val activity = launch()
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"))
            val time = SimpleDateFormat("yyyy/MM/dd  hh:mm a", Locale.getDefault()).format(Date())
            val day = SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(Date())
            // Each stamp is appended to the message input on its own line: start and stop add a
            // label after "---", date gives the day only, and datentime gives the full time.
            for (id in listOf(R.id.start, R.id.stop, R.id.date, R.id.datentime)) activity.click(id)
            assertEquals("$time---Started working\n$time---Stopped working\n$day---\n$time---",
                activity.view<EditText>(R.id.message).text.toString())

            activity.click(R.id.tbtoggle)
            activity.click(R.id.date)
            // In single-note mode the stamp goes to the empty editor, led by a newline.
            assertEquals("\n$day---", activity.view<EditText>(R.id.text).text.toString())
        } finally {
            // Restores the default zone so later tests in the same JVM see the original.
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun topAndBottomScrollTheBubbles() {
        // Forty notes make the list taller than the scroll view, and launch leaves it scrolled
        // away from the top.
        val activity = launch((1..40).joinToString("\n") { "note $it" })
        val scroll = activity.view<ScrollView>(R.id.scroll)
        // Scrolls are posted, so the looper must run before scrollY changes.
        ShadowLooper.idleMainLooper()
        assertTrue(scroll.scrollY > 0)
        activity.click(R.id.top)
        ShadowLooper.idleMainLooper()
        assertEquals(0, scroll.scrollY)
        activity.click(R.id.bottom)
        ShadowLooper.idleMainLooper()
        assertTrue(scroll.scrollY > 0)
    }

    @Test
    fun bubbleMenuCopiesAndDeletes() {
        // Bubble 0 is "keep" and bubble 1 is "gone"; the greeting follows them.
        val activity = launch("keep\ngone")
        val bubbles = activity.bubbles()
        bubbles[0].performClick()
        val copy = ShadowPopupMenu.getLatestPopupMenu()
        // The popup's item listener is called directly through its shadow, standing in for a tap
        // on a shown menu.
        shadowOf(copy).onMenuItemClickListener.onMenuItemClick(copy.menu.findItem(R.id.copy))
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("keep", clipboard.primaryClip!!.getItemAt(0).text.toString())

        bubbles[1].performClick()
        val delete = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(delete).onMenuItemClickListener.onMenuItemClick(delete.menu.findItem(R.id.delete))
        assertEquals(listOf("keep"), activity.sent())
        // After the delete, the save holds only the remaining note.
        assertEquals("keep\n", saved())
    }

    @Test
    fun televisionGetsLargerText() {
        // The feature is set before launch so onCreate sees it. textSize reports pixels, and 25f
        // holds at Robolectric's default density.
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setSystemFeature("android.hardware.type.television", true)
        val activity = launch()
        assertEquals(25f, activity.view<EditText>(R.id.text).textSize)
        assertEquals(25f, activity.view<TextView>(R.id.cc).textSize)
    }
}
