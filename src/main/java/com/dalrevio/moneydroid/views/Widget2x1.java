/*
 * Runs a home screen widget that shows today's date, up to three account names with balances, and
 * the sum of those shown balances. update reads the currency, date format, selected accounts and
 * running-balance mode from preferences, queries App.getDbHelper() for the accounts, fills a fresh
 * RemoteViews, hides the rows it does not use and pushes the result through AppWidgetManager.
 * onUpdate triggers a redraw, and so does a broadcast carrying ACTION_WIDGET_RECEIVER. Delete
 * broadcasts are routed to onDeleted, and tapping the widget opens MoneyDroid.
 */
package com.dalrevio.moneydroid.views;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.dalrevio.android.moneydroid.App;
import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.activities.MoneyDroid;
import com.dalrevio.moneydroid.beans.MDAccount;
import com.dalrevio.moneydroid.util.Cal;
import com.dalrevio.moneydroid.util.MDC;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class Widget2x1 extends AppWidgetProvider {
	private static final String tag = Widget2x1.class.getSimpleName();
	/**
	 * A custom broadcast action that makes onReceive redraw at once; Widget4x1 declares the same
	 * string.
	 */
	public static final String ACTION_WIDGET_RECEIVER = "MoneyDroid.ActionReceiverWidget";
	/**
	 * Every update call rebuilds these, so no value in them carries over from one update to the
	 * next.
	 */
	RemoteViews remoteViews;
	ComponentName thisWidget;
	AppWidgetManager appWidgetManager;
	
	public Widget2x1() {
		super();
	}
	
	@Override
	public void onEnabled(Context context) {
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
	    // The deleted widget's id arrives in the extras, and an intent without a valid id is
	    // ignored.
	    if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
	      final int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
	                                                        AppWidgetManager.INVALID_APPWIDGET_ID);
	      if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
	        this.onDeleted(context, new int[] { appWidgetId });
	      }
	    } else if(intent.getAction().equals(ACTION_WIDGET_RECEIVER)){
	    	update(context);
	    }else {
	      // Let AppWidgetProvider handle all other action.
	      super.onReceive(context, intent);
	    }
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,int[] appWidgetIds) {
		// update replaces this field with AppWidgetManager.getInstance before pushing the views.
		this.appWidgetManager = appWidgetManager;
		update(context);
	}	

	public void update(Context context){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		remoteViews = new RemoteViews(context.getPackageName(),R.layout.widget2x1);
		
		//Balance
		MDC.setCurrencyCode(prefs.getString("currency", "USD"));		
		long totalBalance=0;
		SimpleDateFormat sdf = new SimpleDateFormat(prefs.getString("date_format", "dd/MM/yyyy"));
		// Shows today's date in the stored pattern, dd/MM/yyyy by default.
		remoteViews.setTextViewText(R.id.widget_date_tv, sdf.format(Calendar.getInstance().getTime()));
		//Get the selected widget accounts from preferences
		int customAccCount = prefs.getInt("custom_accounts_count",0);
		// Keys custom_accounts0 up to the stored count hold the selected ids, and no selection
		// gives null instead of an empty array.
		int[] selectedWidgetAccounts = new int[customAccCount];
        for(int j=0;j<selectedWidgetAccounts.length;j++)
        	selectedWidgetAccounts[j]=prefs.getInt("custom_accounts" + j, 0);
        if(selectedWidgetAccounts.length==0)selectedWidgetAccounts=null;
        List<MDAccount> accounts;
        boolean show_running_balance = prefs.getBoolean("widget_running_balance", false);
        // Running-balance mode asks for balances up to the cutoff from Cal.setEndOfDay(null);
        // otherwise the query spans Cal.getStartOfMonth to Cal.getEndOfMonth.
        if(show_running_balance){
        	accounts = App.getDbHelper().getAccountsWithRunningBalance(selectedWidgetAccounts, Cal.setEndOfDay(null));        	
        }else{
        	accounts = App.getDbHelper().getAccounts(selectedWidgetAccounts, Cal.getStartOfMonth(), Cal.getEndOfMonth(), true);
        }        
		// Only the first three accounts get a row and count toward the total, and the default case
		// skips the rest. Balances of 100, 200, 300 and 400 give a total of 600.
		for (int i=0; i<accounts.size(); i++) {
			int viewBalanceAccount = -1;
			int viewNameAccount = -1;
    		long balance = accounts.get(i).getTotal();
    		switch (i) {
    		case 0:
    			viewNameAccount = R.id.widget_account1_tv;
    			viewBalanceAccount = R.id.widget_account_balance1_tv;
    			totalBalance+=balance;
    			break;
    		case 1:
    			viewNameAccount = R.id.widget_account2_tv;
    			viewBalanceAccount = R.id.widget_account_balance2_tv;
    			totalBalance+=balance;
    			break;
    		case 2:
    			viewNameAccount = R.id.widget_account3_tv;
    			viewBalanceAccount = R.id.widget_account_balance3_tv;
    			totalBalance+=balance;
    			break;
    		default:
    			continue;
    		}
    		remoteViews.setTextViewText(viewNameAccount, accounts.get(i).getName() + ":");
    		remoteViews.setTextViewText(viewBalanceAccount, MDC.formatCurrency(balance));
    		// A negative balance shows in red, any other in black.
    		remoteViews.setTextColor(viewBalanceAccount, (balance<0) ? Color.RED : Color.BLACK);    		
        }		
		// All rows are first made visible. Then every row after the last filled account is
		// hidden: the cases fall through.
		remoteViews.setViewVisibility(R.id.widget_account1_tv, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.widget_account2_tv, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.widget_account3_tv, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.widget_account_balance1_tv, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.widget_account_balance2_tv, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.widget_account_balance3_tv, View.VISIBLE);
		// With one account the switch enters at case 1 and falls into case 2, hiding rows two and
		// three. Three or more accounts reach default, so all rows stay visible.
		switch (accounts.size()) {
		case 0:
			remoteViews.setViewVisibility(R.id.widget_account1_tv, View.GONE);
			remoteViews.setViewVisibility(R.id.widget_account_balance1_tv, View.GONE);
		case 1:
			remoteViews.setViewVisibility(R.id.widget_account2_tv, View.GONE);
			remoteViews.setViewVisibility(R.id.widget_account_balance2_tv, View.GONE);
		case 2:
			remoteViews.setViewVisibility(R.id.widget_account3_tv, View.GONE);
			remoteViews.setViewVisibility(R.id.widget_account_balance3_tv, View.GONE);
			break;
		default:			
		}
		remoteViews.setTextViewText(R.id.widget_total_balance_tv,MDC.formatCurrency(totalBalance));
    	remoteViews.setTextColor(R.id.widget_total_balance_tv, (totalBalance<0) ? Color.RED : Color.BLACK); 
    	
		Intent intent = new Intent(context, MoneyDroid.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,intent, 0);

		// Request code 0 and no flags; a tap anywhere on widget_main_rl opens MoneyDroid.
		remoteViews.setOnClickPendingIntent(R.id.widget_main_rl, pendingIntent);
    		 
		thisWidget = new ComponentName(context, Widget2x1.class);
		// Updating by ComponentName pushes the same views to every placed instance of this
		// provider.
		appWidgetManager = AppWidgetManager.getInstance(context);
		appWidgetManager.updateAppWidget(thisWidget, remoteViews);
	}
}
