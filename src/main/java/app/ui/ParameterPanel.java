/*
 * Shows the parameters a server expects, parsed from the selection's online parameter string, in a
 * property sheet grouped by category. The constructor parses first, so the parameters array and
 * the values map are filled before the sheet is built and loaded from values. onUpdate commits any
 * open cell edit and writes the sheet back into values, which getValues returns.
 */
package app.ui;

import com.l2fprod.common.propertysheet.Property;
import com.l2fprod.common.propertysheet.PropertySheetPanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

import app.bank.QuestionSelection;
import app.browser.util.MapProperty;

public class ParameterPanel extends ObservingPanel {
	MapProperty[] parameters;
	PropertySheetPanel propertySheet;
	QuestionSelection config;
	/**
	 * Keyed by parameter code; holds an Integer for entries typed int and a String for every other
	 * type.
	 */
	private Map values = new HashMap(5);

	public ParameterPanel(QuestionSelection config) {
		this.config = config;
		loadParameters();
		propertySheet = new PropertySheetPanel();
		propertySheet.setMode(PropertySheetPanel.VIEW_AS_CATEGORIES);
		propertySheet.setProperties(parameters);
		propertySheet.setDescriptionVisible(true);
		propertySheet.setPreferredSize(new Dimension(300, 300));
		PropertyChangeListener listener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				Property source = (Property) evt.getSource();
			}
		};
		propertySheet.addPropertySheetChangeListener(listener);
		setLayout(new GridBagLayout());
		add(ComponentFactory
				.createLabel("<html>The server expects the following parameters.<br>You may change the defaults for parameters marked with a *.</html>"),
				ComponentFactory.createConstraintsWithInsets(0, 0, 2, 1,
						1.0, 0.0, GridBagConstraints.HORIZONTAL));
		GridBagConstraints constraints = ComponentFactory
				.createConstraintsWithInsets(0, 1, 2, 1, 1.0, 1.0,
						GridBagConstraints.BOTH);
		add(propertySheet, constraints);
		// Loads the defaults parsed by loadParameters into the sheet, so it must run after
		// parsing.
		propertySheet.readFromObject(values);
	}

	/**
	 * Entries are separated by semicolons and fields by pipes. Example:
	 * rate|Rate|General|int|5|true yields a property with code rate, description Rate *, editable,
	 * Integer type and value 5.
	 */
	public void loadParameters() {
		String onlineparams = config.getOnlineparams();
		if (onlineparams == null || onlineparams.length() == 0) {
			parameters = new MapProperty[0];
		} else {
			String[] params = onlineparams.split(";");
			parameters = new MapProperty[params.length];
			for (int i = 0; i < params.length; i++) {
				String[] parts = params[i].split("\\|"); // code, description,
															// catg, onlinetype,
															// default,
															// editable
				if (parts.length < 6) {
					// Entries with fewer than six fields leave a null slot that the compaction
					// below removes.
					continue;
				}
				// Only the text true, in any letter case, makes a parameter editable and adds the
				// star.
				boolean editable = "true".equalsIgnoreCase(parts[5]);
				parameters[i] = new MapProperty(parts[0], "Parameters", parts[1]
						+ (editable ? " *" : ""), parts[2], editable);				
				// A default that is not a valid integer makes the Integer constructor throw
				// NumberFormatException out of the constructor.
				if(parts[3].equalsIgnoreCase("int")){
					values.put(parts[0], new Integer(parts[4]));
					parameters[i].setType(Integer.class);
				}else{
					values.put(parts[0], parts[4]);
					parameters[i].setType(String.class);
				}
			}
			// Shifts non-null entries to the front. Example: three entries with a short middle one
			// give [p0,null,p2], so n=2 and the result is [p0,p2].
			int n = 0;
			for (int i = 0; i < parameters.length; i++) {
				if (parameters[i] != null) {
					parameters[n++] = parameters[i];
				}
			}
			MapProperty[] valid = new MapProperty[n];
			System.arraycopy(parameters, 0, valid, 0, n);
			parameters = valid;
		}
	}

	public void update(Observable o, Object arg) {

	}

	@Override
	public void onUpdate() {
		// Committing first makes a value still being typed in a cell part of what is written back.
		propertySheet.getTable().commitEditing();
		propertySheet.writeToObject(values);
	}

	public Map getValues() {
		return values;
	}
	/**
	 * Replaces the map reference only; the sheet is not reloaded from it.
	 */
	public void setValues(Map s){
		values = s;
	}

}
