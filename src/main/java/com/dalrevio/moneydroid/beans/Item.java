/*
 * Holds a single booking: amount, note, payee, flags, a time, its category and account, and an
 * optional link to a Cycle. The time is kept as milliseconds until the first date access builds a
 * Calendar from it. After that, every date getter and setTimeInMillis work through that Calendar.
 * Cycle id and name live on the linked Cycle, which the cycle setters create on demand.
 */
package com.dalrevio.moneydroid.beans;

import java.util.Calendar;
import java.util.Date;

/**
 * Item holding the data of a single booking.
 *
 */
public class Item {


	private int mId = -1;
	private long mAmount = 0;
	private String mNote = "";
	/**
	 * Null means no cycle; getCycleId then reports Cycle.INVALID_ID.
	 */
	private Cycle mCycle = null; //cycle id 0 for no cycle
	private String mPayee = "";
	private int mRowNumber = 0;
	private boolean mTransfer = false;
	private boolean mPaid = false;
	private boolean mChecked = false;
	private boolean mSelected = false;
	/**
	 * Built lazily from mTime; once it exists, mTime is no longer read and setTimeInMillis changes
	 * only this Calendar.
	 */
	private Calendar mCalendar = null;
	private long mTime = 0L;
	private long mCreated = 0L;
	private long mModified = 0L;
	private MDCategory mCategory = new MDCategory();
	/**
	 * Holds only an account id unless setAccount supplies a full bean.
	 */
	private MDAccount mAccount = new MDAccount();
	
	
	
	/* CONSTRUCTORS */
	public Item() {
	}
	
	
	/**
	 * Creates a new {@link Item}.
	 */
	public Item(int id, int accountId, MDCategory category, long amount, String payee,
			String note,
			boolean isTransfer, boolean isPaid, int cycleId, String cycleName,
			long time, long created, long modified) {
		
		mId = id;
		mAmount = amount;
		mNote = note;
		// Together with setCycleName this always creates a Cycle, so even an item with cycle id 0
		// has one; isCycleEntry still reports false for it.
		this.setCycleId(cycleId);
		mTime = time;
		this.setCycleName(cycleName);
		this.setPayee(payee);
		mTransfer = isTransfer;
		mPaid = isPaid;
		mCategory = category;
		mAccount.setId(accountId);
		mCreated = created;
		mModified = modified;
	}


	
	/**
	 * Every date getter reaches mCalendar through getCalendar, which calls this first.
	 */
	private void checkCalendar() {
		if ( mCalendar == null ) {
			mCalendar = Calendar.getInstance();
			mCalendar.setTimeInMillis(mTime);
		}
	}
	
	/* getters and setters */
	public MDAccount getAccount() {
		return mAccount;
	}
	
	
	public int getAccountId() {
		return mAccount.getId();
	}
	
	
	public long getAmount() {
		return mAmount;
	}
	
	
	public Calendar getCalendar() {
		checkCalendar();
		return mCalendar;
	}
	
	
	public MDCategory getCategory() {
		return mCategory;
	}
	
	
	public long getCreated() {
		return mCreated;
	}
	
	
	/**
	 * @return The cycle entry bean that is linked with this item.
	 * If none is set, a new empty entry is created and linked.
	 */
	public Cycle getCycle() {
		if (mCycle == null)
			mCycle = new Cycle();
		return mCycle;
	}
	
	
	public int getCycleId() {
		// Falls back to INVALID_ID without creating a Cycle, unlike getCycle.
		return mCycle != null ? mCycle.getId() : Cycle.INVALID_ID;
	}
	
	
	public String getCycleName() {
		return mCycle != null ? mCycle.getName() : "";
	}
	
	
	public Date getDate() {
		return getCalendar().getTime();
	}
	
	
	public int getDay() {
		return getCalendar().get(Calendar.DAY_OF_MONTH);
	}
	
	
	public int getId() {
		return mId;
	}
	
	
	public long getModified() {
		return mModified;
	}
	
	
	/**
	 * Calendar.MONTH is zero-based, so January returns 0.
	 */
	public int getMonth() {
		return getCalendar().get(Calendar.MONTH);
	}
	
	
	public String getNote() {
		return mNote;
	}
	
	
	public String getPayee() {
		return mPayee;
	}
	
	
	public int getRowNumber() {
		return mRowNumber;
	}
	
	
	public long getTimeInMillis() {
		return getCalendar().getTimeInMillis();
	}
	
	
	public int getYear() {
		return getCalendar().get(Calendar.YEAR);
	}
	
	
	public boolean isChecked() {
		return mChecked;
	}
	
	
	/**
	 * True for any non-zero cycle id.
	 */
	public boolean isCycleEntry() {
		return getCycleId() != Cycle.INVALID_ID;
	}
	
	public boolean isPaid() {
		return mPaid;
	}
	
	public boolean isSelected() {
		return mSelected;
	}
	
	public boolean isTransfer() {
		return mTransfer;
	}

	
	public void setAccount(MDAccount account) {
		mAccount = account;
	}


	public void setAccountId(int accountId) {
		// Mutates the current account object, so an MDAccount shared through setAccount changes
		// for every holder.
		this.mAccount.setId(accountId);
	}


	public void setAmount(long amount) {
		mAmount = amount;
	}

	
	public void setCalendar(Calendar c) {
		if (c != null) {
			// Stores a copy, so later changes to the caller's Calendar do not move this item's
			// date; null is ignored.
			mCalendar = (Calendar) c.clone();
		}
	}
	
	
	public void setCategory(MDCategory category) {
		mCategory = category;
	}
	
	
	public void setChecked(boolean checked) {
		mChecked = checked;
	}
	
	
	public void setCreated(long created) {
		mCreated = created;
	}


	public void setCycle(Cycle c) {
		// Stores the reference, so changes to a shared Cycle, such as one from DbData's map, show
		// in every linked item.
		mCycle = c;
	}
	
	public void setCycleId(int cycleId) {
		if (mCycle == null)
			mCycle = new Cycle();
		mCycle.setId(cycleId);
	}
	
	
	
	/**
	 * Sets this item's cycle name.
	 * If the cycle is currently null, a new {@link Cycle} will be created.
	 * @param cycleName New Cycle name to set.
	 */
	public void setCycleName(String cycleName) {
		if (mCycle == null)
			mCycle = new Cycle();
		mCycle.setName(cycleName);
	}


	public void setId(int id) {
		mId = id;
	}
	
	
	public void setModified(long modified) {
		mModified = modified;
	}
	
	
	public void setNote(String note) {
		mNote = note;
	}
	
	
	public void setPaid(boolean paid) {
		mPaid = paid;
	}
	

	public void setPayee(String payee) {
		mPayee = payee;
	}
	
	
	public void setRowNumber(int rowNumber) {
		mRowNumber = rowNumber;
	}
	
	
	public void setSelected(boolean selected) {
		mSelected = selected;
	}
	
	
	public void setTimeInMillis(long millis) {
		// Builds the Calendar from mTime first if needed, then overwrites its time.
		getCalendar().setTimeInMillis(millis);
	}


	public void setTransfer(boolean transfer) {
		mTransfer = transfer;
	}
	
	
	/**
	 * Toggles the checked status.
	 * @return The new checked status.
	 */
	public boolean toggleChecked() {
		mChecked = !mChecked;
		return mChecked;
	}
	
	



}
