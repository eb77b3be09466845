/*
 * Adapts one key of a java.util.Map to the property-sheet Property interface. readFromObject
 * copies the map's entry for name into the public value field, setValue changes value and notifies
 * the listener, and writeToObject puts value back under name. Only one listener is held at a time.
 * Type is null until setType is called.
 */
package app.browser.util;

import com.l2fprod.common.propertysheet.Property;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;

public class MapProperty implements Property {
	private PropertyChangeListener listener;
	private String category;
	private String displayName;
	private String name;
	private String shortDescription;
	private Class type;
	private boolean editable = true;
	
	/**
	 * Flat property: there is no parent and there are no sub-properties, so both accessors return
	 * null rather than empty values.
	 */
	public Property getParentProperty() {
		return null;
	}


	public Property[] getSubProperties() {
		return null;
	}


	@Override
	public Object clone() {
		// This is a shallow copy, so the copy shares the listener and value references. Any
		// exception turns into a null return.
		try {
			return super.clone();
		} catch (Exception e) {
			return null;
		}
	}
	
	
	
	public MapProperty(String name, String category, String displayName,
			String shortDescription) {
		super();
		setName(name);
		this.category = category;
		this.displayName = displayName;
		this.shortDescription = shortDescription;
	}
	
	
	public MapProperty(String name, String category, String displayName,
			String shortDescription, boolean editable) {
		super();
		setName(name);
		this.category = category;
		this.displayName = displayName;
		this.shortDescription = shortDescription;
		this.editable = editable;
	}
	
	/**
	 * Replaces any earlier listener rather than adding to a list.
	 */
	public void addPropertyChangeListener(java.beans.PropertyChangeListener propListener) {
		setListener(propListener);
	}

	public void removePropertyChangeListener(java.beans.PropertyChangeListener propListener) {
		// Clears only when the argument is the same instance as the stored listener; any other
		// argument is ignored.
		if (getListener()==propListener)
			setListener(null);
	}
	
	public void writeToObject(Object object) {
		// The target must be a Map. A non-Map or a read-only map throws here, and the exception is
		// only printed, so the write silently has no effect.
		try {
			((Map)object).put(name, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void readFromObject(Object object) {
		try {
			// A missing key gives null, which overwrites the earlier value without notifying the
			// listener.
			this.value = ((Map)object).get(name);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public void setName(String name) {
		this.name = name;
	}


	public PropertyChangeListener getListener() {
		return listener;
	}


	public void setListener(PropertyChangeListener listener) {
		this.listener = listener;
	}
	
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	public String getName() {
		return name;
	}
	public String getShortDescription() {
		return shortDescription;
	}
	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}
	public Class getType() {
		return type;
	}
	public void setType(Class type) {
		this.type = type;
	}
	public Object value;
	public Object getValue() {
		return value;
	}
	public void setValue(Object value) {
		Object oldValue = this.value;
		this.value = value;
		// The event uses name as the property name and fires even when the old and new values are
		// equal.
		if (listener != null)
			listener.propertyChange(new PropertyChangeEvent(this, name, oldValue, value));
	}
	public boolean isEditable() {
		return editable;
	}
	public void setEditable(boolean editable) {
		this.editable = editable;
	}
	
}
