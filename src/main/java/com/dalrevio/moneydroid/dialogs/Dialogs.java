/*
 * Static helpers that build and show Android AlertDialogs: yes/cancel confirmations, a scrollable
 * HTML message dialog with configurable buttons, and prompts for errors, restart, cycle removal,
 * license failure, feedback and the upgrade offer. The six-argument promptDialog does the guard
 * checks, layout and button wiring, and the resource-id, info, error, restart and feedback
 * variants resolve their strings and delegate to it. The only mutable static state is a cached
 * GetProDialog, which is reused while the caller's context stays the same. Button callbacks write
 * preferences, call the database helper, start activities or exit the process.
 */
package com.dalrevio.moneydroid.dialogs;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrevio.android.moneydroid.App;
import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.beans.Item;
import com.dalrevio.moneydroid.db.util.DbManager;
import com.dalrevio.moneydroid.util.Listeners.OnDialogFinishedListener;
import com.dalrevio.moneydroid.util.MDC;
import com.dalrevio.moneydroid.util.MDLog;
import com.dalrevio.moneydroid.util.PrefUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class Dialogs {
    private static final String tag = Dialogs.class.getSimpleName();
    /**
     * Cached upgrade dialog wrapper, replaced in showGetProDialog whenever it is null or was built
     * for a different context.
     */
    private static GetProDialog mGetProDialog = null;

    /**
     * Checks for null and for isShowing, so it can be called from teardown code without tracking
     * the dialog's state.
     */
    public static void dismiss(Dialog d) {
        if (d != null && d.isShowing()) {
            d.dismiss();
        }
    }

    /**
     * Both buttons report to the same listener, so the caller tells them apart by which
     * (BUTTON_POSITIVE for yes, BUTTON_NEUTRAL for cancel).
     */
    public static void promptConfirmDialog(Context c, OnClickListener listener) {
        new AlertDialog.Builder(c)
                .setTitle(R.string.global_are_you_sure)
                .setPositiveButton(R.string.global_yes, listener)
                .setNeutralButton(R.string.global_cancel, listener)
                .create()
                .show();
    }

    /**
     * Same as the default confirmation, but with the caller's title resource in place of the
     * generic question.
     */
    public static void promptConfirmDialog(Context c, int title, OnClickListener listener) {
        new AlertDialog.Builder(c)
                .setTitle(title)
                .setPositiveButton(R.string.global_yes, listener)
                .setNeutralButton(R.string.global_cancel, listener)
                .create()
                .show();
    }

    /**
     * Keeps the generic title and adds msg as the dialog body.
     */
    public static void promptConfirmDialog(Context c, String msg, OnClickListener listener) {
        new AlertDialog.Builder(c)
                .setTitle(R.string.global_are_you_sure)
                .setMessage(msg)
                .setPositiveButton(R.string.global_yes, listener)
                .setNeutralButton(R.string.global_cancel, listener)
                .create()
                .show();
    }

    /**
     * As promptDialog, but allows you to customize the buttons.
     *
     * @param buttonNameMap Maps the button values to button names.
     */
    public static void promptDialog(final Context context, CharSequence title, CharSequence text,
            boolean doNotPromptOnEmptyMessage, OnClickListener onClickListener,
            Map<Integer, Integer> buttonNameMap) {
        // Returns without showing anything when text is null, or when text is empty and
        // doNotPromptOnEmptyMessage is set, or when MDC.isActivityContext(context) is false. Empty
        // text with the flag off still shows an empty dialog.
        if (text == null || (text.length() == 0 && doNotPromptOnEmptyMessage) || !MDC
                .isActivityContext(context)) {
            return;
        }
        // The ScrollView keeps long messages, such as the combined welcome hints, scrollable
        // inside the dialog.
        ScrollView sv = new ScrollView(context);
        FrameLayout.LayoutParams sv_params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        sv.setPadding(15, 15, 15, 15);
        sv.setLayoutParams(sv_params);

        TextView text_tv = new TextView(context);
        // The text is flattened to a String and parsed as HTML, so markup such as <br> or <h2> is
        // rendered and plain newlines collapse like HTML whitespace.
        text_tv.setText(Html.fromHtml(text.toString()));

        Builder b = new AlertDialog.Builder(context);
        b.setIcon(android.R.drawable.ic_dialog_info);
        b.setTitle(title);
        sv.addView(text_tv);
        b.setView(sv);

        // A no-op listener stands in when none is given, so the buttons just close the dialog,
        // which AlertDialog does after any button click.
        if (onClickListener == null) {
            onClickListener = new OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            break;

                        default:
                            break;
                    }
                }
            };
        }
        // Only the BUTTON_POSITIVE, BUTTON_NEGATIVE and BUTTON_NEUTRAL keys are read, and their
        // values must be string resource ids. A null or empty map gives a single neutral OK button
        // instead.
        if (buttonNameMap != null && buttonNameMap.size() > 0) {
            if (buttonNameMap.containsKey(DialogInterface.BUTTON_POSITIVE)) {
                b.setPositiveButton(buttonNameMap.get(DialogInterface.BUTTON_POSITIVE),
                        onClickListener);
            }
            if (buttonNameMap.containsKey(DialogInterface.BUTTON_NEGATIVE)) {
                b.setNegativeButton(buttonNameMap.get(DialogInterface.BUTTON_NEGATIVE),
                        onClickListener);
            }
            if (buttonNameMap.containsKey(DialogInterface.BUTTON_NEUTRAL)) {
                b.setNeutralButton(buttonNameMap.get(DialogInterface.BUTTON_NEUTRAL),
                        onClickListener);
            }
        } else {
            b.setNeutralButton(R.string.global_ok, onClickListener);
        }
        b.create();
        b.show();
    }

    /**
     * Prompts with a dialog if text != null and if we are in an activity context.
     */
    public static void promptDialog(Context context, int title, CharSequence text,
            boolean doNotPromptOnEmptyMessage, OnClickListener onClickListener) {
        // The title resource is resolved here and no button map is passed, so the dialog gets the
        // single neutral OK button.
        promptDialog(context, context.getString(title), text, doNotPromptOnEmptyMessage,
                onClickListener, null);
    }

    /**
     * Prompts with a dialog if text != null and if we are in an activity context.
     */
    public static void promptDialog(Context context, int title, int text,
            boolean doNotPromptOnEmptyMessage, OnClickListener onClickListener) {
        promptDialog(context, context.getText(title), context.getText(text),
                doNotPromptOnEmptyMessage, onClickListener, null);
    }

    /**
     * Same as the resource-id overload above, but passes the caller's button map through.
     */
    public static void promptDialog(Context context, int title, int text,
            boolean doNotPromptOnEmptyMessage, OnClickListener onClickListener,
            Map<Integer, Integer> buttons) {
        promptDialog(context, context.getText(title), context.getText(text),
                doNotPromptOnEmptyMessage, onClickListener, buttons);
    }

    /**
     * Yes sends the log through MDC.sendLog, the neutral "do not show again" button stores true
     * under "fc_occured_suppress", and No only closes the dialog.
     */
    public static void promptErrorDialog(final Context c) {
        Map<Integer, Integer> buttons = new HashMap<Integer, Integer>();
        buttons.put(DialogInterface.BUTTON_POSITIVE, R.string.global_yes);
        buttons.put(DialogInterface.BUTTON_NEGATIVE, R.string.global_no);
        buttons.put(DialogInterface.BUTTON_NEUTRAL, R.string.dialog_do_not_show_again);

        final OnClickListener listener = new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEUTRAL:
                        PrefUtil.setBooleanPref("fc_occured_suppress", true);
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        MDC.sendLog(c);
                        break;
                }
            }
        };
        promptDialog(c, R.string.dialog_fc_title, R.string.dialog_fc_text, true, listener, buttons);
    }

    /**
     * Cancel has its own listener that just dismisses, so onConfirmListener only ever sees the
     * positive button.
     */
    public static void promptFastConfirmDialog(Context context,
                                               OnClickListener onConfirmListener) {
        new AlertDialog.Builder(context).setTitle(R.string.global_are_you_sure)
                .setPositiveButton(R.string.global_yes, onConfirmListener)
                .setNeutralButton(R.string.global_cancel, new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                    }
                }).create().show();
    }

    /**
     * The empty-message flag is false here, so empty text still shows a dialog with a single OK
     * button.
     */
    public static void promptInfoDialog(Context context, int text) {
        promptDialog(context, context.getString(R.string.global_information),
                context.getString(text), false, null, null);
    }

    /**
     * Prompt a dialog informing to restart the app. Exits the app when a button is clicked.
     */
    public static void promptRestartDialog(Context mContext) {
        // No button map is passed, so the dialog has one OK button, and clicking it ends the
        // process with System.exit(0).
        Dialogs.promptDialog(mContext, R.string.global_database_updated,
                mContext.getString(R.string.prefs_db_restore_restart), false,
                new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MDLog.i(tag, "Restarting...");
                        System.exit(0);
                    }
                });
    }

    /**
     * Offers three ways out. Yes removes all entries of the item's cycle. No opens a date picker
     * and removes the cycle's entries up to the picked day. Cancel only closes. The listener is
     * called with BUTTON_POSITIVE and "" after a successful removal, and is not called when a
     * removal fails.
     */
    public static void removeCycleUI(final Context context, final Item i,
            final OnDialogFinishedListener listener) {
        new AlertDialog.Builder(context).setIcon(R.drawable.ic_menu_refresh)
                .setMessage(R.string.main_remove_cycle_dialog_msg)
                .setTitle(R.string.main_remove_cycle_dialog_title)
                .setNegativeButton(R.string.global_no, new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The picker starts at the item's own date, read from i.getCalendar().
                        dialog.dismiss();
                        /* Show dialog for date selection */
                        final DatePickerDialog dpd = new DatePickerDialog(context,
                                new OnDateSetListener() {
                                    @Override
                                    public void onDateSet(DatePicker view, int year, int month,
                                            int day) {
                                        Calendar c = Calendar.getInstance();
                                        // Sets the time to 23:59:59 so the cutoff is the last
                                        // second of the picked day. The milliseconds keep the
                                        // value from the current time, since set() does not clear
                                        // them.
                                        c.set(year, month, day, 23, 59, 59);
                                        if (App.getDbHelper().removeCycleEntriesFromTable(
                                                i.getCycleId(), c.getTimeInMillis())) {
                                            Toast.makeText(context,
                                                    R.string.main_remove_cycle_dialog_toast_some_removed,
                                                    Toast.LENGTH_SHORT).show();
                                            // DatePickerDialog.BUTTON_POSITIVE is the
                                            // DialogInterface constant, so the listener gets the
                                            // same code on both removal paths.
                                            listener.OnDialogFinished(DatePickerDialog.BUTTON_POSITIVE, "");
                                        } else {
                                            Toast.makeText(context,
                                                    R.string.main_remove_cycle_dialog_toast_failure,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }, i.getCalendar().get(Calendar.YEAR), i.getCalendar()
                                .get(Calendar.MONTH), i.getCalendar().get(Calendar.DAY_OF_MONTH));

                        dpd.setTitle(R.string.main_remove_cycle_dialog_dpd_title);
                        dpd.show();
                    }
                }).setNeutralButton(R.string.global_cancel, new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                    }
                }).setPositiveButton(R.string.global_yes, new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        // A failed full removal shows no toast and does not call the listener.
                        if (App.getDbHelper().removeCycleEntriesFromTable(i.getCycleId())) {
                            Toast.makeText(context,
                                    R.string.main_remove_cycle_dialog_toast_all_removed,
                                    Toast.LENGTH_SHORT).show();
                            listener.OnDialogFinished(DialogInterface.BUTTON_POSITIVE, "");
                        }
                    }
                }).create().show();
    }

    /**
     * Show a dialog prompting the user to get Pro! The context of this dialog is the activity
     * context that the dialog is called in/from.
     */
    public static void showGetProDialog(final Context c) {
        // A new wrapper is made for a new or different context, so the dialog is always built
        // against the calling activity. GetProDialog creates a fresh AlertDialog on every show()
        // anyway.
        if (mGetProDialog == null || !c.equals(mGetProDialog.getContext())) {
            mGetProDialog = new GetProDialog(c);
        }
        mGetProDialog.show();
    }

    /**
     * Prompts a dialog with further information about the license check failure. This method
     * does not prevent the user from using the app.
     */
    public static void showLicenseCheckFailedDialog(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.unlicensed_dialog_title)
                .setMessage(R.string.unlicensed_dialog_body)
                .setPositiveButton(R.string.buy_button, new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Points to this running app's own package through getPackageName(), not
                        // to the pro package used by GetProDialog.
                        final Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context
                                .getPackageName()));
                        try {
                            context.startActivity(marketIntent);
                        } catch (final Exception ignore) {
                        }
                    }
                })
                .setNeutralButton(R.string.global_ok, new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .create()
                .show();
    }


    /**
     * Shows a dialog giving hints how the user could show his opinion about the app.
     * To be shown when opening the app after a certain amount of time.
     */
    public static void showFeedbackDialog(final Context c) {
        // Rate it, Mail and Later map to the positive, neutral and negative buttons. Each one sets
        // the next feedback time stored in "feedback_last_check".
        Map<Integer, Integer> buttons = new HashMap<Integer, Integer>();
        buttons.put(DialogInterface.BUTTON_POSITIVE, R.string.dialog_rateIt);
        buttons.put(DialogInterface.BUTTON_NEUTRAL, R.string.global_mail);
        buttons.put(DialogInterface.BUTTON_NEGATIVE, R.string.dialog_later);

        OnClickListener listener = new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                long now = Calendar.getInstance().getTimeInMillis();
                // The long literal comes last: 30*24*60*60 = 2,592,000 still fits in an int, and
                // only multiplying by 1000L gives 2,592,000,000 ms, which is above
                // Integer.MAX_VALUE.
                long later = now + 30 * 24 * 60 * 60 * 1000L; // in 30 days
                // Later (negative) keeps the 30-day default. Rate it pushes the time out by
                // 360*24*60*60*1000L = 31,104,000,000 ms and opens the market page. Mail uses
                // App.FEEDBACK_REDELAY. The preference is written after the switch for every
                // button.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        later = now + 360 * 24 * 60 * 60 * 1000L; // in 360 days
                        MDC.goToMarket(c);
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        later = now + App.FEEDBACK_REDELAY; // in 180 days
                        // Sends an e-mail with an empty file array, the feedback title string, an
                        // empty string and the app_mail_address string.
                        new DbManager(c).sendFilesViaEmail(new String[]{}, c.getString(R.string
                                .dialog_feedback_title), "", c.getString(R.string.app_mail_address));
                        break;
                }
                // set date in preferences
                PrefUtil.setLongPref("feedback_last_check", later);
            }
        };

        // The empty-message flag is true, so the dialog is skipped if the help_feedback text is
        // empty.
        promptDialog(c, R.string.dialog_feedback_title, R.string.help_feedback, true, listener,
                buttons);
    }
}
