/*
 * Holds the database name, the five table names and each table's column names as string constants,
 * plus one int constant that names nothing. Constants are grouped by table, and each value is the
 * exact column text. Renaming a value changes the column that reads and writes go to, while
 * existing rows stay under the old name.
 */
package com.dalrevio.moneydroid.db;

public class C {

    public static final String DB_NAME = "moneydroid";
    public static final String TABLE_ACCOUNTS = "Accounts";
    public static final String TABLE_CATEGORIES = "Categories";
    public static final String TABLE_ITEMS = "Items";
    public static final String TABLE_BUDGETS = "Budgets";
    public static final String TABLE_CYCLES = "Cycles";

    /**
     * The only int here; unlike every other constant it is not a table or column name.
     */
    public static final int ALL = -1;

    //for Accounts table
    public static final String ID = "id";
    public static final String ACCOUNTS_NAME = "account_name";
    public static final String ACCOUNTS_COLOR = "account_color";
    public static final String ACCOUNTS_DESCRIPTION = "account_description";
    public static final String ACCOUNTS_CREATED = "account_created";
    public static final String ACCOUNTS_QIF_TYPE = "account_qifType";
    public static final String ACCOUNTS_DISPLAYED = "account_displayed";

    //for Categories table
    public static final String CATEGORIES_NAME = "category_name";
    /**
     * Unlike the account and item columns, these two names carry no table prefix.
     */
    public static final String CATEGORIES_COLOR = "color";
    public static final String CATEGORIES_REMOVED = "removed";
    public static final String CATEGORIES_PREDICTION = "show_prediction";
    public static final String CATEGORIES_DEFAULT_SIGN = "category_sign";
    public static final String CATEGORIES_DISPLAYED = "category_displayed";

    //for Items table
    public static final String ITEMS_AMOUNT = "amount";
    /**
     * The item date is stored in a column named time, not date.
     */
    public static final String ITEMS_DATE = "time";
    public static final String ITEMS_ACCOUNT_ID = "account_id";
    public static final String ITEMS_CATEGORY_ID = "category_id";
    public static final String ITEMS_NOTE = "note";
    public static final String ITEMS_CREATED = "created";
    public static final String ITEMS_CURRENCY = "item_currency";
    public static final String ITEMS_IS_TRANSFER = "is_transfer";
    public static final String ITEMS_TRANSFER_ACCOUNT_ID = "transfer_account_id";
    public static final String ITEMS_PAYEE = "payee";
    public static final String ITEMS_IS_PAID = "is_paid";
    public static final String ITEMS_CYCLE_ID = "cycle_id";
    public static final String ITEMS_MODIFIED = "modified";

    //for Budgets table
    public static final String BUDGETS_START_DATE = "start_date";
    public static final String BUDGETS_PERIOD_AMOUNT = "period_amount";
    public static final String BUDGETS_PERIOD_UNIT = "period_unit";
    public static final String BUDGETS_ALERT_TIME = "alert_time";
    public static final String BUDGETS_ALERT_AT = "alert_at";
    /**
     * Items, Budgets and Cycles all use category_id, and period_amount, period_unit, created and
     * modified also repeat across tables. A query that names two of these tables at once must
     * qualify those columns with the table name.
     */
    public static final String BUDGETS_CATEGORY_ID = "category_id";
    public static final String BUDGETS_LIMIT = "budget_limit";

    //for Cycles table
    public static final String CYCLES_AMOUNT = "cycle_amount";
    /**
     * These are the same column names as the Budgets period constants, under shorter aliases.
     */
    public static final String CYCLES_PA = "period_amount";
    public static final String CYCLES_PU = "period_unit";
    public static final String CYCLES_RPU = "rate_period_unit";
    public static final String CYCLES_RPA = "rate_period_amount";
    public static final String CYCLES_CATEGORY_ID = "category_id";
    public static final String CYCLES_NAME = "cycle_name";
    public static final String CYCLES_REPEAT = "repeat";
    public static final String CYCLES_CREATED = "created";
    public static final String CYCLES_MODIFIED = "modified";
    public static final String CYCLES_STARTED = "started";
}
