/*
 * Holds a recurring booking's settings: amount, category, name, a rate period and a repeat period
 * each given as an amount and a unit, a repetition count, and start, creation and last-modified
 * timestamps. The short constructor stamps creation and modification with the current time. The
 * full constructor chains to it, then overwrites the id and both stamps with the caller's values.
 * Items link to a Cycle and read INVALID_ID as having none.
 */
package com.dalrevio.moneydroid.beans;

import java.util.Calendar;

/**
 * 
 * Bean to store data of a cycle entry.
 *
 *	You should use the setters and getters to ensure proper input, do not use
 *	the fields directly.
 */
public class Cycle implements Cloneable {

	public Cycle() {
	}

	/**
	 * Default id of every new Cycle; Item.getCycleId returns it when no cycle is linked, and
	 * isCycleEntry treats it as no cycle.
	 */
	public static final int INVALID_ID = 0;
	
	/**
	 * Takes the id and the creation and modification stamps from the caller instead of the current
	 * clock.
	 */
	public Cycle(int id, long amount, int categoryId, String name,
			int ratePeriodAmount, int ratePeriodUnit,
			int periodAmount, int periodUnit, int repetitions, long startStamp,
			long creationStamp, long lastModifiedStamp) {
		this(amount, categoryId, name, ratePeriodAmount, ratePeriodUnit,
				periodAmount, periodUnit, repetitions, startStamp);
		
		this.id = id;
		this.startStamp = startStamp;
		this.creationStamp = creationStamp;
		this.lastModifiedStamp = lastModifiedStamp;
	}

	public Cycle(long amount, int categoryId, String name,
			int ratePeriodAmount, int ratePeriodUnit, int periodAmount,
			int periodUnit, int repetitions, long startStamp) {
		
		this.amount = amount;
		this.categoryId = categoryId;
		// Going through setName keeps the default empty name when null is passed, so name is never
		// null.
		this.setName(name);
		this.ratePeriodAmount = ratePeriodAmount;
		this.ratePeriodUnit = ratePeriodUnit;
		this.periodAmount = periodAmount;
		this.periodUnit = periodUnit;
		this.repetitions = repetitions;
		this.startStamp = startStamp;
		// One clock reading feeds both stamps, so a new cycle starts with equal creation and
		// modification times.
		long now = Calendar.getInstance().getTimeInMillis();
		lastModifiedStamp = now;
		creationStamp = now;
	}


	private int id = INVALID_ID;
	private long amount;
	private int categoryId;
	private String name = "";
	private int ratePeriodAmount;  	// period to receive an item
	private int ratePeriodUnit;		//	unit
	private int periodAmount;		// period to repeat the cycle
	private int periodUnit;			//	unit
	private int repetitions;		// number of cycle repetitions
	private long startStamp;
	private long creationStamp;
	private long lastModifiedStamp;
	
	
	/**
	 * Clone this cycle entry.
	 */
	@Override
	public Object clone() {
		// A shallow copy from Object.clone, which is independent here because every field is a
		// primitive or an immutable String.
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			//This should never happen
			throw new Error("Assertion failure");
		}
	}
	
	
	
	/* getters */
	public long getAmount() {
		return amount;
	}
	
	public int getCategoryId() {
		return categoryId;
	}
	
	public long getCreationStamp() {
		return creationStamp;
	}
	
	public int getId() {
		return id;
	}
	
	public long getLastModifiedStamp() {
		return lastModifiedStamp;
	}
	
	public String getName() {
		return name;
	}
	
	public int getPeriodAmount() {
		return periodAmount;
	}
	
	public int getPeriodUnit() {
		return periodUnit;
	}

	public int getRatePeriodAmount() {
		return ratePeriodAmount;
	}
	
	public int getRatePeriodUnit() {
		return ratePeriodUnit;
	}

	public int getRepetitions() {
		return repetitions;
	}
	
	public long getStartStamp() {
		return startStamp;
	}
	
	
	
	/* setters */
	public void setAmount(long amount) {
		// No setter touches lastModifiedStamp; it changes only through setLastModifiedStamp.
		this.amount = amount;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public void setCreationStamp(long creationStamp) {
		this.creationStamp = creationStamp;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setLastModifiedStamp(long lastModifiedStamp) {
		this.lastModifiedStamp = lastModifiedStamp;
	}

	/**
	 * Null is ignored and the current name kept.
	 */
	public void setName(String name) {
		if (name != null)
			this.name = name;
	}

	public void setPeriodAmount(int periodAmount) {
		this.periodAmount = periodAmount;
	}

	public void setPeriodUnit(int periodUnit) {
		this.periodUnit = periodUnit;
	}

	public void setRatePeriodAmount(int ratePeriodAmount) {
		this.ratePeriodAmount = ratePeriodAmount;
	}
	
	public void setRatePeriodUnit(int ratePeriodUnit) {
		this.ratePeriodUnit = ratePeriodUnit;
	}

	public void setRepetitions(int repetitions) {
		this.repetitions = repetitions;
	}

	public void setStartStamp(long startStamp) {
		this.startStamp = startStamp;
	}

	
	
}
