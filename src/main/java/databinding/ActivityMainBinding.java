/*
 * Builds one object that holds the views of the inflated main layout. The private constructor
 * looks each view up by id once and stores it in a final field, so callers reach the views without
 * repeated lookups. The only way to get an instance is inflate, and getRoot returns the
 * LinearLayout that every field was found under.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.github.melmerex.kagaz.R;

/** The view binding of res/layout/activity_main.xml, as the view-binding generator writes it. */
public final class ActivityMainBinding {
    private final LinearLayout rootView;
    public final TextView cc;
    public final EditText text;
    public final LinearLayout msetb;
    public final EditText message;
    public final Button lb, rb, tbtoggle, top, bottom, start, stop, date, datentime;
    public final LinearLayout blist;
    public final ScrollView scroll;
    public final View messagestyle;

    /**
     * Each lookup searches only below rootView, so an id must exist in activity_main for its field
     * to be non-null.
     */
    private ActivityMainBinding(LinearLayout rootView) {
        this.rootView = rootView;
        cc = rootView.findViewById(R.id.cc);
        text = rootView.findViewById(R.id.text);
        msetb = rootView.findViewById(R.id.msetb);
        message = rootView.findViewById(R.id.message);
        lb = rootView.findViewById(R.id.lb);
        rb = rootView.findViewById(R.id.rb);
        tbtoggle = rootView.findViewById(R.id.tbtoggle);
        top = rootView.findViewById(R.id.top);
        bottom = rootView.findViewById(R.id.bottom);
        start = rootView.findViewById(R.id.start);
        stop = rootView.findViewById(R.id.stop);
        date = rootView.findViewById(R.id.date);
        datentime = rootView.findViewById(R.id.datentime);
        blist = rootView.findViewById(R.id.blist);
        scroll = rootView.findViewById(R.id.scroll);
        messagestyle = rootView.findViewById(R.id.messagestyle);
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflating with a null parent means layout_* attributes on the layout's root element have
     * nothing to apply to. The cast throws ClassCastException unless that root is a LinearLayout.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return new ActivityMainBinding((LinearLayout) inflater.inflate(R.layout.activity_main, null, false));
    }
}
