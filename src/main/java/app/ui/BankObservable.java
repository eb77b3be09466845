/*
 * Holds one value for observers, marking a change only when the new value is neither the same
 * object nor equal to the current one.
 */
package app.ui;

import java.util.Observable;

public class BankObservable extends Observable {
	private volatile Object value;
	public ContentType binder;

	public void setValue(Object obj, ContentType binder) {
		this.binder = binder;
		if (this.value == obj) return;
		if (this.value != null && obj != null) {
			if (this.value.equals(obj)) return;
		}
		this.value = obj;
		super.setChanged();
	}

	public Object getValue() {
		return this.value;
	}

	/**
	 * Always marks the object changed first, so observers run even after setValue found no change.
	 */
	@Override
	public void notifyObservers() {
		super.setChanged();
		super.notifyObservers();
	}
}
