/*
 * Lets the user review and edit the parameters an online test server expects. The constructor
 * parses the environment's parameter string into property-sheet rows plus a map of default values,
 * then loads the map into the sheet. onUpdate commits any open edit and writes the sheet back into
 * the same map, which getValues returns.
 */
package app.ui.review;

import app.browser.util.MapProperty;
import app.bank.TestEnvironment;
import app.ui.ObservingPanel;
import app.ui.ComponentFactory;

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

import javax.swing.JLabel;

public class OnlineParamsPanel 
	extends ObservingPanel
{
    MapProperty[] parameters;
    PropertySheetPanel sheet;
    TestEnvironment serverInfo;
    private Map values = new HashMap(5);
    
        
    public OnlineParamsPanel(TestEnvironment serverInfo)
    {
        super();
        this.serverInfo = serverInfo;
        // Must run before the sheet is built, because it fills both parameters and values, which
        // setProperties and readFromObject below rely on.
        initParameters();
        
		sheet = new PropertySheetPanel();
		sheet.setMode(PropertySheetPanel.VIEW_AS_CATEGORIES);
		sheet.setProperties(parameters);
		sheet.setDescriptionVisible(true);
		Dimension d = new Dimension(300, 300);
		sheet.setPreferredSize(d);		
		
		PropertyChangeListener pcl = new PropertyChangeListener(){
			public void propertyChange(PropertyChangeEvent pce)
			{
				Property p = (Property) pce.getSource();
			}
		};
		sheet.addPropertySheetChangeListener(pcl);
		
		
	    setLayout(new GridBagLayout());
	    JLabel l = ComponentFactory.createLabel("<html>The server expects the following parameters.<br>You may change the defaults for parameters marked with a *.</html>");
	    GridBagConstraints c = ComponentFactory.createConstraintsWithInsets(0,0,2,1,1,0,GridBagConstraints.HORIZONTAL);
	    add(l, c);
	    c = ComponentFactory.createConstraintsWithInsets(0,1,2,1,1,1,GridBagConstraints.BOTH);
	    add(sheet, c);	    
	    sheet.readFromObject(values);
	    
    }
	
	public void initParameters()
	{
	    String param = serverInfo.getOnlineparams();
	    // Null or empty input leaves no rows and an empty map.
	    if (param == null || param.length() == 0)
	    {
	        parameters = new MapProperty[0];
	        return;
	    }
	    // Each parameter is "key|name|description|type|default|required", separated by ';'
	    String[] params = param.split(";");
	    parameters = new MapProperty[params.length];
	    for(int i=0;i<params.length;i++)
	    {
	        // Padding with five pipes and using a limit of -1 guarantees six fields even when
	        // trailing ones are left out. For example, "port|Port" becomes "port|Port|||||", which
	        // splits into port, Port and four empty strings.
	        String[] p = (params[i] + "|||||").split("\\|", -1);
	        String key = p[0];
	        String name = p[1];
	        String desc = p[2];
	        String type = p[3];
	        String value = p[4];
	        String required = p[5];
	        // Only "true", in any case, marks a parameter required, and required names get " *" to
	        // match the label's note.
	        boolean bReq = "true".equalsIgnoreCase(required);
	        parameters[i] = new MapProperty(key, "Parameters", name + (bReq  ? " *" : ""), desc, bReq);
	        if (type.equalsIgnoreCase("int")) {
	            // An int parameter needs a numeric default, since an empty or non-numeric value
	            // throws NumberFormatException out of the constructor. A repeated key keeps its
	            // row but overwrites the earlier default in the map.
	            values.put(key, new Integer(value));
	            parameters[i].setType(Integer.class);
	        }
	        else {
	            values.put(key, value);
	            parameters[i].setType(String.class);
	        }
	        
	    }
	    
	}

	public void update(Observable arg0, Object arg1) {
		
	}
	
	@Override
	public void onUpdate()
	{
		// Commits a cell still being edited first, so its value reaches the map.
		sheet.getTable().commitEditing();
		sheet.writeToObject(values);
	}

    public Map getValues()
    {
        return values;
    }

    /**
     * Replaces the map reference only; the sheet is not reloaded, but the next onUpdate writes
     * into the new map.
     */
    public void setValues(Map map)
    {
        values = map;
    }

	
}
