/*
 * Limits how many hint dialogs are shown, using a count cached in static mHintCounter and stored
 * in the "hint_counter" preference. getHintsLeft returns MAX_HINTS minus the count, loading it
 * from preferences the first time while the cache is still negative. promptHintDialog and
 * promptRandomHint show something only while hints are left, and each prompt raises and stores the
 * count. Setting the count to MAX_HINTS stops all further hints. promptInitialHints shows a
 * combined welcome text of nine hints without checking or changing the count.
 */
package com.dalrevio.moneydroid.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;

import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.util.PrefUtil;
import com.dalrevio.moneydroid.util.T;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class Hints {

    // limit of max hints shown
    public static final int MAX_HINTS = 24;
    /**
     * -1 means the stored count has not been loaded yet. getHintsLeft replaces it on first use.
     */
    private static int mHintCounter = -1;

    public static void promptInitialHints(Context c) {
        Map<Integer, Integer> buttons = new HashMap<Integer, Integer>();
        buttons.put(DialogInterface.BUTTON_POSITIVE, R.string.global_ok);

        // The nine hint strings are shown in this order beneath the welcome headline.
        int hints[] = {R.string.help_longpress_actionicon, R.string
                .help_balance_type_initial, R.string.help_add, R.string.help_edit_item, R.string
                .help_copy, R.string.help_wiping_month, R.string.help_search, R.string
                .help_releaseNotes, R.string.help_contact};
        OnClickListener listener = new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        PrefUtil.setIntPref("hint_counter", MAX_HINTS);
                        break;
                    default:
                        break;
                }
            }
        };
        // compose message out of single hints plus headline
        StringBuilder sb = new StringBuilder();
        // HTML headline followed by each hint. The <br><br> tags give the spacing, since
        // Html.fromHtml treats the newlines as whitespace.
        sb.append("<h2>" + c.getString(R.string.help_welcome) + "</h2>");
        for (int i : hints) {
            sb.append("\n\n<br><br>");
            sb.append(c.getString(i));
        }

        // Not gated by showMoreHintsAllowed, so the welcome shows even when the hint budget is
        // used up.
        Dialogs.promptDialog(c, c.getString(R.string.dialog_hint_title), sb.toString(), true,
                listener, buttons);
    }

    /**
     * Prompt a hint dialog for one randomly chosen hint of the given ones.
     */
    public static void promptRandomHint(Context c, int... hints) {
        // Checks the budget first. This also loads the stored count into mHintCounter.
        if (!showMoreHintsAllowed() || hints == null || hints.length == 0) {
            return;
        }

        Random r = new Random();
        // nextInt returns an index from 0 to hints.length - 1, each equally likely.
        int key = r.nextInt(hints.length);
        promptHintDialog(c, hints[key], null);
    }

    /**
     * Prompt a given hint text in a dialog.
     */
    public static void promptHintDialog(Context c, int hintResId, OnClickListener listener) {
        if (!showMoreHintsAllowed()) {
            return;
        }

        Map<Integer, Integer> buttons = new HashMap<Integer, Integer>();
        buttons.put(DialogInterface.BUTTON_POSITIVE, R.string.global_ok);
        buttons.put(DialogInterface.BUTTON_NEUTRAL, R.string.dialog_do_not_show_again);

        OnClickListener hintListener;
        if (listener == null) {
            hintListener = new OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                            Hints.setMaxHints();
                            break;
                        default:
                            break;
                    }
                }
            };
        } else {
            hintListener = listener;
        }

        // getHintsLeft is evaluated before increaseHintCounter. With a count of 10, the text says
        // 14 are left while the stored count becomes 11.
        Dialogs.promptDialog(c, c.getString(R.string.dialog_hint_title), " <h3><i>" + c
                .getString(hintResId) + "</i></h3>\n\n\n<br><br><br>" + c.getString(R.string
                .help_hints_will_end, getHintsLeft()), true, hintListener, buttons);
        // The count is raised even when promptDialog returns without showing, for example with a
        // non-activity context.
        increaseHintCounter();
    }

    public static void increaseHintCounter() {
        // Pre-increment, so an unloaded -1 becomes 0. Callers load the stored count first, as
        // promptHintDialog does through showMoreHintsAllowed.
        PrefUtil.setIntPref("hint_counter", ++mHintCounter);
    }

    public static void resetHintCounter() {
        // Going through -1 and then increaseHintCounter stores 0, making all MAX_HINTS hints
        // available again.
        mHintCounter = -1;
        increaseHintCounter();
    }

    public static void showHintsLeft(Context c) {
        if (!showMoreHintsAllowed()) return;
        // Reads mHintCounter directly, which is safe because showMoreHintsAllowed on the line
        // above has loaded it.
        T.Toast(c, c.getString(R.string.help_hints_will_end, MAX_HINTS - mHintCounter), false);
    }

    /**
     * Checks if any hints are left to be shown.
     */
    public static boolean showMoreHintsAllowed() {
        return Hints.getHintsLeft() > 0;
    }
    
    /**
     * Sets {@link Hints#mHintCounter} to {@link Hints#MAX_HINTS}
     */
    public static void setMaxHints() {
        // Updates both the cache and the preference, so getHintsLeft returns 0 at once and in
        // later sessions.
        mHintCounter = Hints.MAX_HINTS;
        PrefUtil.setIntPref("hint_counter", Hints.MAX_HINTS);
    }
    
    /**
     * Checks how many hints are left.
     */
    public static int getHintsLeft() {
        // A missing preference counts as 0 hints shown, so all MAX_HINTS are left.
        if (Hints.mHintCounter < 0) {
            Hints.mHintCounter = PrefUtil.getIntPref("hint_counter", 0);
        }
        // A count of 24 gives 0 and stops hints. Any count above MAX_HINTS gives a negative
        // result, which also counts as none left.
        return MAX_HINTS - mHintCounter;
    }
}
