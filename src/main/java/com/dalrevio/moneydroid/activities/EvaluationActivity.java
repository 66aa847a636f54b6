/*
 * Shows a period's income and expenses as pie charts, bar charts, legend tables or a cashflow
 * timeline. A load runs the database query on a background thread, which splits the categories
 * into expense and revenue lists with shares and totals, and then posts a message. The main-thread
 * handler then builds the views for the current mode. Cashflow mode works the same way but chains
 * a second background load over its own date range. The chart range (startCal/endCal) and the
 * cashflow range (cfStartCal/cfEndCal) are moved by swipes, the period dialog and saved
 * preferences. The shared lists and totals are written by the worker and read by the view
 * builders.
 */
package com.dalrevio.moneydroid.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dalrevio.android.moneydroid.App;
import com.dalrevio.android.moneydroid.R;
import com.dalrevio.moneydroid.beans.CategoryTable;
import com.dalrevio.moneydroid.beans.MDCategory;
import com.dalrevio.moneydroid.comparators.CategoryComparator;
import com.dalrevio.moneydroid.dialogs.CustomBalanceDialog;
import com.dalrevio.moneydroid.dialogs.Hints;
import com.dalrevio.moneydroid.dialogs.PeriodDialog;
import com.dalrevio.moneydroid.util.Cal;
import com.dalrevio.moneydroid.util.MDC;
import com.dalrevio.moneydroid.util.MDLog;
import com.dalrevio.moneydroid.util.PrefUtil;
import com.dalrevio.moneydroid.util.SimpleGestureFilter;
import com.dalrevio.moneydroid.views.BarView;
import com.dalrevio.moneydroid.views.CashFlow;
import com.dalrevio.moneydroid.views.PieChartView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Main evaluation activity with all the charts and the cashflow
 *
 */
@SuppressLint("UseSparseArrays")
public class EvaluationActivity extends Activity implements SimpleGestureFilter.SimpleGestureListener {
	
	public static final String tag = EvaluationActivity.class.getSimpleName();
	
	/**
	 * Chart type selects the heading, the sum text and the legend style; the total type mixes both
	 * signs in one chart.
	 */
	private static final int CHART_TYPE_OUT = 1;
	private static final int CHART_TYPE_IN = 0;
	private static final int CHART_TYPE_TOTAL = 2;

	/**
	 * Key of an int-array date extra; when present, the chart period starts as that whole month.
	 */
	public static final String EXTRA_CURRENT_DATE = "date_extra";
	public static final int REQUEST_CODE = 64;
	/**
	 * Set as the result after a filter screen returns, so the caller can tell that the shown data
	 * changed.
	 */
	public static final int RESULT_REFRESH = 5;
	
	static final int MARGIN_LEGEND_TL = 20;
	/**
	 * Margins and paddings are pixel values passed to getParams; getMaxBarWidth subtracts the
	 * chart margins and padding from the container width.
	 */
	public static final int MARGIN_CHART_LEFT = 3;
	public static final int MARGIN_CHART_RIGHT = 5;
	public static final int MARGIN_SUM_LINE_TOP = 15;
	public static final int MARGIN_SUM_RIGHT = 6;
	private static final int SUM_LINE_WIDTH = 120;
	
	/**
	 * Not final: getMaxBarWidth overwrites it with half the available width, and bars narrower
	 * than it carry their text beside them instead of inside.
	 */
	private static int MIN_BAR_WIDTH = 100;
	/**
	 * What codes posted to the handler, one per kind of finished background load.
	 */
	private static final int MESSAGE_DB = 1;
	private static final int BAR_HEIGHT = 35;
	private static final int MESSAGE_CASHFLOW = 2;
	/**
	 * Cashflow period begins this many months before the current one, so in May it spans from the
	 * first of March to the end of May.
	 */
	private static final int DEFAULT_MONTH_PERIOD_START_DIFFERENCE = -2;
	static final int PADDING_CHART = 15;
	
	/**
	 * Request codes that onActivityResult dispatches on to decide whether to reload data or
	 * refresh.
	 */
	private static final int REQUEST_CODE_PREFERENCES = 26;
	private static final int REQUEST_CODE_ACCOUNT_FILTER = 99;
	private static final int REQUEST_CODE_CATEGORY_FILTER = 100;
	
	Context mContext;
	/**
	 * ll_charts is the layout container that every build clears and refills; ll_chart is the
	 * current chart box, replaced by initChartLL, into which legend and bars are appended.
	 */
	LinearLayout ll_charts;
	LinearLayout ll_chart;
	Thread cashflowThread;
	
	/**
	 * Created lazily on the cashflow thread and then kept, so later loads call setData and
	 * buildViews on the same object.
	 */
	CashFlow cf;
	
	/**
	 * Runs on a worker thread and reads allCats, so it shows categories from the most recent chart
	 * load. It posts MESSAGE_CASHFLOW so that the built views are attached on the UI thread. Being
	 * synchronized on this runnable, overlapping threads run one after another.
	 */
	private Runnable cashFlowRunnable = new Runnable() {
		
		@Override
		public synchronized void run() {
			if( cf == null )
				cf = new CashFlow( mContext );
			
			// Widen the range to whole days so entries on the first and last day fall inside the
			// query.
			Cal.setStartOfDay( cfStartCal );
			Cal.setEndOfDay( cfEndCal );
			
			cashFlowMap = App.getDbHelper().getCategoryTimeline( allCats, cfStartCal, cfEndCal );
			// Screen width lets the cashflow size itself to the display.
			int w = getWindow().getWindowManager().getDefaultDisplay().getWidth();
			try {
				cf.setData( cashFlowMap, w );
				cf.buildViews();
			} catch( Exception e ) {
				// The message below is still sent after a failure, so the handler runs and turns
				// the progress indicator off.
				MDLog.e( tag, "failed to build cashflow " );
				e.printStackTrace();
			}
			handler.sendEmptyMessage( MESSAGE_CASHFLOW );
		}
	};
	
	private Runnable databaseRunnable = new Runnable() {
		
		@Override
		public synchronized void run() {
			// Loads the categories for the chart range; when both dates are null the title shows
			// all entries.
			allCats = App.getDbHelper().getDisplayedCategories( null, startCal, endCal, false, true );
			// Split runs here on the worker, before the message, so buildCharts finds expenseCats,
			// revenueCats and the totals already filled.
			splitCategories( allCats );
			handler.sendEmptyMessage( MESSAGE_DB );			
		}
	};
	
	DecimalFormat decimalFormat_percent = new DecimalFormat("#.00");
	
	/**
	 * Holds every loaded category, including zero amounts; splitCategories replaces expenseCats
	 * and revenueCats with new lists on each load.
	 */
	private List<MDCategory> allCats = new ArrayList<MDCategory>();
	private List<MDCategory> expenseCats = new ArrayList<MDCategory>();
	private List<MDCategory> revenueCats = new ArrayList<MDCategory>();
	/**
	 * Synthetic categories created in onCreate that hold each side's sum, entry count and share of
	 * the combined volume; getSumTV and getBalanceCats read them.
	 */
	MDCategory totalInCat;
	MDCategory totalOutCat;
	SimpleDateFormat sdf;
	SharedPreferences prefs;
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there.
	 * Either message ends with the progress indicator switched off.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_DB :
				buildCharts( mode );
				break;
				
			case MESSAGE_CASHFLOW :
				showCashFlow();
				break;
			}
			setProgressBarIndeterminateVisibility( false );
		}		
	};
	
	/**
	 * MODE_CASHFLOW is never saved as the default chart, because buildCharts skips saveMode for it
	 * and onCreate maps it back to pie.
	 */
	private static final int MODE_PIE = 0;
	private static final int MODE_BAR = 1;
	private static final int MODE_LEGEND = 2;
	private static final int MODE_CASHFLOW = 3;
	
	private int mode = MODE_PIE;
	
	/**
	 * Null chart dates mean the whole history. The cashflow range is separate, so switching to
	 * cashflow leaves the chart period untouched.
	 */
	private Calendar startCal = null;
	private Calendar endCal = null;
	private Calendar cfStartCal = null;
	private Calendar cfEndCal = null;
	private HashMap<Calendar, CategoryTable> cashFlowMap = new HashMap<Calendar, CategoryTable>();
	
	private SimpleGestureFilter gestureDetector;

	@Override
	public boolean dispatchTouchEvent(MotionEvent me){
        // Every touch goes through the gesture filter first, so swipes are caught even over child
        // views, then it is dispatched normally.
        this.gestureDetector.onTouchEvent(me);
        return super.dispatchTouchEvent(me);
    }
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Plays the reverse of the slide used when the child screen was opened.
		overridePendingTransition( R.anim.slide_in_left, R.anim.slide_out_right);
		switch( requestCode ) {
		case REQUEST_CODE_ACCOUNT_FILTER :
		case REQUEST_CODE_CATEGORY_FILTER :
			// A filter change reloads the chart data and tells the caller to refresh as well.
			getDataFromDB();
			setResult( RESULT_REFRESH );
			break;

		case REQUEST_CODE_PREFERENCES :
			// Only the three change codes trigger a refresh; any other result from preferences is
			// ignored.
			switch( resultCode ) {
			case Preferences.RESULT_PREFS_CHANGED :
			case Preferences.RESULT_DB_CHANGED :
			case Preferences.RESULT_DB_AND_PREFS_CHANGED :
				refresh();
				break;
			}
			break;
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// Order matters: prefs and sdf must exist before initChartPeriod and setTitle, and the two
		// total categories before getDataFromDB, because the worker writes into them.
		mContext = EvaluationActivity.this;
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView( R.layout.eval );
		prefs = PreferenceManager.getDefaultSharedPreferences( mContext );
		// Titles use the date format from preferences, defaulting to the ISO pattern resource.
		sdf = new SimpleDateFormat( prefs.getString( "date_format", getString( R.string.date_format_default_ISO8601 )) );
		gestureDetector = new SimpleGestureFilter( this, this );
		gestureDetector.setSwipeMinDistance( 60 );
		
		// check intent for very first call date
		int[] date = getIntent().getIntArrayExtra( EXTRA_CURRENT_DATE );
		if( date != null ) {
			// Start from the month passed by the caller; initChartPeriod may then overwrite it
			// with a remembered period.
			startCal = Cal.getStartOfMonth( date );
			endCal = Cal.getEndOfMonth( date );
		}		
		
		initCashflowPeriod();
		initChartPeriod();
		
		ll_charts = (LinearLayout) findViewById( R.id.eval_ll_charts );
		
		totalInCat = new MDCategory();
		totalInCat.setColor( Color.GREEN );
		totalInCat.setName( getString( R.string.eval_in ));
		
		totalOutCat = new MDCategory();
		totalOutCat.setColor( Color.RED );
		totalOutCat.setName( getString( R.string.eval_out ));
		
		try {
			// A default_chart stored as a different type raises ClassCastException, and pie is
			// used instead.
			mode = prefs.getInt( "default_chart", MODE_PIE );
		} catch( ClassCastException e ) {
			mode = MODE_PIE;
			MDLog.e( tag, "ClassCastException " + e.getMessage() );
		}
		// Cashflow is never restored at start, so it falls back to pie.
		if( mode == MODE_CASHFLOW )
			mode = MODE_PIE;
		setTitle();
		
		getDataFromDB();
		Hints.promptHintDialog( mContext, R.string.help_wiping_period, null );
	}

	/**
	 * initialize a new single LinearLayout for a chart
	 */
	private void initChartLL() {
		// Each call starts a fresh box; boxes already added to ll_charts stay there, and later
		// legend calls fill the new one.
		ll_chart = new LinearLayout( mContext );
		ll_chart.setBackgroundResource( R.drawable.table_border );
		ll_chart.setOrientation( LinearLayout.VERTICAL );
        ll_chart.setGravity( Gravity.CENTER_HORIZONTAL );
	}

	/**
	 * initializes and sanitizes the periodStartDate and endDate Preferences 
	 */
	private void initChartPeriod() {
		// Only when remember_period is set; otherwise the range from the intent, or null, is kept.
		if( prefs.getBoolean( "remember_period", false )) {
			if( startCal == null )
				startCal = Calendar.getInstance();
			if( endCal == null )
				endCal = Calendar.getInstance();
			// Stored values default to the current ones, so the first run keeps the intent month
			// or the current time.
			startCal.setTimeInMillis( prefs.getLong( "eval_period_start", startCal.getTimeInMillis() ));
			endCal.setTimeInMillis( prefs.getLong( "eval_period_end", endCal.getTimeInMillis() )); 
			
			// if the endDate is before the current date, move dates forward
			Calendar today = Calendar.getInstance();
			// Today is pushed to the last second of the day, so a period ending today does not
			// count as past.
			today.set( Calendar.HOUR_OF_DAY, today.getActualMaximum( Calendar.HOUR_OF_DAY ) );
			today.set( Calendar.MINUTE, today.getActualMaximum( Calendar.MINUTE ) );
			today.set( Calendar.SECOND, today.getActualMaximum( Calendar.SECOND ) );			

			if( endCal.before( today ) ) {				
				// handle switch between real months
				boolean isSameDate = startCal.get( Calendar.DAY_OF_MONTH ) == endCal.get( Calendar.DAY_OF_MONTH );
				if( isSameDate ||
						( startCal.get( Calendar.DAY_OF_MONTH ) == endCal.get( Calendar.DAY_OF_MONTH ) + 1 ) ) { 
					// Month span across years: start in December and end in January of the next
					// year gives abs(1*12 + 0 - 11) = 1.
					int monthDiff = Math.abs( ( endCal.get( Calendar.YEAR ) - startCal.get( Calendar.YEAR ) ) * 12
							+ endCal.get( Calendar.MONTH ) - startCal.get( Calendar.MONTH ) );
					// A zero span would never move the end date, so the loop runs only for periods
					// of at least one month. It steps whole periods until the end is no longer
					// before today.
					if( monthDiff > 0 ) {
						while( endCal.before( today ) ) {
							startCal.add( Calendar.MONTH, monthDiff );
							endCal.add( Calendar.MONTH, monthDiff );
						}
					}
				} else { // handle days or custom weeks
					// Day-based periods step forward by the day count from Cal.getDays until they
					// reach today.
					int daysDiff = Cal.getDays( startCal, endCal );
					while( endCal.before( today ) ) {
						startCal.add( Calendar.DAY_OF_MONTH, daysDiff );
						endCal.add( Calendar.DAY_OF_MONTH, daysDiff );
					}
				}
				// save the new period
				SharedPreferences.Editor editor = prefs.edit();
				// The moved period is saved so the next launch starts from it.
				editor.putLong( "eval_period_start", startCal.getTimeInMillis() );
				editor.putLong( "eval_period_end", endCal.getTimeInMillis() );
				editor.commit();
			}
		}
	}
	
	private void initCashflowPeriod() {
		// Cashflow range always starts as the current month plus the two before it, independent of
		// the chart range.
		cfStartCal = Calendar.getInstance();
		cfEndCal = Calendar.getInstance();
		
		cfStartCal.add( Calendar.MONTH, DEFAULT_MONTH_PERIOD_START_DIFFERENCE );
		Cal.setStartOfMonth( cfStartCal );
		Cal.setEndOfMonth( cfEndCal );
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		getMenuInflater().inflate( R.menu.menu_evaluation, menu );
		return super.onCreateOptionsMenu( menu );
	}

	/* (non-Javadoc)
	 * @see com.dalrevio.moneydroid.util.SimpleGestureFilter.SimpleGestureListener#onDoubleTap()
	 */
	@Override
	public void onDoubleTap() {
		
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		// Every item returns true, so the menu event counts as handled; bar, cashflow, period and
		// category filter are gated by App.isProFeatureOrAlert.
		if( item.getItemId() == R.id.menu_accounts ) {
			showAccountFilter();
			
		} else if( item.getItemId() == R.id.menu_preferences ) {
			startAnimatiedActivityForResult(
					new Intent( mContext, Preferences.class ),
					REQUEST_CODE_PREFERENCES
					);
			
		} else if( item.getItemId() == R.id.menu_categories ) {
			showCategoryFilter();
			
		} else if( item.getItemId() == R.id.menu_chart_bar ) {
			if( App.isProFeatureOrAlert( mContext) )
				buildCharts( MODE_BAR );
			
		} else if( item.getItemId() == R.id.menu_chart_pie ) {
			buildCharts( MODE_PIE );
			
		} else if( item.getItemId() == R.id.menu_chart_cashflow ) {
			if( App.isProFeatureOrAlert( mContext ))
				buildCharts( MODE_CASHFLOW );
			
		} else if( item.getItemId() == R.id.menu_period ) {
			if( App.isProFeatureOrAlert( mContext ))
				promptPeriodDialog();
		} else if( item.getItemId() == R.id.menu_customBalance ) {
			promptBalanceDialog();
		} else if( item.getItemId() == android.R.id.home ) {
			// Up navigation only closes this screen.
			finish();
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see com.dalrevio.moneydroid.util.SimpleGestureFilter.SimpleGestureListener#onSwipe(int)
	 */
	@Override
	public void onSwipe(int direction) {
		// Up and down swipes are ignored.
		switch (direction) {
		case SimpleGestureFilter.SWIPE_LEFT:
			// move one period forward
			movePeriod( 1 );
			break;
		case SimpleGestureFilter.SWIPE_RIGHT:
			// move one period back
			movePeriod( -1 );
			break;
		}		
	}

	public void promptBalanceDialog() {
		new CustomBalanceDialog( mContext, sdf ).show();
	}

	/**
	 * prompt the date range dialog
	 */
	private void promptPeriodDialog() {
		// Chosen dates apply to the range of the current mode. getDataFromDB then reloads, and in
		// cashflow mode the handler's buildCharts chains the cashflow load with the new
		// categories.
		PeriodDialog pd = new PeriodDialog( mContext, new PeriodDialog.OnDateSetListener() {			
			@Override
			public void onDateSet( Calendar start, Calendar stop ) {
				// set start and end date according to mode
				if( mode == MODE_CASHFLOW ) {
					// Both fields then point to the same Calendar objects, so a later movePeriod
					// in either mode shifts both ranges.
					cfStartCal = startCal = Cal.setStartOfDay( start );
					cfEndCal = endCal = Cal.setEndOfDay( stop );
					
				} else {
					// remember the chosen period
					SharedPreferences.Editor e = prefs.edit();
					// Only a chart-range choice is persisted for remember_period.
					e.putLong( "eval_period_start", start.getTimeInMillis() );
					e.putLong( "eval_period_end", stop.getTimeInMillis() );
					e.commit();

					startCal = Cal.setStartOfDay( start );
					endCal = Cal.setEndOfDay( stop );
				}
				
				getDataFromDB();
			}
		});

		// prefill dialog with present values
		if( mode == MODE_CASHFLOW ) {
			// Dialog is prefilled from the range of the current mode.
			pd.setStartDates( cfStartCal, cfEndCal );
		} else {
			pd.setStartDays( startCal, endCal );
		}
		
		pd.show();
	}
	
	/**
	 * shortcut to both refresh the chart and evaluate a cashflow change if the calendar has changed
	 */
	private void refresh() {
		// Cashflow mode rebuilds only the cashflow from the existing allCats; other modes reload
		// the chart data, which then rebuilds the views.
		if( mode == MODE_CASHFLOW ) {
			buildCharts( mode );
		} else {
			getDataFromDB();
		}
	}
	
	/**
	 * move the period by the given amount of periods and calls the refresh method
	 * @param i the amount of periods to move
	 */
	private void movePeriod( int i ) {
		// Works on the range of the current mode and mutates those Calendar objects in place.
		Calendar cal1, cal2;
		if( mode == MODE_CASHFLOW ) {
			cal1 = cfStartCal;
			cal2 = cfEndCal;
		} else {
			cal1 = startCal;
			cal2 = endCal;
		}
		
		// With a missing date, the range is set from what Cal.setStartOfMonth and setEndOfMonth
		// return and stored back; it is not shifted on this swipe.
		if( cal1 == null || cal2 == null ) {
			cal1 = Cal.setStartOfMonth( cal1 );
			cal2 = Cal.setEndOfMonth( cal2 );
			if( mode == MODE_CASHFLOW ) {
				cfStartCal = cal1;
				cfEndCal = cal2;
			} else {
				startCal = cal1;
				endCal = cal2;
			}
			
		} else if( Cal.isSameDayOfMonth( cal1, cal2 ) || 
		( cal1.get( Calendar.DAY_OF_MONTH ) == 15 && cal2.get( Calendar.DAY_OF_MONTH ) == 14 )) {
			// add months
			cal1.add( Calendar.MONTH, i );
			// Same day of month, or day 15 to day 14, moves by whole months and keeps the days.
			cal2.add( Calendar.MONTH, i );
				
		} else if( Cal.isWholeMonth( cal1, cal2 )) { 
			// move months
			cal1.add( Calendar.MONTH, i );
			// Shifting a whole month can leave the wrong end day: a period ending on day 28 of
			// February lands on day 28 of March, so both ends snap back to month bounds.
			cal2.add( Calendar.MONTH, i );
			
			// fix day of month on first and last day of month respectively
			Cal.setStartOfMonth( cal1 );
			Cal.setEndOfMonth( cal2 );
			
		} else { // move individual dates
			// extend beginning and end to full days
			Cal.setStartOfDay( cal1 );
			Cal.setEndOfDay( cal2 );
			
			// calculate difference between dates and apply period to dates
			int diffDays = (int) (( cal2.getTimeInMillis() - cal1.getTimeInMillis() + 3600 ) / (1000 * 60 * 60 * 24) );
			// Only the sign of i is used, so each call moves exactly one period length.
			diffDays = (i < 0 ? -1 : 1) * Math.abs( diffDays );
			
			// move days
			cal1.add( Calendar.DAY_OF_MONTH, diffDays );
			cal2.add( Calendar.DAY_OF_MONTH, diffDays );
		}

		refresh();
	}
	
	/**
	 * set the new mode
	 * @param mode
	 */
	private void saveMode( int mode ) {
		// Stored mode is what onCreate reads as the starting chart.
		prefs.edit().putInt( "default_chart", mode ).commit();
	}
	
	/**
	 * start an Intent for the category filter settings
	 */
	private void showCategoryFilter() {
		if( App.isProFeatureOrAlert( mContext ) ) {
			Intent intent = new Intent( mContext, CategoryFilterActivity.class );
			// Filter screens receive the chart start date as an int array.
			intent.putExtra( "date",
					Cal.getDateArray( startCal ));
			startAnimatiedActivityForResult( intent, REQUEST_CODE_CATEGORY_FILTER );
		}
	}
	
	/**
	 * start an Intent for the account filter settings
	 */
	private void showAccountFilter() {
		Intent intent = new Intent( mContext, AccountFilterActivity.class );
		intent.putExtra( "date",
				Cal.getDateArray( startCal ));
		startAnimatiedActivityForResult( intent, REQUEST_CODE_ACCOUNT_FILTER );
	}

	/**
	 * split the categories into income and expenses, fill them and calculate percentages and sums
	 * @param allCats
	 */
	private void splitCategories( List<MDCategory> allCats ) {
		List<MDCategory> catIn = new ArrayList<MDCategory>();
		List<MDCategory> catOut = new ArrayList<MDCategory>();
		// Sums are collected per side while zero-amount categories are dropped from both lists.
		int in = 0, out = 0;
		int inOcc = 0, outOcc = 0;
		for( MDCategory cat : allCats ) {
			if( cat.getAmount() == 0 )
				continue;
			
			if( cat.getAmount() < 0 ) {
				out += cat.getAmount();
				catOut.add( cat );
				outOcc += cat.getOccurrence();
			} else {
				in += cat.getAmount();
				catIn.add( cat );
				inOcc += cat.getOccurrence();
			}
		}
		
		int catInSize = catIn.size();
		int catOutSize = catOut.size();

		// calculate percentages regarding their share of the total
		if( out != 0 ) {
			// Each category gets its share of its own side: expenses -300 and -100 give out = -400
			// and shares 0.75 and 0.25.
			for( int i = 0; i < catOutSize; i++ ) {
				catOut.get( i ).setPercentage( Math.abs( (float) 
						catOut.get( i ).getAmount() / ((float) out )));
			}
		}
		if( in != 0 ) {
			for( int i = 0; i < catInSize; i++ ) {
				catIn.get( i ).setPercentage( Math.abs( (float) 
						catIn.get( i ).getAmount() / ((float) in )));
			}
		}
		
		// Combined volume for the in/out split: in 500 and out -400 give 900, so in gets 0.556 and
		// out 0.444.
		float total = in + Math.abs( out );
		
		// refresh evaluation lists
		expenseCats = catOut;
		revenueCats = catIn;
		
		// Any other preference value keeps the order in which the categories were loaded.
		if( prefs.getString( "eval_sort_by", "sort_by_amount" )
				.equals( "sort_by_amount" ) ) { // sort by amount, not occurrence
			Collections.sort( expenseCats, CategoryComparator.AMOUNT_RISE_COMPARATOR );
			Collections.sort( revenueCats, CategoryComparator.AMOUNT_FALL_COMPARATOR );
		}
		
		totalOutCat.setAmount( out );
		totalOutCat.setOccurrence( outOcc );
		totalInCat.setAmount( in );
		totalInCat.setOccurrence( inOcc );
		
		if( total != 0 ) {
			totalOutCat.setPercentage( (float) Math.abs( out ) / total );
			totalInCat.setPercentage( (float) Math.abs( in ) / total );
			
		} else {
			// With no amounts at all, both totals show a full share rather than dividing by zero.
			totalOutCat.setPercentage( 1.0F );
			totalInCat.setPercentage( 1.0F );
		}
	}

	private void buildCharts( int mode ) {
		this.mode = mode;
		// Sorting allCats here also orders the balance chart, which getBalanceCats builds from it.
		MDC.sortCategoryList( mContext, allCats );
		switch( mode ) {
		case MODE_BAR :
			saveMode( mode );
			setTitle();
			buildBarCharts();
			break;
			
		case MODE_PIE :
			saveMode( mode );
			setTitle();
			buildPieCharts();
			break;

		case MODE_LEGEND :
			saveMode( mode );
			setTitle();
			buildLegendsOnly();
			break;
			
		case MODE_CASHFLOW :
			// Cashflow views appear later, when MESSAGE_CASHFLOW arrives; until then the old
			// content stays on screen.
			setTitle( cfStartCal, cfEndCal );
			getCashFlowDataFromDB();
		}
	}

	private void buildLegendsOnly() {
		ll_charts.removeAllViews();

		initChartLL();
		ll_charts.addView( getTitleTV( CHART_TYPE_OUT ) );
		ll_charts.addView( ll_chart,
				getParams( true, false, Gravity.CENTER, MARGIN_CHART_LEFT, 10, MARGIN_CHART_RIGHT, 30 ) );
		buildLegend( expenseCats, CHART_TYPE_OUT, true );

		initChartLL();
		ll_charts.addView( getTitleTV( CHART_TYPE_IN ) );
		ll_charts.addView( ll_chart,
				getParams( true, false, Gravity.CENTER, MARGIN_CHART_LEFT, 10, MARGIN_CHART_RIGHT, 30 ) );
		buildLegend( revenueCats, CHART_TYPE_IN, true );

		initChartLL();
		ll_charts.addView( getTitleTV( CHART_TYPE_TOTAL ) );
		ll_charts.addView( ll_chart,
				getParams( true, false, Gravity.CENTER, MARGIN_CHART_LEFT, 10, MARGIN_CHART_RIGHT, 8 ) );
		buildLegend( getBalanceCats(), CHART_TYPE_TOTAL, false );

		ll_charts.addView( getSumTV( CHART_TYPE_TOTAL ) );
	}

	/**
	 * empty recent bars, get all categories and draw them in new horizontal linear layout
	 */
	private void buildBarCharts() {
		// Lists without categories add nothing, because buildBarChart returns early for them.
		ll_charts.removeAllViews();
		
		buildBarChart( expenseCats, CHART_TYPE_OUT, true );
		buildBarChart( revenueCats, CHART_TYPE_IN, true );
		buildBarChart( getBalanceCats(), CHART_TYPE_TOTAL, false );
		ll_charts.addView( getSumTV( CHART_TYPE_TOTAL ));
	}

	private void buildPieCharts() {
		ll_charts.removeAllViews();
		
		buildPieChart( expenseCats, CHART_TYPE_OUT, true );
		buildPieChart( revenueCats, CHART_TYPE_IN, true );
		buildPieChart( getBalanceCats(), CHART_TYPE_TOTAL, false );
		ll_charts.addView( getSumTV( CHART_TYPE_TOTAL ));
	}

	/**
	 * draw a pie chart
	 * @param cats
	 * @param type
	 * @param showExpectations [true] will show expectations below the category
	 */
	private void buildPieChart( List<MDCategory> cats, int type, boolean showExpectations ) {
		// Empty lists get neither a heading nor a box.
		if( cats.isEmpty() )
			return;
		
		initChartLL();
		
		// prepare view
		int d = (int) ( getWindow().getWindowManager().getDefaultDisplay().getWidth() * .70f );
		int h = (int) ( getWindow().getWindowManager().getDefaultDisplay().getHeight() * .70f );
		if( d < h )
			h = d;
		else
			d = h;
		
		PieChartView pie = new PieChartView( mContext, cats, d );
		ll_charts.addView( getTitleTV( type ));
		ll_chart.addView( pie );
		ll_chart.setGravity( Gravity.CENTER_HORIZONTAL );
		buildLegend( cats, type, showExpectations );
		ll_charts.addView( ll_chart, getParams( true, false, Gravity.CENTER, MARGIN_CHART_LEFT, 10,
				MARGIN_CHART_RIGHT, type == CHART_TYPE_TOTAL ? 8 : 30));
	}

	/**
	 * draw a bar chart chart
	 * @param cats
	 * @param type
	 * @param showExpectations
	 */
	private void buildBarChart( List<MDCategory> cats, int type, boolean showExpectations ) {
		if( cats.isEmpty() )
			return;
		
		// Compressed bar charts are the default when the preference is unset.
		boolean isCompressed = PrefUtil.isTrue( "eval_compress_bar_chart", true );

		LinearLayout mainChart = new LinearLayout( mContext );
		LinearLayout.LayoutParams barParams = getParams( false, false, Gravity.LEFT, 0, 0, 0, 5 );
		initChartLL();
		
		ll_charts.addView( getTitleTV( type ));
		
		// Inside the box, bars come first, then the legend, then for income and expense the sum
		// line and sum.
		ll_chart.addView( mainChart );
		buildLegend( cats, type, showExpectations );
		
		ll_chart.setPadding( PADDING_CHART, PADDING_CHART, PADDING_CHART, PADDING_CHART );
		ll_charts.addView( ll_chart, getParams( true, true, Gravity.CENTER, 
				MARGIN_CHART_LEFT, 10, MARGIN_CHART_RIGHT,
				type == CHART_TYPE_TOTAL ? 8 : 30 ));
		
		// Measured from ll_charts after the box was added; this call also resets MIN_BAR_WIDTH to
		// half of the result.
		int maxBarWidth = getMaxBarWidth( ll_charts );
		mainChart.setOrientation( LinearLayout.VERTICAL );
		
		// The total chart shows one stacked row for income and one for expenses. Shares are
		// counted within each side, and the larger side spans the full width. With width 1000, in
		// 800 and out -400, income gets 1000 and expenses abs(1000 × -400 / 800) + 1 = 501.
		if( type == CHART_TYPE_TOTAL ) {
			float totalIn = 0, totalOut = 0;
			
			List<MDCategory> incats = new ArrayList<MDCategory>();
			List<MDCategory> outcats = new ArrayList<MDCategory>();
			
			for( MDCategory c : cats ) {
				if( c.getAmount() < 0 ) {
					totalOut += c.getAmount();
					outcats.add( c );
					
				} else {
					totalIn += c.getAmount();
					incats.add( c );
				}
			}
			
			// calculate percentages for income and expenses respectively
			for( int i = 0; i < incats.size(); i++ )
				incats.get( i ).setPercentage( Math.abs( incats.get( i ).getAmount() / totalIn ));
			
			for( int i = 0; i < outcats.size(); i++ )
				outcats.get( i ).setPercentage( Math.abs( outcats.get( i ).getAmount() / totalOut ));
			
			// calulate relative widths, relative to the greater balance
			int maxBarWidthIn, maxBarWidthOut;
			if( totalIn > Math.abs( totalOut )) {
				maxBarWidthIn = maxBarWidth;
				maxBarWidthOut = (int) Math.abs(( maxBarWidth * totalOut ) / totalIn ) + 1;
			} else {
				maxBarWidthIn = (int) Math.abs(( maxBarWidth * totalIn ) / totalOut ) + 1;
				maxBarWidthOut = maxBarWidth;
			}
			
			mainChart.addView( getTotalBarBalanceLL( incats, maxBarWidthIn ));
			mainChart.addView( getTotalBarBalanceLL( outcats, maxBarWidthOut ));
			
		} else {
			// find the highest percentage
			float highestPercentage = 0;
			for( MDCategory cat : cats ) {
				if( cat.getPercentage() > highestPercentage )
					highestPercentage = cat.getPercentage();
			}
			
			// Stretches bars so the largest share fills the full width: width 1000 and a highest
			// share of 0.5 give a factor of 2000, and a 0.25 category is 500 wide.
			float strechFactor = highestPercentage != 0 ? (float) maxBarWidth * ( 1.0F / highestPercentage ) : 1;
			for( MDCategory cat : cats ) {
				int width = (int) ( cat.getPercentage() * strechFactor );

				if( isCompressed ) {// compressed charts show the category name above the bar
					TextView name_tv = new TextView( mContext );
					name_tv.setTextAppearance( mContext, R.style.BarText );
					name_tv.setText( " " + cat.getName() + " [" + cat.getOccurrence() + "x]" );
					mainChart.addView( name_tv );
				}
				
				BarView longBar_tv = new BarView( mContext );
				longBar_tv.setBackgroundColor( cat.getColor() );
				// A zero width is raised to 1 so each category keeps a visible bar.
				longBar_tv.setWidth( width != 0 ? width : 1 );
				longBar_tv.setLayoutParams( barParams );
				
				// Uncompressed bars carry only the name, because the concatenation belongs to the
				// else branch. Compressed bars carry the amount and share, with the name shown
				// above.
				String amountText = !isCompressed ? 
						cat.getName() :
						MDC.formatCurrency( cat.getAmount() ) 
					+ " (" + MDC.formatPercentage( cat.getPercentage() ) + "%)";
				
				// Narrow bars get their text in a row beside them; wide bars hold the text
				// themselves.
				if( width < MIN_BAR_WIDTH ) {
					TextView percent_tv = new TextView( mContext );
					percent_tv.setText( amountText );
					percent_tv.setTextAppearance( mContext, R.style.PercentText );
					percent_tv.setGravity( Gravity.CENTER );
					percent_tv.setPadding( 5, 0, 0, 0 );
					
					LinearLayout shortBar_tv = new LinearLayout( mContext );
					shortBar_tv.setLayoutParams( getParams( true, false, Gravity.CENTER, 0, 0, 0, 0 ));
					shortBar_tv.addView( longBar_tv );
					shortBar_tv.addView( percent_tv );
					
					mainChart.addView( shortBar_tv );
					
				} else {
					longBar_tv.setHorizontallyScrolling( true );
					longBar_tv.setTextAppearance( mContext, R.style.PercentText );
					longBar_tv.setGravity( Gravity.CENTER );
					longBar_tv.setText( amountText );				
					mainChart.addView( longBar_tv );
					
				}
			}
		}
	}

	/**
	 * build the legend for income or outcome categories
	 * @param cats
	 * @param type 
	 * @param showExpectations 
	 */
	private void buildLegend( List<MDCategory> cats, int type, boolean showExpectations ) {
		// Appends to the current ll_chart. The total type skips the sum line and sum, because the
		// callers add the overall total to ll_charts instead.
		ll_chart.addView( getLegendTL( cats, type, showExpectations ));
		
		if( type != CHART_TYPE_TOTAL ) {
			ll_chart.addView( getSumLineTV() );
			ll_chart.addView( getSumTV( type ) );
		}
	}

	/**
	 * Clones the nonzero categories so that setting balance percentages does not change the
	 * objects shown in the expense and revenue charts. Percentage is the share of all absolute
	 * amounts, and relative percentage is the share of income at one decimal: -250 against income
	 * 1000 gives 250.5, truncated to 250, so 25.0. With zero income both values stay as cloned.
	 */
	private List<MDCategory> getBalanceCats() {
		List<MDCategory> catBalance = new ArrayList<MDCategory>();
		float total = 0, in = totalInCat.getAmount();
		for( MDCategory c : allCats ) {
			if( c.getAmount() != 0 ) {
				catBalance.add( (MDCategory) c.clone() );
				total += Math.abs( c.getAmount() );
			}
		}
		if( in != 0 ) {
			for( int i = 0; i < catBalance.size(); i++ ) {
				catBalance.get( i ).setPercentage(
						Math.abs( catBalance.get( i ).getAmount() / total ));
				catBalance.get( i ).setRelativePercentage(
						(int) ( Math.abs( catBalance.get( i ).getAmount()) / in * 1000 + 0.5f ) / 10f );
			}
		}
		return catBalance;
	}
	
	/**
	 * fetch data from DB
	 */
	private void getDataFromDB() {
		// Turned off by the handler once the load's message arrives.
		setProgressBarIndeterminateVisibility( true );
		// A Thread object can be started only once, so each load after the first starts a new one
		// on the same runnable. Its run() is synchronized: a request while a load is still running
		// loads again after it.
		if( chartThread == null || chartThread.getState() != Thread.State.NEW ) {
			chartThread = new Thread( databaseRunnable );
		} 
		chartThread.start();
	}
	
	Thread chartThread;

	private void getCashFlowDataFromDB() {
		setProgressBarIndeterminateVisibility( true );
		if( cashflowThread == null || cashflowThread.getState() != Thread.State.NEW ) {
			cashflowThread = new Thread( cashFlowRunnable );
		} 
		cashflowThread.start();
	}
	
	private void showCashFlow() {
		// Runs on the UI thread after cashFlowRunnable has built its views, and replaces all
		// content with the heading and the cashflow view.
		ll_charts.removeAllViews();

		ll_charts.addView( getTitleTV( getString( R.string.menu_cashflow )));
		ll_charts.addView( cf.getView() );
	}	
	
	private LinearLayout.LayoutParams getParams( boolean width_fillParent, boolean height_fillParent, int gravity,
			int margin_left, int margin_top, int margin_right, int margin_bottom) {
		// Each flag picks FILL_PARENT or WRAP_CONTENT for its dimension; margins are pixels and
		// gravity is the position inside the parent LinearLayout.
		LinearLayout.LayoutParams params = 
			new LinearLayout.LayoutParams(
					width_fillParent ? LinearLayout.LayoutParams.FILL_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT,
					height_fillParent ? LinearLayout.LayoutParams.FILL_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT
			   );
		params.setMargins( margin_left, margin_top, margin_right, margin_bottom );
		params.gravity = gravity;
		return params;
	}

	/**
	 * get a plain TextView with a horizontal 3dp heightened line for separation
	 * @return
	 */
	private TextView getSumLineTV() {
		TextView tv = new TextView( mContext );
		// Right-aligned rule 120 px wide and 3 px high that separates the legend from the sum
		// below it.
		tv.setLayoutParams(getParams( false, false, Gravity.RIGHT, 0, MARGIN_SUM_LINE_TOP, MARGIN_SUM_RIGHT, 3 ));
		tv.setWidth( SUM_LINE_WIDTH );
		tv.setHeight( 3 );
		tv.setBackgroundResource( R.drawable.table_line );
		return tv;
	}

	/**
	 * the TextView including the summed income, outgoing or total amount
	 * @param type 
	 * @return
	 */
	@SuppressWarnings("deprecation")
	private TextView getSumTV( int type ) {
		TextView tv = new TextView( mContext );
		tv.setTextSize( 20 );
		tv.setLayoutParams( getParams( false, false, Gravity.RIGHT, 0, 0, MARGIN_SUM_RIGHT, 0 ));
		tv.setSingleLine();
		switch( type ) {
		case CHART_TYPE_IN :
			tv.setText( "+" + MDC.formatCurrency( totalInCat.getAmount() ));
			tv.setTextColor( Color.GREEN );
			break;
			
		case CHART_TYPE_OUT :
			tv.setText( MDC.formatCurrency( totalOutCat.getAmount() ));
			tv.setTextColor( Color.RED );
			break;
			
		case CHART_TYPE_TOTAL :
			// Out is negative, so adding gives the balance: 500 + -400 = 100 in green; only a
			// negative balance is red.
			long total = totalInCat.getAmount() + totalOutCat.getAmount();
			tv.setText( getString( R.string.main_total ) + ": " + MDC.formatCurrency( total ));
			tv.setTextSize( 30 );			
			if( total < 0 ) {
				tv.setTextColor( Color.RED );
			} else {
				tv.setTextColor( Color.GREEN );
			}
		}

		return tv;
	}
	
	/**
	 * create a TextView in specific style with a heading title
	 */
	private TextView getTitleTV( String title ) {
		TextView tvw = new TextView( mContext );
		// Heading for a free text, used for the cashflow.
		tvw.setLayoutParams( getParams( false, false, Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0 ));
		tvw.setTextSize( 30 );
		tvw.setTypeface( Typeface.DEFAULT_BOLD );
		tvw.setText( title );
		return tvw;
	}
	
	/**
	 * generic heading for income/outgoing/total
	 * @return
	 */
	private TextView getTitleTV( int type ) {
		TextView tvw = new TextView( mContext );
		tvw.setLayoutParams( getParams( false, false, Gravity.CENTER_HORIZONTAL, 0, 0, 0, 0 ));
		tvw.setTextSize( 30 );
		tvw.setTypeface( Typeface.DEFAULT_BOLD );
		// An unknown type leaves the heading empty.
		switch( type ) {
		case CHART_TYPE_IN :
			tvw.setText( R.string.eval_in );
			break;
			
		case CHART_TYPE_OUT :
			tvw.setText( R.string.eval_out );
			break;
			
		case CHART_TYPE_TOTAL :
			tvw.setText( R.string.main_total );
			break;
		}
	
		return tvw;
	}
	
	/**
	 * returns a margin-right and -bottom padded top and left-gravitated TextView with the
	 * legend for the given category
	 * @param cats
	 * @return
	 */
	@SuppressLint("ResourceAsColor")
	private View getLegendTL( List<MDCategory> cats, int type, boolean showExpectations ) {
		// Nonempty lists return a horizontal scroll view around the table so that wide legends
		// scroll instead of being clipped; empty lists return a bare empty table.
		HorizontalScrollView hsv = new HorizontalScrollView( mContext );
		
		TableLayout tl = new TableLayout( mContext );
		if( !cats.isEmpty() ) {
			boolean isCompressed = PrefUtil.isTrue( "eval_compress_bar_chart", true );
			
			hsv.setLayoutParams( getParams( false, false, Gravity.CENTER, 0, MARGIN_LEGEND_TL, 0, 0 ) );		
			tl.setLayoutParams( getParams( true, true, Gravity.CENTER, 0, 0, 0, 0 ));
			
			TableRow.LayoutParams trparams = new TableRow.LayoutParams(
					TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
			
			tl.setGravity( Gravity.CENTER_HORIZONTAL );
			
			// prepare predictions
			Calendar nowCal = Calendar.getInstance();
			// Current date moved into the start month keeps the current day and time. It is before
			// now only when that month lies in the past, which sets pastPeriod.
			Calendar expectCal = Calendar.getInstance(); // expectations
			int maxExpectDays = 0;
			if( startCal != null ) {
				expectCal.set( Calendar.MONTH, startCal.get( Calendar.MONTH ));
				expectCal.set( Calendar.YEAR, startCal.get( Calendar.YEAR ));
				maxExpectDays = expectCal.getActualMaximum( Calendar.DAY_OF_MONTH );
			} else {
				showExpectations = false; // cannot display the expectation without knowing the period
			}
			boolean pastPeriod = expectCal.before( nowCal ); // check if period is in the past
			int todayDayOfMonth = nowCal.get( Calendar.DAY_OF_MONTH );
			int maxDaysOfMonth = nowCal.getActualMaximum( Calendar.DAY_OF_MONTH );
			
			for( MDCategory cat : cats ) {
				// skip single categories if we only display bar charts; unless they have an expectation
				if( isCompressed && mode == MODE_BAR &&
						!cat.isShowPrediction() && type != CHART_TYPE_TOTAL )
					continue;
				
				TableRow tr = new TableRow( mContext );
				
				BarView color_tv = new BarView( mContext );
				// A 30 px swatch in the category colour starts each row.
				color_tv.setWidth( 30 );
				color_tv.setTextColor( cat.getColor() );
				color_tv.setText( "|" );
				color_tv.setBackgroundColor( cat.getColor() );
				color_tv.setText( " " );
					
				TextView category_tv = new TextView( mContext );
				category_tv.setText( " " + cat.getOccurrence() + "x " + cat.getName() );
				
				// Dividing by 100 here and multiplying by 100 inside the rounding cancel out.
				// Amount -3000 on day 10 of a 30-day month gives -30, so the average is -30 / 10 ×
				// 100 = -300 per day and the prediction is -30 / 10 × 30 × 100 = -9000.
				float avgAmountDay = ((float) cat.getAmount() / 100 );
				
				TextView amount_tv = new TextView( mContext );
				amount_tv.setText( " " + MDC.formatCurrency( cat.getAmount() ));
				amount_tv.setSingleLine();
				amount_tv.setEllipsize( TextUtils.TruncateAt.MARQUEE );
				amount_tv.setGravity( Gravity.RIGHT );
				
				TextView percentage_tv = new TextView( mContext );
				percentage_tv.setSingleLine();
				percentage_tv.setEllipsize( TextUtils.TruncateAt.MARQUEE );
				percentage_tv.setGravity( Gravity.RIGHT );
				
				// Total rows show the share relative to income and colour by sign. Other rows
				// round the share to one decimal: 0.3456 becomes 345.6 + 0.5, truncated to 346, so
				// 34.6.
				if( type == CHART_TYPE_TOTAL ) {
					percentage_tv.setText( " (" + cat.getRelativePercentage() + "%)");
					if( cat.getAmount() < 0 ) {
						amount_tv.setTextColor( Color.RED );
						percentage_tv.setTextColor( Color.RED );
					} else {
						amount_tv.setTextColor( Color.GREEN );
						percentage_tv.setTextColor( Color.GREEN );
					}
				} else {
					percentage_tv.setText( " (" + ((float)(int)( cat.getPercentage() * 1000 + 0.5f )) / 10f + "%)" );
				}
				
				tr.addView( color_tv );
				tr.addView( category_tv );
				tr.addView( amount_tv );
				tr.addView( percentage_tv );
				tl.addView( tr );
				
				// add second tableRow with expectation data
				if( cat.isShowPrediction() && showExpectations ) {
					TableRow tr2 = new TableRow( mContext );
					
					BarView color2_tv = new BarView( mContext );
					color2_tv.setWidth( 10 );
					
					TextView category2_tv = new TextView( mContext );
					String average = "\u00d8: " // avg amount per day
						+ MDC.formatCurrency( Math.round( avgAmountDay
								/ (pastPeriod ? maxExpectDays : todayDayOfMonth)
								* 100 ))
						+ "/" + getString( R.string.eval_day ); 
					// Past periods divide by the days of their month and show no prediction; the
					// current month divides by today's day and projects to the month's length.
					String prediction = pastPeriod ? "" : 
						", " + MDC.formatCurrency( Math.round( avgAmountDay
								/ todayDayOfMonth * maxDaysOfMonth * 100 )) // prediction
						+ " " + getString( R.string.eval_expected );
					
					category2_tv.setText( average + prediction );
					// The expectation text spans the name, amount and percentage columns under the
					// narrow spacer.
					trparams.span = 3;
					category2_tv.setLayoutParams( trparams );
					
					tr2.addView( color2_tv );
					tr2.addView( category2_tv );
					tl.addView( tr2 );
				}
			}
	
			hsv.addView( tl );
			return hsv;
		}
		return tl;
	}

	/**
	 * LinearLayout containing the already mentioned single bar views
	 * @param cats
	 * @param maxWidth
	 * @return
	 */
	@SuppressLint("ResourceAsColor")
	private LinearLayout getTotalBarBalanceLL( List<MDCategory> cats, int maxWidth ) {
		// One row of bars laid side by side, each as wide as its share of maxWidth: share 0.25 of
		// 501 gives 125.
		LinearLayout totalBar = new LinearLayout( mContext );
		LinearLayout.LayoutParams barParams = getParams( false, false, Gravity.LEFT, 0, 0, 0, 5 );
		totalBar.setLayoutParams( getParams( true, false, Gravity.LEFT, 0, 0, 0, 0 ));
		
		for( int i = 0; i < cats.size(); i++ ) {
			BarView bar = new BarView( mContext );
			bar.setBackgroundColor( cats.get( i ).getColor() );
			bar.setLayoutParams( barParams );
			bar.setText( cats.get( i ).getName() );
			bar.setTextAppearance( mContext, R.style.BarText );
			bar.setGravity( Gravity.CENTER );
			bar.setSingleLine();
			bar.setPadding( 2, 0, 2, 0 );
			bar.setHeight( BAR_HEIGHT );
			bar.setWidth( (int) ( cats.get( i ).getPercentage() * maxWidth ));
			
			totalBar.addView( bar );
		}
		return totalBar;
	}

	/**
	 * calculates the width available for a bar in an edge-to-edge bar chart 
	 * @param v 
	 * @return
	 */
	private int getMaxBarWidth( View v ) {
		// Screen width 1080 gives 1080 - 3 - 5 - 30 = 1042, and MIN_BAR_WIDTH becomes 521.
		int w = ( v.getWidth() 
				- MARGIN_CHART_LEFT 
				- MARGIN_CHART_RIGHT
				- PADDING_CHART * 2 
				);

		MIN_BAR_WIDTH = w / 2;
		return w;
	}
	
	private List<MDCategory> getTotalCats() {
		// Income total first, then expense total.
		List<MDCategory> totalCats = new ArrayList<MDCategory>();
		totalCats.add( totalInCat );
		totalCats.add( totalOutCat );
		return totalCats;
	}

	private void setTitle() {
		// Both dates null means the whole history; one missing date is shown as "*" by the
		// overload below.
		if( startCal == null && endCal == null ) {
			setTitle( getString( R.string.main_all_entries ));
		} else {
			setTitle( startCal, endCal );
		}
	}
	
	/**
	 * set the activity's title with the given period
	 * @param start
	 * @param end
	 */
	private void setTitle( Calendar start, Calendar end ) {
		// Builds "start - end" with the preferred date format, using "*" for a missing side.
		String date = "";
		if( start != null ) {
			date += sdf.format( start.getTime() );
		} else {
			date += "*";
		}
		date += " - ";
		if( end != null ) {
			date += sdf.format( end.getTime() );
		} else {
			date += "*";
		}
		setTitle( date );
	}

	/**
	 * startActivityForResult with animation
	 * @param intent
	 * @param requestCode
	 */
	private void startAnimatiedActivityForResult( Intent intent, int requestCode ) {
		startActivityForResult( intent, requestCode );
		// Forward slide; onActivityResult plays the reverse when the child returns.
		overridePendingTransition( R.anim.slide_in_right, R.anim.slide_out_left );
	}
}
