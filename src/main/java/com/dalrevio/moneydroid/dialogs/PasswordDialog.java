/*
 * Shows a password prompt in an AlertDialog that is built on each call to show. For a new password
 * a second field is shown, and a TextWatcher keeps OK enabled only while both fields are non-empty
 * and equal; otherwise only the first field appears. OK hands the first field's text to
 * OnPasswordSetListener. Its default shows a hint toast and stores the text as the
 * "password_string" preference. Cancel calls OnCancelListener with true.
 */
package com.dalrevio.moneydroid.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.util.MDLog;
import com.dalrevio.moneydroid.util.PrefUtil;
import com.dalrevio.moneydroid.util.T;

public class PasswordDialog {
	private final static String tag = PasswordDialog.class.getSimpleName();
	
	/**
	 * With a value of 1, any non-empty matching pair enables OK.
	 */
	static final int MIN_PASSWORD_LENGTH = 1;
	public static final String UNIVERSAL_PASSWORD = "UNIVERSAL_PASSWORD_PLACEHOLDER";

	AlertDialog ad;
	boolean isNewPassword = false;
	Context mContext;
	/**
	 * Default used when no listener is passed; the four-argument constructor replaces it.
	 */
	OnPasswordSetListener OnPasswordSetListener = new OnPasswordSetListener() {
		@Override
		public void onPasswordSet(String password) {
			T.Toast(mContext, R.string.prefs_password_hint, true);
			PrefUtil.setStringPref("password_string", password);
		}
	};
	/**
	 * May be null; the Cancel branch checks before calling it.
	 */
	OnCancelListener OnCancelListener;
	EditText et1;
	EditText et2;
	
	public PasswordDialog(Context context, boolean isNewPassword, 
			OnCancelListener OnCancelListener) {
		mContext = context;
		this.OnCancelListener = OnCancelListener;
		this.isNewPassword=isNewPassword;
	}

	public PasswordDialog(Context context, boolean isNewPassword, 
			OnPasswordSetListener OnPasswordSetListener, OnCancelListener OnCancelListener) {
		this(context, isNewPassword, OnCancelListener);
		this.OnPasswordSetListener = OnPasswordSetListener;
	}
	
	public void show() {
	    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
	            LinearLayout.LayoutParams.WRAP_CONTENT, 
	            LinearLayout.LayoutParams.WRAP_CONTENT);
	        params.setMargins(10, 10, 10, 10);
	            
		//dialog content view
		RelativeLayout rl = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.dialog_password, null);

		//entries
		et1 = (EditText) rl.findViewById(R.id.password1_et);
		et2 = (EditText) rl.findViewById(R.id.password2_et);
		
		//listen for both entries in case of new password
		TextWatcher tw = 
			new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					// Only new-password mode gates the OK button; for an existing password the
					// watcher on et1 does nothing.
					if (isNewPassword) {
						String p1 = et1.getText().toString();
						String p2 = et2.getText().toString();
						
						//keep enabled OK button only when texts are the same
						if (p1.length()>=MIN_PASSWORD_LENGTH &&
								p1.equals(p2)) {
							// ad is assigned before the dialog is shown, so it exists by the time
							// the user can type.
							ad.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
						}
						else {
							ad.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
						}
							
					}
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {}
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {}
			};
			et1.addTextChangedListener(tw);
			
		//not to ask to input password twice
		if (!isNewPassword) {
			// GONE also removes the field from the layout, so it takes no space.
			et2.setVisibility(View.GONE);
		}
		else {
			et2.addTextChangedListener(tw);
		}
		
		AlertDialog.Builder b = new AlertDialog.Builder(mContext);
		b.setIcon(R.drawable.ic_dialog_menu_generic);
		b.setTitle(R.string.prefs_password_title);		
		// Not cancelable, so the back key does not close it and the dialog ends only through OK or
		// Cancel.
		b.setCancelable(false);
		b.setView(rl);
		DialogInterface.OnClickListener OnClickListener = 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							if (OnCancelListener!=null)
								OnCancelListener.onCancel(true);
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// Only the first field is passed; in new-password mode OK can be
							// pressed only when both fields match.
							OnPasswordSetListener.onPasswordSet(et1.getText().toString());
							break;
						default: 
						}
					}
				};
		b.setNegativeButton(R.string.global_cancel, OnClickListener);
		b.setPositiveButton(R.string.global_ok, OnClickListener);
		
		// getButton returns the buttons only once the dialog is shown, which is why the initial
		// disabling of OK comes after ad.show().
		ad = b.create();
		//nasty error can occur there
		try {
			// An exception from showing is caught and logged as a bad context instead of being
			// rethrown.
			ad.show();
		} catch (Exception e) {
			MDLog.e(tag, "bad context", e);
		}

		//enable or disable ok button
		if (isNewPassword) 
			ad.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
	}
	
	public interface OnCancelListener {
		public void onCancel(boolean canceled);
	}
		
	public interface OnPasswordSetListener {
		public void onPasswordSet(String password);
	}
}
