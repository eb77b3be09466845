package com.l2fprod.common.propertysheet;

import java.beans.PropertyChangeListener;
import java.io.Serializable;

/**
 * Stand-in for the l2fprod property sheet library (not served by Maven
 * Central): one named, typed, categorised value shown in a PropertySheetPanel.
 */
public interface Property extends Serializable, Cloneable {
	String getName();

	String getDisplayName();

	String getShortDescription();

	Class getType();

	Object getValue();

	void setValue(Object value);

	boolean isEditable();

	String getCategory();

	void readFromObject(Object object);

	void writeToObject(Object object);

	void addPropertyChangeListener(PropertyChangeListener listener);

	void removePropertyChangeListener(PropertyChangeListener listener);

	Object clone();

	Property getParentProperty();

	Property[] getSubProperties();
}
