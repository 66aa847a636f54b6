/*
 * Holds a finished flag and pushes it to java.util.Observer instances; setChanged must precede
 * notifyObservers or no observer is called.
 */
package com.dalrevio.moneydroid.db.util;

import java.util.Observable;

public class InsertCycleTaskObservable extends Observable {
	private static final String tag = InsertCycleTaskObservable.class
			.getSimpleName();

	private boolean isFinished;

	public InsertCycleTaskObservable() {
		super();
	}

	public void setValue(boolean b) {
		isFinished = b;
		setChanged();
		notifyObservers(isFinished);
	}
}
