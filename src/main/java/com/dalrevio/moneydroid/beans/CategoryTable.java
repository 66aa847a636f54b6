/*
 * Collects categories in a Hashtable keyed by category id and aggregates their amounts:
 * addCategoryAmount merges entries by id, getCategorySum and getBiggestByAbs read the totals, and
 * resetCategoryAmounts clears them for reuse. Accessors hand out the live map and its views, or a
 * fresh list.
 */
package com.dalrevio.moneydroid.beans;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Table of categories, keyed by their id.
 *
 */
public class CategoryTable {

	@SuppressWarnings("unused")
	private static final String tag = CategoryTable.class.getSimpleName();
	
	private Hashtable<Integer, MDCategory> mCategoryTable = new Hashtable<Integer, MDCategory>(); 
	
	
	/* constructors */
	public CategoryTable() {}
	
	/**
	 * Stores each element's clone() rather than the given object; a null list leaves the table
	 * empty and a duplicate id keeps the last entry.
	 */
	public CategoryTable(List<MDCategory> cats) {
		if (cats != null) {
			for (MDCategory c : cats)
				getCategoryHashTable().put(c.getId(), (MDCategory) c.clone());
		}
	}
	
	
	/* methods */
	public void addCategory(MDCategory c) {
		mCategoryTable.put(c.getId(), c);
	}
	
	/**
	 * On a miss the given object itself is stored, so later merges for that id add into it.
	 */
	public void addCategoryAmount(MDCategory c) {
		MDCategory cat = mCategoryTable.get(c.getId());
		if ( cat != null )
			cat.addAmount(c.getAmount());
		else 
			mCategoryTable.put(c.getId(), c);
	}
	
	
	public Set<Map.Entry<Integer, MDCategory>> entrySet() {
		return mCategoryTable.entrySet();
	}
	
	
	/**
	 * Largest absolute amount wins, e.g. -500 beats 300; a tie keeps whichever came first in hash
	 * order, and an empty table or all-zero amounts yield a new MDCategory that is not in the
	 * table.
	 */
	public MDCategory getBiggestByAbs() {
		long biggest = 0;
		MDCategory tmp = new MDCategory();
		MDCategory biggestCat = new MDCategory();
		
		Iterator<Integer> i = mCategoryTable.keySet().iterator();
		while (i.hasNext()) {
			tmp = mCategoryTable.get(i.next());
			if (Math.abs(tmp.getAmount()) > biggest) {
				biggest = Math.abs(tmp.getAmount());
				biggestCat = tmp;
			}
		}
		return biggestCat;
	}
	
	
	public MDCategory getCategory(Integer id) {
		return mCategoryTable.get(id);
	}

	public Hashtable<Integer, MDCategory> getCategoryHashTable() {
		return mCategoryTable;
	}
	
	public List<MDCategory> getCategoryList() {
		return new ArrayList<MDCategory>(mCategoryTable.values());
	}
	
	
	/**
	 * Signed sum, so positive and negative amounts offset.
	 */
	public long getCategorySum() {
		long sum = 0;
		Iterator<Integer> i = mCategoryTable.keySet().iterator();
		while (i.hasNext()) {
			sum += mCategoryTable.get(i.next()).getAmount();
		}
		return sum;
	}
	
	
	public Set<Integer> keySet() {
		return mCategoryTable.keySet();
	}
	
	
	
	public void resetCategoryAmounts() {
		for (MDCategory c : mCategoryTable.values())
			c.resetAmount();
	}


	/**
	 * Null is ignored; otherwise the given map is adopted by reference.
	 */
	public void setCategoryTable(Hashtable<Integer, MDCategory> categoryTable) {
		if (categoryTable != null)
			this.mCategoryTable = categoryTable;
	}	
	
	
	public int size() {
		return mCategoryTable.size();
	}


}
