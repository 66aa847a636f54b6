/*
 * Holds the app's in-memory copies of accounts, categories, items and cycles, plus the label and
 * int-array lists behind a date spinner. The list setters copy into the existing lists, so
 * references handed out earlier see the new data, while the spinner setters replace the lists
 * outright. Cycle access is synchronized on this object, and getCycleOf links an item to its cycle
 * by the item's cycle id.
 */
package com.dalrevio.moneydroid.beans;

import com.dalrevio.android.moneydroid.App;
import com.dalrevio.moneydroid.util.MDLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbData {
	private static final String tag = DbData.class.getSimpleName();
	
	private List<MDAccount> mAccountList = new ArrayList<MDAccount>();
	private List<Budget> mBudgetList = new ArrayList<Budget>();
	private List<MDCategory> mCategoryList = new ArrayList<MDCategory>();
	private List<Item> mItemList = new ArrayList<Item>();
	private HashMap<Integer, MDAccount> mAccountMap = new HashMap<Integer, MDAccount>();
	private HashMap<Integer, MDCategory> mCategoryMap = new HashMap<Integer, MDCategory>(); 
	private Map<Integer, Cycle> mCycleMap = new HashMap<Integer, Cycle>();

	//data for the date spinner
	private List<int[]> mDateIntArrayList = new ArrayList<int[]>();
	private List<CharSequence> mDateSpinnerList = new ArrayList<CharSequence>();
	

	
	
	public synchronized Map<Integer, Cycle> getCycleMap() {
		return mCycleMap;
	}
	
	
	/**
	 * On a hit the cycle is also attached to the item; on a miss an error is logged and a fresh
	 * unlinked Cycle with INVALID_ID is returned, so callers never get null.
	 */
	public synchronized Cycle getCycleOf(Item i) {
		Cycle c = new Cycle();
		if (mCycleMap.containsKey( i.getCycleId() )) {
			c = mCycleMap.get(i.getCycleId());
			i.setCycle(c);
		} else {
			MDLog.e(tag, "map does not contain a cycle for the item");
		}
		return c;
	}

	
	public List<int[]> getDateIntArrayList() {
		return mDateIntArrayList;
	}
	
	
	public List<CharSequence> getDateSpinnerList() {
		return mDateSpinnerList;
	}


	public void setAccounts(List<MDAccount> list) {
		// Only ArrayList instances are taken; null or any other List type leaves the current
		// contents untouched.
		if (list != null && list instanceof ArrayList) {
			mAccountList.clear();
			mAccountList.addAll(list);
		}
		
	}
	
	
	public void setCategories(List<MDCategory> list) {
		if (list != null && list instanceof ArrayList) {
			mCategoryList.clear();
			mCategoryList.addAll(list);
		}
		
	}
	
	
	public synchronized void setCycleMap(Map<Integer, Cycle> map) {
		// The instanceof test holds for any non-null map, so only null is rejected; entries are
		// copied into the existing map.
		if (map != null && map instanceof Map) {
			mCycleMap.clear();
			mCycleMap.putAll(map);
		}
	}
	
	
	
	public void setDateIntArrayList(List<int[]> mDateIntArrayList) {
		// Replaces the reference, unlike setItems, so earlier holders keep the previous list.
		this.mDateIntArrayList = mDateIntArrayList;
	}


	public void setDateSpinnerList(List<CharSequence> mDateSpinnerList) {
		this.mDateSpinnerList = mDateSpinnerList;
	}

	
	public void setItems(List<Item> list) {
		if (list != null && list instanceof ArrayList) {
			//this reference should remain
			mItemList.clear();
			mItemList.addAll(list);
		}
		
	}
	
	
	public synchronized void updateCycleMap() {
		// Reloads from the database helper; a null result leaves the current cycles in place.
		Map<Integer , Cycle> map = App.getDbHelper().getCycleMap();
		if (map != null && map instanceof Map) {
			mCycleMap.clear();
			mCycleMap.putAll(map);
		}
	}
	
	
	
	
}
