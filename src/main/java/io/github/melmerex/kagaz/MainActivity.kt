/*
 * Runs a notes screen with two modes. One is a single editable note with a character and word
 * counter. The other is a message style, where each line becomes a chat-like bubble in a scrolling
 * list. Both modes share one saved string under the key "fvalue": the note watcher saves the whole
 * note, saveNotes saves one line per sent bubble, and loadNotes rebuilds both views from it. The
 * "nom" flag records whether single-note mode was last shown, and date or time stamps go into
 * whichever input is showing.
 */
package io.github.melmerex.kagaz

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import databinding.ActivityMainBinding

import storage.PrefsStore

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MainActivity : Activity() {

    /**
     * Assigned in onCreate before loadNotes runs or the watcher is attached, since both read it;
     * reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var prefs: PrefsStore

    /**
     * Keeps the counter label in step with the note and saves the whole note text after every
     * edit.
     */
    class WordCountWatcher(private val counter: TextView,
                           private val activity: MainActivity
    ) : TextWatcher {
        override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(editable: Editable?) {
            val s = editable.toString().trim()
            val regex = Regex("\\s+")
            val list = ArrayList<String>()
            // A leading or trailing comma or full stop is stripped from each piece, but only the
            // number of pieces is counted, so "Hello, world." gives 2 words and 13 characters.
            for (item in regex.split(s)) {
                list.add(item.replace(Regex("^[,\\.]|[,\\.]$"), ""))
            }
            // Splitting the empty string gives one empty piece, so empty text counts 0 words.
            val size = if (s.isEmpty()) 0 else list.size

            counter.setText(
                activity.resources.getString(R.string.cc) + ' ' + editable?.length + "  " + activity.resources.getString(
                    R.string.wc
                ) + "  " + size
            )

            // Saving on every change lets the note survive a restart; once this watcher is
            // attached, loadNotes' setText also lands here.
            activity.prefs.putString("fvalue", editable.toString())
        }
    }


    companion object {
        /**
         * Posts the typed text as one sent bubble per non-blank line, may add a promo reply, then
         * clears the box and saves the list.
         */
        private fun sendMessage(et: EditText, blist: LinearLayout, activity: MainActivity,
                                maxwidth: Int, scroll: ScrollView, view: View) {
            val text = et.text.toString()

            if (text.trim { it <= ' ' }.isNotEmpty()) {
                MainActivity.addMessageLines(blist, activity, maxwidth, scroll, et.text.toString())

                // (0..10).random() yields 0 through 10, and only 0, 3, 6 and 9 pass, so the promo
                // shows with a 4 in 11 chance; its link keeps it out of saveNotes.
                if ((0..10).random() % 3 == 0) {

                    MainActivity.addReceivedMessage(activity, maxwidth, blist, scroll, "Just a quick word.<br>Try out our web app, available @ https://webapp.example<br>You'll love it.")

                }
            }
            // The box is cleared even when only whitespace was typed, and the save that follows
            // stores the list as it now stands, new bubbles included.
            et.setText("")

            MainActivity.saveNotes(blist, activity)
        }

        /**
         * Appends a timestamped start marker to the input that is showing, on a new line when
         * newlinePrefix asks for one.
         */
        private fun logStart(dateTimeText: String, text: EditText, et: EditText, msetb: LinearLayout, view: View) {
            MainActivity.appendText(msetb, text, et, "${MainActivity.newlinePrefix(text, et)}$dateTimeText---Started working")
        }

        /**
         * Same as logStart but with the stop marker.
         */
        private fun logStop(dateTimeText: String, text: EditText, et: EditText, msetb: LinearLayout, view: View) {
            MainActivity.appendText(msetb, text, et, "${MainActivity.newlinePrefix(text, et)}$dateTimeText---Stopped working")
        }

        /**
         * Rebuilds the bubble list and the note field from the saved string, then always ends with
         * the dated greeting bubble.
         */
        private fun loadNotes(blist: LinearLayout, activity: MainActivity,
                              text: EditText, counter: TextView, maxwidth: Int,
                              scroll: ScrollView) {
            // Clearing first lets toggleStyle call this on every switch without duplicating
            // bubbles.
            blist.removeAllViews()
            val saved = activity.prefs.getString("fvalue", "")

            // With nothing saved, the note field keeps whatever it already holds and only the
            // greeting is added.
            if (saved != "") {
                // At startup the watcher is not yet attached, so this does not re-save; when
                // toggleStyle calls this, the watcher fires and rewrites the counter in its own
                // format.
                text.setText(saved)

                val s = saved.trim()
                val words = s.split(Regex("\\s+"))

                counter.setText(
                    activity.resources.getString(R.string.cc) + " " + saved.length + " " + activity.resources.getString(
                        R.string.wc
                    ) + " " + (if (s.isEmpty()) 0 else words.size)
                )

                // Each non-blank saved line becomes its own sent bubble, so "a\n\nb" yields two
                // bubbles.
                val lines: List<String> = saved.split(Regex("\\r\\n|\\n|\\r"))

                for (line in lines) {
                    if (line.trim { it <= ' ' }.isNotEmpty()) {
                        MainActivity.addMessageLines(blist, activity, maxwidth, scroll, line)
                    }
                }

                // Puts the cursor after the last character so typing continues at the end of the
                // note.
                text.setSelection(text.getText().length)
            }

            // The greeting contains "on your mind?", which saveNotes filters out, so it is never
            // written back.
            MainActivity.addReceivedMessage(activity, maxwidth, blist, scroll, "${MainActivity.todayHeader()}.\nWhat's on your mind?")
        }

        /**
         * Adds a left-aligned reply bubble with a capped width and scrolls to show it.
         */
        private fun addReceivedMessage(activity: MainActivity, maxwidth: Int,
                                       blist: LinearLayout, scroll: ScrollView, message: String) {
            // Inflated with no parent; if the layout's root is not a Button, nothing is added.
            val bubble: View = activity.layoutInflater.inflate(R.layout.messagebox_reciever, null)

            if (bubble is Button) {
                // "<br>" markers become line breaks, which lets the promo text carry several
                // lines.
                bubble.text = message.replace("<br>", "\n")
                val layoutParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)

                layoutParams.weight = 1.0f
                layoutParams.gravity = Gravity.START
                bubble.maxWidth = maxwidth
                bubble.layoutParams = layoutParams

                blist.addView(bubble)

                MainActivity.scrollToBottom(scroll)

            }
        }

        /**
         * Writes the text of every kept bubble, one per line, over the saved "fvalue" string; this
         * replaces whatever the note watcher saved.
         */
        private fun saveNotes(blist: LinearLayout, activity: MainActivity) {

            val childCount = blist.getChildCount()
            val sb: StringBuilder = StringBuilder()

            if (0 <= childCount) {
                var count = 0
                // count runs from 0 to childCount inclusive; the last getChildAt is past the end
                // and returns null, which the Button check skips.
                while (true) {
                    val child = blist.getChildAt(count)

                    if (child is Button) {
                        // Any bubble whose text contains the greeting's phrase or the promo's
                        // link is left out of the saved notes.
                        if (!child.getText().toString().contains("on your mind?") && !child.getText()
                                .toString().contains("https://webapp.example") ) {
                            sb.append(child.getText().toString())
                            // Ending each bubble with a newline lets loadNotes split it back into
                            // one bubble per line.
                            sb.append("\n")
                        }
                    }

                    if (count == childCount) {
                        break
                    }

                    ++count
                }
            }

            activity.prefs.putString("fvalue", sb.toString())
        }

        /**
         * Posting defers fullScroll until after the queued layout pass, so bubbles just added are
         * measured and the scroll reaches the new bottom.
         */
        private fun scrollToBottom(scroll:ScrollView) {
            scroll.post(
                { MainActivity.scrollDown(scroll) })
        }

        private fun scrollDown(scroll:ScrollView) {
            scroll.fullScroll(View.FOCUS_DOWN)
        }

        /**
         * Posted for the same reason as scrollToBottom.
         */
        private fun scrollToTop(scroll:ScrollView) {
            scroll.post(Runnable { MainActivity.scrollUp(scroll) })
        }

        private fun scrollUp(scroll:ScrollView) {
            scroll.fullScroll(View.FOCUS_UP)
        }


        /**
         * Splits on CRLF, LF or CR, trying CRLF first so it counts as one break: "a\r\n\r\nb\n"
         * gives "a", "", "b" after trailing empties drop, so two bubbles are added.
         */
        private fun addMessageLines(blist: LinearLayout, activity: MainActivity, maxwidth: Int, scroll: ScrollView, message: String) {
            val lines = message.split(Regex("\\r\\n|\\n|\\r")).dropLastWhile { it.isEmpty() }.toTypedArray()

            for (line : String in lines) {
                if (line.trim { it <= ' ' }.isNotEmpty()) {
                    MainActivity.addSentMessage(blist, activity, maxwidth, line)
                }
            }

            MainActivity.scrollToBottom(scroll)
        }

        /**
         * Public entry for the toggle button; it only forwards to toggleStyle.
         */
        fun toggleStyleClick(binding: ActivityMainBinding,
                             text: EditText, msetb: LinearLayout, activity: MainActivity, cc: TextView,
                             blist: LinearLayout, maxwidth: Int, scroll: ScrollView,
                             view: View) {
            MainActivity.toggleStyle(binding,text, msetb, activity, cc, blist, maxwidth, scroll, view)
        }

        /**
         * Returns "" only in message mode (note field gone) with a blank message box, so a stamp
         * starts the empty box directly; otherwise the stamp starts on a new line.
         */
        private fun newlinePrefix(text: EditText, et: EditText): String {
            if (text.getVisibility() == View.GONE && et.text.toString().trim { it <= ' ' }.isEmpty()) return ""
            else{
                return "\n"
            }
        }

        /**
         * Adds a right-aligned bubble without scrolling, since callers scroll once after adding
         * all lines; tapping it opens the copy or delete menu.
         */
        private fun addSentMessage(blist: LinearLayout, activity: MainActivity, maxwidth: Int, message:String) {
            val bubble: View = activity.layoutInflater.inflate(R.layout.messagebox_sender, null)
            if (bubble is Button) {
                bubble.text = message
                val layoutParams: LinearLayout.LayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)

                layoutParams.gravity = Gravity.END

                bubble.maxWidth = maxwidth
                bubble.layoutParams = layoutParams

                bubble.setOnClickListener { view -> showNoteMenu(activity, bubble, blist, view)
                }

                blist.addView(bubble)
            }
        }

        /**
         * The popup is anchored to the bubble; bubble and clicked are the same view because the
         * listener is set on the bubble itself.
         */
        private fun showNoteMenu(activity: MainActivity, bubble: View, blist: LinearLayout, clicked: View) {
            val popupMenu = PopupMenu(activity, bubble)
            popupMenu.getMenuInflater().inflate(R.menu.popup_menu, popupMenu.getMenu())

            // Set popup menu item click listener
            popupMenu.setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener {
                    item ->  MainActivity.onNoteMenuItem(
                activity,
                bubble,
                clicked,
                blist,
                item
            )
            })

            popupMenu.show()
        }

        /**
         * Copy puts the bubble's text on the clipboard; any other item removes the tapped bubble.
         * Both paths save the list, and returning true marks the click as handled.
         */
        private fun onNoteMenuItem(activity: MainActivity, bubble: View, clicked: View, blist: LinearLayout, menuItem: MenuItem):Boolean {
            if (menuItem.itemId == R.id.copy) {
                val systemService = activity.getSystemService(CLIPBOARD_SERVICE)
                if (systemService is ClipboardManager) {
                    // The cast holds because addSentMessage attaches this menu only to Button
                    // bubbles.
                    systemService.setPrimaryClip(ClipData.newPlainText("", (bubble as Button).getText()))
                    Toast.makeText(activity.getApplicationContext(), "Text copied to clipboard", Toast.LENGTH_SHORT).show()
                    MainActivity.saveNotes(blist, activity)
                }
            } else {
                val parent: ViewParent? = clicked.getParent()
                if (parent is ViewGroup) {
                    // Removing from the real parent and then saving drops the line from the stored
                    // notes as well.
                    parent.removeView(clicked)
                    MainActivity.saveNotes(blist, activity)
                    Toast.makeText(activity.getApplicationContext(), "Note Deleted.", Toast.LENGTH_SHORT).show()
                }
            }

            return true
        }


        /**
         * Message mode is detected by the message bar being visible, in which case the stamp goes
         * into the message box rather than the note.
         */
        private fun appendText(msetb: LinearLayout, text: EditText, et: EditText, prefix: String){
            if (msetb.getVisibility() == View.VISIBLE)
                et.append(prefix)
            else
                text.append(prefix)
        }

        /**
         * Full weekday, two-digit day, full month name and four-digit year, in the device's
         * default locale.
         */
        private fun todayHeader(): String =
            "Today is " + SimpleDateFormat("EEEE, dd MMMM yyyy", Locale.getDefault()).format(Date())

        /**
         * Inserts the date followed by "---" as the start of a new entry.
         */
        private fun insertDate(date: String, text: EditText, et: EditText, msetb: LinearLayout, view: View) {
            MainActivity.appendText(msetb, text, et, "${MainActivity.newlinePrefix(text, et)}$date---")
        }

        private fun insertDateTime(dateTimeText: String, text: EditText, et: EditText, msetb: LinearLayout, view: View) {
            MainActivity.appendText(msetb, text, et, "${MainActivity.newlinePrefix(text, et)}$dateTimeText---")
        }

        /**
         * Switches modes by swapping visibilities: when message mode shows messagestyle and msetb
         * and hides text, the swap hides both, shows text and cc, and a second call reverses it.
         * Each line reads a view before the next line overwrites it, so the order of the four
         * setVisibility calls matters.
         */
        private fun toggleStyle(binding: ActivityMainBinding, text: EditText, msetb: LinearLayout,
                                activity: MainActivity, cc: TextView, blist: LinearLayout, maxwidth: Int,
                                scroll: ScrollView, view: android.view.View) {
            // Reloading first turns a note edited in single mode into bubbles, one per non-blank
            // line.
            MainActivity.loadNotes(blist,activity, text, cc, maxwidth, scroll)
            //if singmessage then set to message mode otherwise message mode, set to single message mode
            val messagestyle = binding.messagestyle
            messagestyle.setVisibility(text.visibility)
            text.setVisibility(msetb.visibility)

            val styleName = if (messagestyle.visibility == View.VISIBLE) "Message Style" else "Single Note Style"
            Toast.makeText(activity, styleName, Toast.LENGTH_SHORT).show()

            // Stored as true in single-note mode; onCreate reads it to restore that mode.
            activity.prefs.putBoolean("nom", messagestyle.visibility != View.VISIBLE)

            msetb.setVisibility(messagestyle.visibility)
            cc.setVisibility(text.visibility)

           MainActivity.scrollToBottom(scroll)
        }

        private fun onBottomClick(scroll:ScrollView, view: View) {
            MainActivity.scrollToBottom(scroll)
        }

        private fun onTopClick(scroll:ScrollView, view: View) {
            MainActivity.scrollToTop(scroll)
        }

        /**
         * Shows the message box text as a left-aligned reply bubble; the box is not cleared and
         * the list is not saved.
         */
        private fun receiveMessage(et:EditText, activity:MainActivity, maxwidth:Int, blist:LinearLayout, scroll:ScrollView, view: View) {
            if (et.getText().toString().trim { it <= ' ' }.isNotEmpty() ) {

                MainActivity.addReceivedMessage(activity, maxwidth, blist, scroll, et.text.toString())
            }
        }
    }

    /**
     * Builds the views, wires every button to the companion helpers, restores the saved notes and
     * mode, and only then attaches the counter watcher.
     */
    override fun onCreate(bundle : Bundle?) {
        super.onCreate(bundle)
        val binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Must precede loadNotes below, which reads the saved notes through prefs.
        prefs = PrefsStore.init(application, "check")
        val cc = binding.cc
        val text = binding.text
        val msetb = binding.msetb
        val message = binding.message
        val lb = binding.lb
        val rb = binding.rb
        val tbtoggle = binding.tbtoggle
        val top = binding.top
        val bottom = binding.bottom


        val displayMetrics: DisplayMetrics = getResources().getDisplayMetrics()

        val blist = binding.blist

        val scroll = binding.scroll

        val start = binding.start
        val stop = binding.stop
        val date = binding.date
        val datentime = binding.datentime

        // Both labels are formatted at each click, so the buttons insert the time of that click.
        val dateTimeText = { SimpleDateFormat("yyyy/MM/dd  hh:mm a", Locale.getDefault()).format(Date()) }
        val dateText = { SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(Date()) }
        // bubbles take at most three quarters of the screen width
        val maxwidth = (displayMetrics.widthPixels.toDouble() * 0.75).toInt()

        start.setOnClickListener({ view -> logStart(dateTimeText(),text, message, msetb, view) }
        )

        stop.setOnClickListener({ view -> logStop(dateTimeText(),text, message, msetb, view) }
        )

        date.setOnClickListener({ view -> insertDate(dateText(),text, message, msetb, view) }
        )

        datentime.setOnClickListener({ view -> insertDateTime(dateTimeText(),text, message, msetb, view) }
            )


        // On devices reporting either TV feature, the note and counter use 25 sp text for reading
        // at a distance.
        if (packageManager.hasSystemFeature("amazon.hardware.fire_tv") || packageManager.hasSystemFeature(
                "android.hardware.type.television")
        ) {
            text.setTextSize(25.0f)
            cc.setTextSize(25.0f)
        }


        // Runs before the watcher is attached, so filling the note at startup does not trigger a
        // save.
        MainActivity.loadNotes(blist,this, text, cc, maxwidth, scroll)

        // Restores single-note mode by setting the same visibilities that toggleStyle produces
        // when leaving message mode.
        if (prefs.getBoolean("nom", false)) {
            binding.messagestyle.setVisibility(View.GONE)
            text.setVisibility(View.VISIBLE)

            Toast.makeText(this, if (binding.messagestyle.visibility == View.VISIBLE) "Message Style" else "Single Note Style", Toast.LENGTH_SHORT).show()

            msetb.setVisibility(View.GONE)
            cc.setVisibility(View.VISIBLE)
        }

        // Scrolls so the last lines show: 40 lines of 50 px in an 800 px tall field give a scroll
        // of 2000 − 800 = 1200 px.
        text.scrollTo(0, text.lineCount * text.lineHeight - (text.bottom - text.top))

        text.addTextChangedListener(WordCountWatcher(cc, this))

        tbtoggle.setOnClickListener { view ->
            toggleStyleClick(
                binding,
                text,
                msetb,
                this,
                cc,
                blist,
                maxwidth,
                scroll,
                view
            )
        }


        bottom.setOnClickListener({ view -> onBottomClick(scroll, view) }

        )

        top.setOnClickListener({ view -> onTopClick(scroll, view) }

        )

        // The left button posts the box text as a reply, while the right button sends it as the
        // user's own note.
        lb.setOnClickListener(
                { view -> receiveMessage(message, this, maxwidth ,blist, scroll,view ) }
            )

        rb.setOnClickListener(
                { view -> sendMessage(message, blist, this, maxwidth, scroll, view) }
            )
    }
}
