package com.dalrevio.moneydroid.util;

/**
 * String values are the persisted preference and extra keys. Renaming a constant is harmless, but
 * changing a value orphans stored settings, and all values must stay distinct.
 */
public class KEY {
	// -----------------------
	// properties of preferences
	// and Intent-Extras
	// Intents are typically transferred from Activity A to B
	// through Intents.EXTRA fields or through a Bundle
	// -----------------------

	/**
	 * Preference to show form on startup of the application
	 */
	public static final String SHOW_FORM_ON_STARTUP = "show_form_on_startup";

	/**
	 * Last used currency-format
	 */
	public static final String CURRENCY = "currency";

	/**
	 * Last used decimal seperator ("," or ".")
	 */
	public static final String DECIMAL_SEPERATOR = "decimal_seperator";
	
	/**
	 * Decide if running balances should be shown
	 */
	public static final String SHOW_RUNNING_BALANCE = "show_running_balance";

	/**
	 * Sort for items
	 */
	public static final String ITEM_SORT = "item_sort";

	/**
	 * Compile-time constants referenced by qualified name, so the array is filled correctly even
	 * though they are declared further down. The order follows the 1, 2, 3 in their names.
	 */
	public static final String[] BALANCE_TYPES = { KEY.BALANCE_TYPE_1MONTH, 
													KEY.BALANCE_TYPE_2RUNNING_TODAY,
													KEY.BALANCE_TYPE_3RUNNING_MONTH };

	/**
	 * Path to the selected databasefile to be restored as String <br>
	 * Preference
	 **/
	public static final String RESTORE_SQL = "restore_sql";

	/** <b>show statusbar</b> (true / false) */
	public static final String SHOW_STATUS_BAR = "show_status_bar";

	/**
	 * The theme the user chose the last time.<br>
	 * System will use this as a base for the widget theme too.
	 */
	public static final String THEME = "theme";
	
	/**
	 * Preference that describes if a statusbar balance should be shown on main entires view
	 */
	public static final String MAIN_SHOW_TITLEBAR_BALANCE = "main_show_titlebar_balance";

	/**
	 * Whether the "clone with today`s date" option should be enabled 
	 */
	public static final String FORM_CLONE_WITH_TODAY = "clone_with_today";

	public static final String FORM_ASK_FOR_CALENDAR_REMINDER = "ask_for_calendar_reminder";

	/**
	 * Count how often a Hint was shown. <br>
	 * (different form forms.)
	 */
	public static final String HINT_COUNTER = "hint_counter";

	public static final String HINT_COUNTER_RESET = "reset_hint_counter";

	/**
	 * Preference to disable changing of orientation yes / no  <br>
	 * {@value}
	 */
	public static final String ORIENTATION_CHANGE_ALLOWED = "orientation_change_allowed";
	
	/**
	 * true -> display movements between two accounts <br>
	 * {@value}
	 */
	public static final String INCLUDE_TRANSFERS = "include_transfers";
	
	/**
	 * true -> use QWERTY on form <br>
	 * {@value}
	 */
	public static final String POPUP_KEYBOARD = "form_popup_keyboard";

	public static final String ORIENTATION_SAVED = "orientation_saved";

	/**
	 * AbstractPasswordPreference-saved value if password is active
	 */
	public static final String PASSWORD = "password_string";

	/**
	 * AbstractPasswordPreference-saved value <br>
	 * if is not exists or "" -> no password set
	 */
	public static final String PASSWORD_CHECK = "password";

	/**
	 * {@value} <br>
	 * The last version code of MoneyDroid that was installed.
	 */
	public static final String LAST_VERSION_CODE = "version_code";

	public static final String LICENSE = "license";
	// ------------------------
	// application parameters, no preferences
	// ------------------------

	/**
	 * Category to be restored as String (example: Food) [Preference]
	 **/
	public static final String CATEGORY_NEW = "category_new";

	/**
	 * Account to be restored as String (example: Netbank) [Preference]
	 */
	public static final String ACCOUNT_NEW = "account_new";

	public static final String LAST_CATEGORY = "last_category";

	/**
	 * Every new Entry takes the last used account as standard-item
	 */
	public static final String LAST_ACCOUNT = "last_account";

	/**
	 * the order how the categories should be sorted
	 */
	public static final String CATEGORIES = "categories";

	/**
	 * the Accounts for charts and so on...
	 */
	public static final String ACCOUNTS = "accounts";

	/** Start-date for the time-span <br>
	 * {@value} <br> */
	public static final String EVAL_PERIOD_START = "eval_period_start";

	/** End-date for the time-span
	 * <br> {@value} */
	public static final String EVAL_PERIOD_END = "eval_period_end";

	/**
	 * Ids of all accounts (even for multiline listview)
	 */
	public static final String CHOSEN_ACCOUNTS = "chosen_accounts";
	
	public static final String SHOW_ADDED_ENTRY = "show_added_entry";
	
	/**
	 * Value spelled as in the stored key; FC_OCCURED_SUPPRESS shares the prefix.
	 */
	public static final String FC_OCCURED = "fc_occured";

	public static final String FC_OCCURED_SUPPRESS = "fc_occured_suppress";

	/**
	 * This variable indicates if a user can be asked again if he wants to be
	 * reminded about forecasted entries
	 */
	public static final String FC_LAST_OCCURENCE = "fc_last_occurence";
	
	/**
	 * Widget parameters: display this account (id) in widget
	 */
	public static final String WIDGET_ACCOUNT = "widget_account";
	public static final String WIDGET_ACCOUNT_NAME = "widget_account_name";
	/**
	 * Word order of the value differs from the constant name.
	 */
	public static final String WIDGET_PREDICTION_INCLUDED = "widget_include_prediction";
	public static final String WIDGET_USE_RUNNING_BALANCE = "widget_running_balance";
	
	public static final String IMPORT_DATE_FORMAT = "import_date_format";
	public static final String IMPORT_CURRENCY_FORMAT = "import_currency_format";
	
	public static final String IMPORT_FILE = "import_file";
	
	public static final String SHOW_PAYEE_FIELD = "show_payee_field";
	
	
	public static final String LANGUAGE = "language";
	public static final String USE_CUSTOM_LANGUAGE = "use_custom_language";
	
	public static final String AUTOSAVE_INTERVAL = "autosave_interval";
	public static final String AUTOSAVE_NOTIFY = "autosave_notify";
	
	public static final String AUTOSAVE_NEW = "autosave_new";
	
	public static final String CLEAR_BACKUPS = "clear_backups";

	public static final String SAFETY_BACKUPS = "safety_backups";

	/** preference for import - should our own DB be wiped */
	public static final String DELETE_DB = "delete_db";

	public static final String CREATE_DEFAULT_ENTRIES = "create_default_entries";
	
	public static final String BACKUP_SQL = "backup_sql";

	/** user-chosen date format */
	public static final String DATE_FORMAT = "date_format";

	public static final String CSV_DATE_FORMAT = "csv_date_format";
	
	public static final String CSV_SEPARATOR = "csv_separator";

	/** CSV */
	public static final String CSV_EXPORT_LAST_ITEM_ID = "csv_export_id";

	public static final String CSV_EXPORT = "csv_export";
	
	public static final String CSV_IMPORT = "csv_import";

	/** CSV */
	public static final String CSV_EXPORT_NEW = "csv_export_new";

	/** QIF */
	public static final String QIF_EXPORT_LAST_ITEM_ID = "qif_export_id";

	public static final String QIF_EXPORT = "qif_export";
	
	public static final String QIF_IMPORT = "qif_import";

	/** QIF */
	public static final String QIF_EXPORT_NEW = "qif_export_new";
	
	/** dropbox */
	
	public static final String DROPBOX_LOGIN = "dropbox_login";

	public static final String DROPBOX_SCREEN_TITLE = "dropbox_screen_title";

	public static final String DROPBOX_ACCOUNT_NAME = "dropbox_account_name";
	
	public static final String DROPBOX_BACKUP = "dropbox_backup";
	
	public static final String DROPBOX_RESTORE = "dropbox_restore";
	
	public static final String DROPBOX_MAX_SPACE = "dropbox_max_space";
	
	public static final String DROPBOX_USED_SPACE = "dropbox_used_space";
	
	/**
	 * The value is "autosave_last", without "time".
	 */
	public static final String AUTOSAVE_LAST_TIME = "autosave_last";
	
	public static final String AUTOSAVE = "autosave";
	
	
	public static final String CUSTOM_ACCOUNTS_LIST = "custom_accounts";

	public static final String CUSTOM_ACCOUNTS_COUNT = "custom_accounts_count";

	
	public static final String EVAL_SORT_BY = "eval_sort_by";
	
	/**
	 * The value has no "eval_" prefix.
	 */
	public static final String EVAL_REMEMBER_PERIOD = "remember_period";

	
	public static final String EVAL_COMPRESS_BAR_CHART = "eval_compress_bar_chart";

	public static final String EVAL_SHOW_CASHFLOW_SUM = "eval_show_cashflow_sum";

	public static final String DEFAULT_CHART = "default_chart";
	
	/**
	 * Preference to dont ask about user-feedback again
	 */
	public static final String FEEDBACK_SUPPRESS = "feedback_suppress";

	/**
	 * Preference that stores the unix-time when the user was last asked for
	 * Feedback
	 */
	public static final String FEEDBACK_LAST_CHECK = "feedback_last_check";
	
	/**
	 * Send DebugLogs via e-mail
	 */
	public static final String SEND_LOGS = "send_logs";

	/**
	 * Delete all Logs of the Debug-repo
	 */
	public static final String DELETE_LOGS = "delete_logs";

	// -----------------------
	// balance type switch
	// -----------------------

	/***
	 * represents one month balance. should only watch how much money I have
	 * left this month.
	 */
	public static final String BALANCE_TYPE_1MONTH = "balance_type_month";

	/**
	 * Represents a type of balance that you can use for a running balance in
	 * the future. Like a forecast.
	 */
	public static final String BALANCE_TYPE_2RUNNING_TODAY = "balance_type_running_today";
	/**
	 * Third entry of BALANCE_TYPES.
	 */
	public static final String BALANCE_TYPE_3RUNNING_MONTH = "balance_type_running_month";
	
}
