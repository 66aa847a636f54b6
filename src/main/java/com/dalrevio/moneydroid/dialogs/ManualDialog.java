/*
 * Shows the HTML manual bundled in the app's assets inside a WebView dialog. It loads
 * manual_de.html when the default locale's language is "de" and manual.html otherwise. OK closes
 * the dialog, Get Pro opens the market page for the app_package_pro package, and Release notes
 * reopens the manual and then shows AboutDialog's release notes.
 */
package com.dalrevio.moneydroid.dialogs;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.webkit.WebView;

import com.dalrevio.android.moneydroid.R;

import java.util.Locale;

/**
 * Opens a dialog showing the manual as html. Requires a context that allows the dialog to be build
 * with.
 */
public class ManualDialog {
    /**
     * Package-private field, used both to build the dialog and inside the button listener.
     */
    Context context;

    public ManualDialog(Context c) {
        this.context = c;
    }

    public void show() {
        // Suffix stays empty for every language except German, which selects the _de asset file.
        String language = "";
        Locale l = Locale.getDefault();
        if (l.getLanguage().equals("de")) {
            language = "_de";
        }
        String url = "file:///android_asset/manual" + language + ".html";

        WebView wv = new WebView(context);
        wv.loadUrl(url);
        // A transparent WebView background lets the dialog's own background show behind the
        // manual.
        wv.setBackgroundColor(Color.TRANSPARENT);

        Builder b = new AlertDialog.Builder(context);
        b.setIcon(R.drawable.icon);
        b.setView(wv);
        b.setTitle(R.string.menu_manual);
        OnClickListener listener = new OnClickListener() {

            @Override
            public void onClick(DialogInterface d, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri
                                .parse("market://details?id=" + context.getString(R.string
                                        .app_package_pro)));
                        // Unlike GetProDialog, no backup is made before the market page opens.
                        context.startActivity(goToMarket);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        // A new manual dialog is built first because the clicked one closes after
                        // the click, and the release notes are shown after it.
                        new ManualDialog(context).show();
                        new AboutDialog(context).showReleaseNotes();
                        break;
                }
            }
        };
        b.setNeutralButton(R.string.app_release_notes_title, listener);
        b.setNegativeButton(R.string.global_ok, listener);
        b.setPositiveButton(R.string.app_get_pro, listener);
        b.create();
        b.show();
    }
}
