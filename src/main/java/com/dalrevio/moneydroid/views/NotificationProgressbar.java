/*
 * Shows a transfer as an ongoing status-bar notification with a custom progress layout and updates
 * it in place under one ID per instance. The constructor picks the ID and calls init, which builds
 * the notification and posts it; the other methods edit its RemoteViews and post it again. The
 * listener from getProgressListener is handed to a Dropbox transfer; it sets the bar percentage
 * and calls finished once all bytes are reported. error and finished turn the notification into a
 * result the user can dismiss.
 */
package com.dalrevio.moneydroid.views;

import android.R.drawable;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.dropbox.client2.ProgressListener;
import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.util.Cal;

public class NotificationProgressbar {
    private static final String tag = NotificationProgressbar.class.getSimpleName();
    /**
     * Returned by progressInterval as the milliseconds between progress callbacks.
     */
    private static final int UPDATE_INTERVALL = 500; // 500 milliseconds
    /**
     * Shared counter; offset by START_PROGRESS_ID it gives each instance its own notification ID,
     * so concurrent transfers do not overwrite each other.
     */
    private static int mIncrementID = 0;
    private static final int START_PROGRESS_ID = 1346;
    private Notification mNotification;
    private NotificationManager mNotificationManager;
    private final int mProgressId;
    private Context mContext;
    private String mSubText = "";
    private String mFinishedText = "";
    /**
     * Default icon; finished swaps a download or upload progress icon for the matching done icon.
     */
    private int mIcon = drawable.ic_menu_upload;

    public static int getDownloadDoneIconId() {
        return drawable.stat_sys_download_done;
    }

    public static int getDownloadProgressIconId() {
        return drawable.stat_sys_download;
    }

    public static int getUploadDoneIconId() {
        return drawable.stat_sys_upload_done;
    }

    public static int getUploadProgressIconId() {
        return drawable.stat_sys_upload;
    }

    private ProgressListener mProgressListener = new ProgressListener() {
        @Override
        public void onProgress(long bytes, long total) {
            // Computed in float, then truncated, e.g. 512 of 2048 bytes gives 25.
            final int percent = (int) ((bytes * 100.0f) / total);
            mNotification.contentView.setProgressBar(R.id.status_progress, 100, percent, false);
            // Once all bytes are in, finished marks the notification done, and the notify below
            // posts it once more.
            if (bytes >= total) {
                finished();
            }
            mNotificationManager.notify(mProgressId, mNotification);
        }

        @Override
        public long progressInterval() {
            return UPDATE_INTERVALL;
        }
    };


    public NotificationProgressbar(Context context, String title, String subText) {
        // The first instance gets 1346, the next 1347, and so on.
        mProgressId = (mIncrementID++) + START_PROGRESS_ID;
        mContext = context;
        init(title, subText);
    }

    /**
     * Starts from the finished state, then replaces its icon and texts with the alert icon, the
     * error string and the sub text.
     */
    public void error() {
        finished();
        mNotification.contentView.setImageViewResource(R.id.status_icon, drawable.ic_dialog_alert);
        mNotification.contentView.setTextViewText(R.id.status_text, mContext.getString(R.string.notification_error));
        mNotification.contentView.setTextViewText(R.id.status_subtext, mSubText);
        mNotification.contentView.setTextViewText(R.id.status_time, Cal.getCurrentTime());
        mNotificationManager.notify(mProgressId, mNotification);
    }

    public void finished() {
        mNotification.contentView.setProgressBar(R.id.status_progress, 100, 100, false);
        mNotification.contentView.setViewVisibility(R.id.status_progress, View.GONE);
        mNotification.contentView.setTextViewText(R.id.status_text, mSubText);
        mNotification.contentView.setTextViewText(R.id.status_subtext, mFinishedText);
        mNotification.contentView.setTextViewText(R.id.status_time, Cal.getCurrentTime());
        // setIcon also posts the notification, so the done icon appears immediately.
        if (mIcon == getDownloadProgressIconId()) {
            setIcon(getDownloadDoneIconId());
        } else if (mIcon == getUploadProgressIconId()) {
            setIcon(getUploadDoneIconId());
        }
        // Assigning rather than OR-ing drops FLAG_ONGOING_EVENT, so the user can clear the
        // notification and a tap removes it.
        mNotification.flags = Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(mProgressId, mNotification);
    }

    public String getFinishedText() {
        return mFinishedText;
    }

    public int getIcon() {
        return mIcon;
    }

    private int getProgressId() {
        return mProgressId;
    }

    public ProgressListener getProgressListener() {
        return mProgressListener;
    }

    public String getSubText() {
        return mSubText;
    }

    public void init(String title, String subText) {

        mSubText = subText;
        mNotification = new Notification(R.drawable.icon_pro_statusbar, title, System.currentTimeMillis());
        Intent intent = new Intent(mContext, NotificationProgressbar.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);

        // Add the View to the Notification
        mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
        mNotification.contentView = new RemoteViews(mContext.getPackageName(), R.layout.progressbar);
        mNotification.contentIntent = pendingIntent;
        // Uses mIcon, the upload icon unless setIcon changed it before a later init.
        mNotification.contentView.setImageViewResource(R.id.status_icon, mIcon);
        mNotification.contentView.setTextViewText(R.id.status_text, title);
        mNotification.contentView.setTextViewText(R.id.status_subtext, subText);
        mNotification.contentView.setTextViewText(R.id.status_time, Cal.getCurrentTime());

        // Get the notification manager
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts the first state right away; setIcon and finished need the notification created
        // here.
        update();
    }

    /**
     * Resource-id variant; the text appears only when finished runs.
     */
    public void setFinishedText(int id) {
        mFinishedText = mContext.getString(id);
    }

    public void setFinishedText(String finishedText) {
        mFinishedText = finishedText;
    }

    public void setIcon(int icon) {
        mIcon = icon;
        mNotification.contentView.setImageViewResource(R.id.status_icon, mIcon);
        update();
    }

    /**
     * Read later by finished and error; nothing is posted now.
     */
    public void setSubText(String subText) {
        this.mSubText = subText;
    }

    private void update() {
        mNotificationManager.notify(mProgressId, mNotification);
    }
}
