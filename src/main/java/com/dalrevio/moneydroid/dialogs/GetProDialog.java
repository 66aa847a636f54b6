/*
 * Builds and shows an upgrade prompt each time show() is called, using the context given at
 * construction. Get Pro first writes a zipped backup through DbManager.getZippedBackup and then
 * opens the market page for the package named by app_package_pro. An exception in either step
 * shows an error toast instead. Manual opens a ManualDialog, Cancel only closes, and the dialog's
 * window is fully dimmed with a blur behind it.
 */
package com.dalrevio.moneydroid.dialogs;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.db.util.DbManager;
import com.dalrevio.moneydroid.util.T;

public class GetProDialog {
    /**
     * Set once in the constructor. Dialogs.showGetProDialog compares it through getContext to
     * decide whether to reuse this instance.
     */
    private Context mContext = null;

    public GetProDialog(Context mContext) {
        this.mContext = mContext;
    }

    public Context getContext() {
        return this.mContext;
    }

    public void show() {
        Builder b = new AlertDialog.Builder(mContext);
        b.setIcon(R.drawable.icon);
        b.setTitle(R.string.app_name);
        ScrollView sv = new ScrollView(mContext);
        TextView tv = new TextView(mContext);
        sv.addView(tv);
        tv.setPadding(10, 10, 10, 10);
        tv.setText(R.string.global_pro_needed);
        tv.setGravity(8);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        b.setView(sv);
        OnClickListener listener = new OnClickListener() {

            @Override
            public void onClick(DialogInterface d, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        try {
                            // The backup runs before the market intent, so if it throws, the
                            // market page is never opened and the error toast appears.
                            DbManager.getZippedBackup(mContext, true,
                                    true, false); // create a backup
                            final Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("market://details?id=" + mContext.getString(R.string
                                            .app_package_pro)));
                            mContext.startActivity(goToMarket);
                        } catch (Exception e) {
                            T.Toast(mContext, mContext.getString(R.string.global_error), true);
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;

                    case DialogInterface.BUTTON_NEUTRAL:
                        new ManualDialog(mContext).show();
                        break;

                    default:
                        break;
                }
            }
        };
        b.setNegativeButton(R.string.global_cancel, listener);
        b.setNeutralButton(R.string.menu_manual, listener);
        b.setPositiveButton(R.string.app_get_pro, listener);
        AlertDialog ad = b.create();
        // make background dark
        WindowManager.LayoutParams lp = ad.getWindow().getAttributes();
        // The window attributes are changed after create() and before show(), with a dim amount of
        // 1 for a fully darkened background.
        lp.dimAmount = 1f;
        ad.getWindow().setAttributes(lp);
        ad.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        ad.show();
    }
}
