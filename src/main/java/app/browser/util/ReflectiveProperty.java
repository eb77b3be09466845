/*
 * Binds a named bean field to the property-sheet Property interface through its accessor methods.
 * setName, run from both constructors, finds the field's declared type by walking up from
 * beanClass. It then looks up a public getter (is… for primitive boolean, get… otherwise) and a
 * setter that takes that type. readFromObject and writeToObject invoke these against a bean to
 * move data through the value field. A failed lookup is only printed, leaving the getter and
 * setter unchanged (null on the first call).
 */
package app.browser.util;

import com.l2fprod.common.propertysheet.Property;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Helper Property class that works on java beans and uses Reflection
 * to find the getter and setter of the named field
 */

public class ReflectiveProperty implements Property {
	private Class beanClass;
	private PropertyChangeListener listener;
	private String category;
	private String displayName;
	private String name;
	private String shortDescription;
	private Class type;
	private boolean editable = true;
	private Method getter;
	private Method setter;




	public ReflectiveProperty(Class beanClass,String name, String category, String displayName,
			String shortDescription) {
		super();
		// beanClass must be set before setName, which uses it. The reverse order would throw
		// inside setName's try and leave both accessors unset.
		this.beanClass = beanClass;
		setName(name);
		this.category = category;
		this.displayName = displayName;
		this.shortDescription = shortDescription;
	}
	
	
	public ReflectiveProperty(Class beanClass,String name, String category, String displayName,
			String shortDescription, boolean editable) {
		super();
		this.beanClass = beanClass;
		setName(name);
		this.category = category;
		this.displayName = displayName;
		this.shortDescription = shortDescription;
		this.editable = editable;
	}
	
	/**
	 * Holds a single listener; a second call replaces the first.
	 */
	public void addPropertyChangeListener(java.beans.PropertyChangeListener propListener) {
		setListener(propListener);
	}

	public void removePropertyChangeListener(java.beans.PropertyChangeListener propListener) {
		if (getListener()==propListener)
			setListener(null);
	}
	
	public void writeToObject(Object object) {
		try {
			// If setName found no setter, the NullPointerException is caught and printed. A value
			// whose type does not fit the setter's parameter fails the same way.
			setter.invoke(object, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void readFromObject(Object object) {
		try {
			
			// value is replaced directly and no listener event fires.
			this.value = getter.invoke(object);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public void setName(String name) {
		this.name = name;
		try {
			Class owner = this.beanClass; // the field may be declared in a superclass
			// The loop stops at the first class that declares the name, or at the root of the
			// chain when none does. In that case getDeclaredField throws. Example: if "size" is
			// declared only in parent P of bean class B, B lacks it, owner becomes P, and the loop
			// ends.
			while (owner.getSuperclass() != null && Arrays.stream(owner.getDeclaredFields()).noneMatch(f -> f.getName().equals(name)))
				owner = owner.getSuperclass();
			this.type = owner.getDeclaredField(name).getType();
			// Only primitive boolean matches, because java.lang.Boolean reports its fully
			// qualified name and takes the get… branch.
			if (type.getName().equalsIgnoreCase("boolean")) {
				// Only the first character is capitalized: field "visible" gives isVisible() and
				// setVisible(boolean). getMethod requires public accessors but accepts inherited
				// ones.
				this.getter = this.beanClass.getMethod("is"+name.substring(0, 1).toUpperCase()+name.substring(1));	
				this.setter = this.beanClass.getMethod("set"+name.substring(0, 1).toUpperCase()+name.substring(1), new Class[]{type});
			} else {
				this.getter = this.beanClass.getMethod("get"+name.substring(0, 1).toUpperCase()+name.substring(1));	
				this.setter = this.beanClass.getMethod("set"+name.substring(0, 1).toUpperCase()+name.substring(1), new Class[]{type});
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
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
		// The type always comes from the field found in setName, so setting it explicitly is
		// refused.
		throw new RuntimeException("This is a wrapper. Can't set type explicitly");
	}

	public Object value;
	public Object getValue() {
		return value;
	}
	public void setValue(Object value) {
		Object oldValue = this.value;
		this.value = value;
		// The event fires on every call, even when the value is unchanged.
		if (listener != null)
			listener.propertyChange(new PropertyChangeEvent(this, name, oldValue, value));
	}
	public boolean isEditable() {
		return editable;
	}
	public void setEditable(boolean editable) {
		this.editable = editable;
	}
	public Property getParentProperty() {
		return null;
	}
	public Property[] getSubProperties() {
		return null;
	}
	@Override
	public Object clone() {
		// This is a shallow copy that shares the listener, accessors and value. Any exception
		// returns null.
		try {
			return super.clone();
		} catch (Exception e) {
			return null;
		}
	}
}
