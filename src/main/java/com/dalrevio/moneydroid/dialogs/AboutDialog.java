/*
 * Builds two alert dialogs from resources: an about box with version, compatibility and suggestion
 * text plus a donate button, and a scrollable release-notes box with a feedback button.
 * afterUpdate opens both, the notes second, and the about box can reopen the notes from its
 * neutral button.
 */
package com.dalrevio.moneydroid.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalrevio.android.moneydroid.App;
import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.util.MDC;
import com.dalrevio.moneydroid.util.T;

public class AboutDialog {

	Context mContext;

	public AboutDialog(Context context) {
		mContext = context;
	}

	public void afterUpdate() {
		show();
		showReleaseNotes();
	}

	public void show() {
		AlertDialog.Builder b = new AlertDialog.Builder(mContext);
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.dialog_about, null);

		b.setIcon(App.getAppIcon());

		TextView tv = (TextView) view.findViewById(R.id.menu_dialog_about_vcard);
		String versionName = MDC.getAppVersionName();
		String releaseDate = mContext.getText(R.string.dialog_about_vcard_date)
				.toString();

		// The text is three formatted resource strings joined: version name with release date,
		// compatibility versions, then suggestions.
		tv.setText(mContext.getString(R.string.dialog_about_vcard,
				versionName, releaseDate)
				+ mContext.getString(R.string.dialog_about_compatibility,
						mContext
								.getText(R.string.dialog_about_compatibility_versions))
				+ mContext.getString(R.string.dialog_about_suggestions));
		tv.setFocusable(false);

		b.setView(view);
		b
				.setTitle(mContext.getText(R.string.menu_about) + " "
						+ mContext.getText(R.string.app_name_free));

		DialogInterface.OnClickListener OnClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Positive opens the pro listing and neutral opens the notes; negative has no case
				// and only closes, as every AlertDialog button dismisses its dialog.
				switch (which) {
				case (DialogInterface.BUTTON_POSITIVE):
					MDC.goToProMarket(mContext);
					break;
				case (DialogInterface.BUTTON_NEUTRAL):
					showReleaseNotes();
					break;
				}
			}
		};
		b.setNeutralButton(R.string.app_release_notes_title, OnClickListener);
		b.setNegativeButton(R.string.global_ok, OnClickListener);
		b.setPositiveButton(R.string.app_get_pro, OnClickListener);

		ImageButton ib = (ImageButton) view
				.findViewById(R.id.menu_dialog_about_donate_ib);
		// The donate image shows a thank-you toast, then opens the link stored in a string
		// resource with ACTION_VIEW.
		ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				T.Toast(mContext, R.string.menu_dialog_about_thanks, false);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(mContext.getString(R.string.menu_dialog_about_paypal_link)));
				mContext.startActivity(i);
			}
		});

		b.create();
		b.show();
	}

	public void showReleaseNotes() {
		ScrollView sv = new ScrollView(mContext);
		FrameLayout.LayoutParams sv_params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
		// Padding values are pixels; the ScrollView lets notes longer than the screen scroll.
		sv.setPadding(15, 15, 15, 15);
		sv.setLayoutParams(sv_params);
		TextView notes = new TextView(mContext);
		notes.setText(R.string.app_release_notes);
		AlertDialog.Builder b = new AlertDialog.Builder(mContext);

		b.setIcon(android.R.drawable.ic_dialog_info);
		b.setTitle(R.string.app_release_notes_title);

		sv.addView(notes);
		b.setView(sv);

		DialogInterface.OnClickListener OnClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Only the feedback button acts, by starting an e-mail through MDC; OK just
				// dismisses.
				switch (which) {
				case (DialogInterface.BUTTON_POSITIVE):
					MDC.sendEMail(mContext);
					break;
				}
			}
		};
		b.setPositiveButton(R.string.app_feedback, OnClickListener);
		b.setNegativeButton(R.string.global_ok, OnClickListener);

		b.create();
		b.show();
	}
}
