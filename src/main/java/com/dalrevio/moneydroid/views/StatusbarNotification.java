/*
 * Builds and posts two status bar notifications, and tapping either one opens the MoneyDroid
 * activity. The constructor creates one persistent notification that is marked ongoing and cannot
 * be cleared. updateNotification fills it with a fresh layout and reposts it under
 * NOTIFICATION_ID, and remove cancels it. promptNotification posts a separate one-off message
 * under NOTIFICATION_TEMP_ID that goes away when tapped. updateNotification reads the selected
 * accounts and display settings from the default SharedPreferences, asks App.getDbHelper() for
 * recent items and this month's category totals, and writes amounts, the latest date and the
 * income, expense and balance sums into the layout.
 */
package com.dalrevio.moneydroid.views;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.dalrevio.android.moneydroid.App;
import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.activities.MoneyDroid;
import com.dalrevio.moneydroid.beans.Item;
import com.dalrevio.moneydroid.beans.MDCategory;
import com.dalrevio.moneydroid.util.MDC;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class StatusbarNotification {
	/**
	 * Reposting under this id replaces the persistent notification in place instead of adding a
	 * second one.
	 */
	private static final int NOTIFICATION_ID = 2367;
	/**
	 * Kept apart from NOTIFICATION_ID so a prompt never replaces the summary; a new prompt
	 * replaces only the previous prompt.
	 */
	private static final int NOTIFICATION_TEMP_ID = 33;
	/**
	 * Passed unchanged as the second argument of getItems in updateNotification.
	 */
	private static final int ALL = -1;
	static final int ICON = R.drawable.icon_pro_statusbar;
	static final String tag = "Notification";
	
	/**
	 * Shared state: the constructor sets these once, and updateNotification and remove reuse the
	 * same manager and the same Notification object.
	 */
	NotificationManager nm;
    Notification notification;
    Context context;
	
	public StatusbarNotification(Context context) {
        this.context = context;
        String ns = Context.NOTIFICATION_SERVICE;
        nm = (NotificationManager) context.getSystemService(ns);
        CharSequence tickerText = context.getString(R.string.notification_updated);
        long when = System.currentTimeMillis();

        // Ticker text and timestamp are fixed here, so every later repost carries the
        // constructor's time.
        notification = new Notification(ICON, tickerText, when);
        // FLAG_NO_CLEAR stops the clear-all action from dismissing it, so it stays up until remove
        // is called.
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;        
    }
	
	public void promptNotification(String tickerText, String contentTitle, String contentText){		
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
		long when = System.currentTimeMillis();

		Notification n = new Notification(ICON, tickerText, when);
		// Plain assignment rather than OR, so the prompt carries only FLAG_AUTO_CANCEL and is
		// removed when the user taps it.
		n.flags=Notification.FLAG_AUTO_CANCEL;

		// The PendingIntent to launch our activity if the user selects this notification
		Intent notificationIntent = new Intent(context, MoneyDroid.class);		
		// Request code 0 and no flags, the same as in updateNotification, so both notifications
		// use equal PendingIntents for the activity.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		
		// Fills the standard notification layout with the given title and text and attaches the
		// tap intent.
		n.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

		mNotificationManager.notify(NOTIFICATION_TEMP_ID, n);
	}
	
	public void remove(){
		// Cancels only the persistent notification; a prompt posted under NOTIFICATION_TEMP_ID
		// stays.
		nm.cancel(NOTIFICATION_ID);
	}
	
	public void updateNotification(){
		// A new RemoteViews on each call starts from the layout defaults, so a row not written in
		// this pass shows the layout's text and not an old value.
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		//Last Entries		
		//Get the selected widget accounts from preferences
		int customAccCount = prefs.getInt("custom_accounts_count",0);
		// Account ids are stored under custom_accounts0 up to count minus one; a count of 2 reads
		// custom_accounts0 and custom_accounts1. A count of 0 turns into null, not an empty array,
		// before it reaches both database calls.
		int[] selectedWidgetAccounts = new int[customAccCount];
        for(int j=0;j<selectedWidgetAccounts.length;j++)
        	selectedWidgetAccounts[j]=prefs.getInt("custom_accounts" + j, 0);
        if(selectedWidgetAccounts.length==0)selectedWidgetAccounts=null;
        
		List<Item> lastItems = App.getDbHelper().getItems(selectedWidgetAccounts, ALL, 3);
		
		// The date pattern comes from the date_format preference, with the ISO 8601 string
		// resource as the default.
		SimpleDateFormat sdf = new SimpleDateFormat(prefs.getString("date_format", context.getString(R.string.date_format_default_ISO8601)));
		int viewId = -1;
        int size = lastItems.size();
        // Only the first returned item's date is shown; with no items the date view keeps its
        // layout text.
        if(size>0){
        	remoteViews.setTextViewText(R.id.notification_last_date_tv, sdf.format(lastItems.get(0).getDate()));
		}
        // Each amount is formatted by MDC and colored red when negative, MDC.GREEN otherwise.
        for (int i=0; i<size; i++) {
			long amount = lastItems.get(i).getAmount();
    		switch (i) {
    		case 0:
    			viewId = R.id.notification_last_entries_0;
    			break;
    		case 1:
    			viewId = R.id.notification_last_entries_1;
    			break;
    		case 2:
    			viewId = R.id.notification_last_entries_2;
    			break;
    		default:
    			
    		}
    		remoteViews.setTextViewText(viewId, MDC.formatCurrency(amount));
    		remoteViews.setTextColor(viewId, (amount<0) ? Color.RED : MDC.GREEN);
    		
        }
        
		//Balance
		int in = 0;
		int out = 0;
		Calendar c = Calendar.getInstance();
        // Together these scale a partial month to a full month, for example day 10 of a 30-day
        // month.
        final int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
        final int daysInMonth = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        
        boolean showPrediction = prefs.getBoolean("widget_include_prediction", false);
        
        // Year plus Calendar.MONTH, which counts from 0 for January, passed to the category query
        // as startDate.
        int startDate[] = {c.get(Calendar.YEAR), c.get(Calendar.MONTH)};
        List<MDCategory> categories = App.getDbHelper().getCategoriesWithStats(selectedWidgetAccounts, startDate, true,false);
        for (MDCategory mdCategory : categories) {
        	// Extrapolation needs both the category's own flag and the preference. Example: -300
        	// on day 10 of a 30-day month gives -300/10*30 = -900, times 100 is -90000, rounded
        	// and divided by 100 is -900, which goes to out.
        	if(mdCategory.isShowPrediction() && showPrediction){
        		// Extrapolate the amount so far to the whole month
        		int prediction = Math.round(mdCategory.getAmount()/dayOfMonth*daysInMonth*100)/100;
        		if(prediction<0){
        			out+=prediction;
        		}else{
        			in+=prediction;
        		}
        	}else{
        		if(mdCategory.getAmount()<0){
        			out+=mdCategory.getAmount();
        		}else{
        			in+=mdCategory.getAmount();
        		}
        	}        	
        }
        
        if(showPrediction){
        	// The icon only reflects whether the prediction preference is on.
        	remoteViews.setImageViewResource(R.id.notification_prediction_iv, R.drawable.btn_on);
        }else{
        	remoteViews.setImageViewResource(R.id.notification_prediction_iv, R.drawable.btn_off);        	
        }    
        // out only ever takes negative or zero amounts, so in 500 and out -200 give a balance of
        // 300.
        int balance = in+out;
        // When no name is stored, it falls back to the all-accounts label followed by a space.
        remoteViews.setTextViewText(R.id.notification_account_tv, prefs.getString("widget_account_name", context.getString(R.string.prefs_widget_all)+" "));
		remoteViews.setTextViewText(R.id.notification_in_tv, MDC.formatCurrency(in));
    	remoteViews.setTextViewText(R.id.notification_out_tv, MDC.formatCurrency(out));
    	remoteViews.setTextViewText(R.id.notification_balance_tv, MDC.formatCurrency(balance));
    	remoteViews.setTextColor(R.id.notification_out_tv, (out<0) ? Color.RED : MDC.GREEN);
    	remoteViews.setTextColor(R.id.notification_in_tv, (in<0) ? Color.RED : MDC.GREEN);
    	remoteViews.setTextColor(R.id.notification_balance_tv, (balance<0) ? Color.RED : MDC.GREEN);
		
		// Swaps the content view of the shared Notification, which is then reposted under the same
		// id.
		notification.contentView = remoteViews;
		
		// The PendingIntent to launch our activity if the user selects this notification
		Intent notificationIntent = new Intent(context, MoneyDroid.class);		
		// Tapping the persistent notification opens MoneyDroid.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		notification.contentIntent = contentIntent;
		
		 // Pass the Notification to the NotificationManager:
        nm.notify(NOTIFICATION_ID, notification);	
	}
}
