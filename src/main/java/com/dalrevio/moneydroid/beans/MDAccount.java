package com.dalrevio.moneydroid.beans;

/**
 * Bean containing the information of an account.
 * 
 */
public class MDAccount {

	private String	name			= "";
	/**
	 * The static constant is initialized before any instance exists, so this forward reference is
	 * valid.
	 */
	private String  qifType			= DEFAULT_QIF_TYPE;
	private int color = 0;
	private long	time			= 0;
	private int		id				= -1;
	private long	in				= 0;
	private long	out				= 0;
	private int		occurence		= 0;
	private long total = 0;
	private boolean	displayed		= true;
	private String	description		= "";
	
	
	public static final String DEFAULT_QIF_TYPE = "Cash";
	
	
	public MDAccount() {}
	
	/**
	 * Stores qifType as given, including null, unlike setQifType.
	 */
	public MDAccount(int id, String name, int color, boolean displayed, String description, String qifType, long time) {
		this.id = id;
		this.name = name;
		this.color = color;
		this.displayed = displayed;
		this.description = description;
		this.time = time;
		this.qifType = qifType;
	}

	/**
	 * The id stays -1 and the QIF type stays at the default.
	 */
	public MDAccount(String name) {
		this.name = name;
	}
	
	
	public MDAccount(int id, String name, int color, String description) {
		this(name, color);
		this.id = id;
		this.description = description;
	}
	
	public MDAccount(String name, int color) {
		this(name);
		this.color = color;
	}
	
	public MDAccount(String name, int color, String desc, String qifType) {
		this(-1, name, color, desc);
		this.qifType = qifType;
	}

	

	/**
	 * Returns the number set as primary key to identify this account.
	 * @return the primary key
	 */
	public int getId() {
		return id;
	}
		
	/**
	 * Returns the name of this account.
	 * @return the name
	 */
	public String getName()	{
		return this.name;
	}

	
	public long getTotal() {
		return total;
	}

	
	public long getIn() {
		return in;
	}

	
	public long getOut() {
		return out;
	}

	
	public String getDescription() {
		return description;
	}

	
	public boolean isDisplayed() {
		return displayed;
	}
	
	
	/**
	 * @return The account color.
	 */
	public int getColor() {
		return color;
	}
	
	public int getOccurrence() {
		return occurence;
	}
	
	/**
	 * @return The creation time of this account.
	 */
	public long getTime() {
		return time;
	}

	
	/**
	 * @return The QIF account type, used for QIF export.
	 */
	public String getQifType() {
		return qifType;
	}
	
	
	/**
	 * Index 0 is in and index 1 is out. A null array or one shorter than two elements throws, and
	 * the exception is caught, so with a single element only in is updated.
	 */
	public void setBalance(long[] balance) {
		try {
			this.in = balance[0];
			this.out = balance[1];
			// The total is the plain sum: in 500 and out -200 give 300.
			this.total = this.in + this.out;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public void setColor(int color) {
		this.color = color;
	}
	
	
	public void setDescription(String description) {
		this.description = description;
	}


	public void setDisplayed(boolean displayed) {
		this.displayed = displayed;
	}


	/**
	 * Set the primary key for this account.
	 * @param id The primary key
	 */
	public void setId(int id) {
		this.id = id;
	}


	public void setIn(long in) {
		this.in = in;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOccurence(int occurence) {
		this.occurence = occurence;
	}

	public void setOut(long out) {
		this.out = out;
	}
	public void setTime(long time) {
		this.time = time;
	}

	
	/**
	 * Sets the QIF type. If qifType is null, it will be replaced with an empty String
	 * @param qifType
	 */
	public void setQifType(String qifType) {
		// Null becomes an empty string.
		this.qifType = (qifType == null ? "" : qifType);
	}


	/**
	 * Accepts only an int, so totals outside the int range can only come from setBalance.
	 */
	public void setTotal(int total) {
		this.total = total;
	}


	public void toggleDisplayed() {
		this.displayed = !this.displayed;
	}
	
	
	/**
	 * @return A String representation of this object. Same as {@link #getName()} 
	 */
	@Override
	public String toString() {
		return name;
	}

}
