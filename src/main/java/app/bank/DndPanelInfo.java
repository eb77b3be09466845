/*
 * The panel of a drag and drop question: background image, size, title, its elements, and the
 * associations target name -> accepted movable name(s) (a String or a String[]). When the answers
 * are options dependent, the i-th entry of every array belongs to the i-th accepted answer set.
 */
package app.bank;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DndPanelInfo extends BankEntity {

	private byte[] imagedata;
	private int width;
	private int height;
	private String title;
	private boolean optionsDependent;
	private Collection components;
	private HashMap associations;

	public byte[] getImagedata() {
		return imagedata;
	}

	public void setImagedata(byte[] imagedata) {
		this.imagedata = imagedata;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getTitle() {
		return title;
	}

	public boolean isOptionsDependent() {
		return optionsDependent;
	}

	public Collection getComponents() {
		return components;
	}

	public void setComponents(Collection components) {
		this.components = components;
	}

	public void addComponent(DesignElement element) {
		if (components == null) components = new ArrayList();
		components.add(element);
	}

	public HashMap getAssociations() {
		return associations;
	}

	public void setAssociations(HashMap associations) {
		this.associations = associations;
	}

	public void setAssociations(HashMap associations, boolean optionsDependent) {
		this.associations = associations;
		this.optionsDependent = optionsDependent;
	}

	/**
	 * Returns the accepted answer sets of an options dependent panel: index -> (target -> movable).
	 */
	public Map getDependentAnswers() {
		HashMap sets = new HashMap();
		if (associations == null) return sets;
		for (Iterator i = associations.keySet().iterator(); i.hasNext();) {
			Object target = i.next();
			Object value = associations.get(target);
			String[] movables = value instanceof String ? new String[] {(String)value} : (String[])value;
			for (int j = 0; movables != null && j < movables.length; j++) {
				HashMap set = (HashMap)sets.get(j);
				if (set == null) sets.put(j, set = new HashMap());
				set.put(target, movables[j]);
			}
		}
		return sets;
	}
}
