/*
 * Shows a bank's metadata as a read-only, categorised property sheet, with a link button that asks
 * the provider's server whether a newer bank version exists. An observable fills the panel by
 * calling update with a BankObservable; the metadata object it holds is pushed into the sheet and
 * decides whether the button is enabled. Pressing the button starts a background thread. That
 * thread sends the bank id and version numbers to the server URL and sorts the reply by whether
 * "true" or "false" appears first.
 */
package app.ui.review;

import app.bank.BankDocument;
import app.bank.BankMetaData;
import app.browser.util.ReflectiveProperty;
import app.browser.util.ViewerSupport;
import app.ui.BankObservable;
import app.ui.DialogUtil;
import app.ui.ObservingPanel;
import app.ui.ComponentFactory;

import com.l2fprod.common.propertysheet.Property;
import com.l2fprod.common.propertysheet.PropertySheetPanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observable;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class BankInfoPanel 
    extends ObservingPanel 
    implements ActionListener
{
	/**
	 * Built once by initProperties; the sheet reads each row's value from the current metadata
	 * object. The model field is read by the update-check thread, which is why the shared fields
	 * are volatile.
	 */
	volatile Property[] properties;
	volatile BankObservable bean;
	volatile BankMetaData model;
	PropertySheetPanel sheet;	
	volatile BankDocument ddi;
	JButton updateButton = ComponentFactory.createLinkButton("Check For Updates");
	
	public BankInfoPanel()
	{
	    super();
	    // Must run before setProperties below, which would otherwise receive a null array.
	    initProperties();

		sheet = new PropertySheetPanel();
		sheet.setMode(PropertySheetPanel.VIEW_AS_CATEGORIES);
		sheet.setProperties(properties);
		sheet.setDescriptionVisible(true);
		Dimension d = new Dimension(300, 300);
		sheet.setPreferredSize(d);
	    updateButton.addActionListener(this);	
	    
	    setLayout(new GridBagLayout());
	    // The sheet spans three grid columns and takes all spare width and height. The button sits
	    // under its first column with no weight, so it stays at its preferred size.
	    GridBagConstraints c = ComponentFactory.createConstraintsWithInsets(0,0,3,1,1,1,GridBagConstraints.BOTH);
	    add(sheet, c);
	    c = ComponentFactory.createConstraintsWithInsets(0,1,1,1,0,0,GridBagConstraints.NONE);
	    add(updateButton, c);	    
	}

	public void initProperties()
	{
    	// The array is sized for exactly indices 0 to 14, so a new row needs both a larger size
    	// and a new index. Each entry names a BankMetaData field, then its category, display name
    	// and description; rows sharing a category are grouped under one heading.
    	properties = new Property[15]; 	
	    properties[0] = new ReflectiveProperty(BankMetaData.class, "companyname","Company Information","Name","Name of the ETS Question Bank provider.", false);
	    properties[1] = new ReflectiveProperty(BankMetaData.class, "companyurl", "Company Information","Home Page","Homepage URL of the ETS Question Bank provider.", false);	    
        properties[2] = new ReflectiveProperty(BankMetaData.class, "companycontact", "Company Information","Contact","Contact information of the ETS Question Bank provider.", false);
        properties[3] = new ReflectiveProperty(BankMetaData.class, "bankid", "Bank Information","Identifier","An identifier for the ETS Question Bank.", false);	    	    
	    properties[4] = new ReflectiveProperty(BankMetaData.class, "bankname", "Bank Information","Name","Name of the ETS Question Bank.", false);
	    properties[5] = new ReflectiveProperty(BankMetaData.class, "majorversion", "Bank Information","Major Version","Major version number.", false);
	    properties[6] = new ReflectiveProperty(BankMetaData.class, "minorversion", "Bank Information","Minor Version","Minor version number.", false);
	    properties[7] = new ReflectiveProperty(BankMetaData.class, "homepageurl", "Bank Information","Bank HomePage","The homepage of the ETS Question Bank. Check this page for updates, and other information about the ETS Question Bank.", false);
	    properties[8] = new ReflectiveProperty(BankMetaData.class, "updateurl", "Bank Information","Update URL","This URL is used to download the most recent version of the ETS Question Bank.", false);
	    properties[9] = new ReflectiveProperty(BankMetaData.class, "passpercent", "Bank Information","Passing Score","Default Passing Score.", false);	    
	    properties[10] = new ReflectiveProperty(BankMetaData.class, "licensed", "Licensing", "License Verification","If Checked, ETS Viewer will verify the license while loading the bank. If unchecked, you should get a static license from the provider. Unchecked does not necessarily mean that this question bank is license free.", false);
        properties[11] = new ReflectiveProperty(BankMetaData.class, "onlinelicensing", "Licensing", "Automatic License Retrieval","If Checked, ETS Viewer will download the license automatically from the License URL as governed by the ETS Question Bank provider. If unchecked, or if automatic license retrieval is unsuccessful, the license information needs to be entered manually.", false);
        properties[12] = new ReflectiveProperty(BankMetaData.class, "licenseurl", "Licensing", "License URL","This URL will be used to get the license automatically." , false);
        properties[13] = new ReflectiveProperty(BankMetaData.class, "licenseurlalt", "Licensing", "License URL/Email (Manual)","Use this URL/Email to get the license manually.", false);	    
        properties[14] = new ReflectiveProperty(BankMetaData.class, "chatserverurl", "Licensing", "Chat Server URL","Use this URL for ETS ChatServer.", false);	    
        
	}

	/**
	 * The server call runs on a new thread so the event thread is not blocked while waiting on the
	 * network; each click starts its own thread.
	 */
	public void actionPerformed(ActionEvent ev)
	{
	    if (ev.getSource() == updateButton)
	    {
	        new Thread()
	        {
			    @Override
			    public void run()
			    {
			        try {
			            // Reads the model set by the latest update call, whose server URL is the
			            // one update checked before enabling the button.
			            String res = ViewerSupport.checkForUpdates(model.getServerurl(), 
			                            model.getBankid(), model.getMajorversion(), model.getMinorversion());
			            int ytrue = res.indexOf("true");
			            int yfalse = res.indexOf("false");
			            
			            // Whichever of "true" or "false" occurs first decides the branch. For
			            // "true;v2.1 out", ytrue is 0 and yfalse is -1, so the newer-version
			            // dialog shows "v2.1 out", the text left after skipping "true" and one
			            // separator character. For "false true", yfalse (0) comes before ytrue
			            // (6), so the next branch reports the latest version.
			            if (ytrue > -1 && (yfalse == -1 || ytrue < yfalse))
			            {
				            JOptionPane.showMessageDialog(BankInfoPanel.this, 
				                        					  "Yes, a newer version of this ETS QuestionBank is available.\n" +
				                        					  "Please check the Update URL to download it.\n" +
				                        					  "Message From Server : " + res.substring(ytrue + 5), "ETS Alert", 
				                        					  JOptionPane.INFORMATION_MESSAGE);	            

			            }
			            else if (yfalse > -1)
			            {
				            JOptionPane.showMessageDialog(BankInfoPanel.this, 
    					                        "You have the latest version of this ETS QuestionBank.\n" +
    					                        "\nMessage From Server : " + res.substring(yfalse + 6), "ETS Alert", 
    					                        JOptionPane.INFORMATION_MESSAGE);	            

			            }
			            else 
			            {
				            // Reached when neither word appears; the whole reply is shown.
				            JOptionPane.showMessageDialog(BankInfoPanel.this, 
				                        					  "Unknown response from server.\n\nMessage From Server : " + res, 
    					                        			  "ETS Alert", JOptionPane.INFORMATION_MESSAGE);	            			            			            			                
			            }
			        }catch (Exception e) {
			            // Any failure in the call or in handling the reply, including a null
			            // reply, ends here with the exception's message.
			            JOptionPane.showMessageDialog(BankInfoPanel.this, 
			                "Unable to check for new version. Cause : " + e.getMessage() +
			                "\nThis could be because of several reasons. Most common reasons are:\n" +
			                "Internet Connection is not available. (ETS Viewer uses default browser settings.)\n" + 
			                "License server is down.\n" + 
			                "License server returned an invalid response.",			                
			                "ETS Alert", JOptionPane.ERROR_MESSAGE);
			        }
			    }
	        }		        
	        .start();
	    }
	}
	
	
	/**
	 * The observable must be a BankObservable whose value is a BankMetaData, or these casts throw
	 * ClassCastException.
	 */
	public void update(Observable bean, Object arg)
	{
		this.bean = (BankObservable) bean;
		model = (BankMetaData) this.bean.getValue();
		// Copies the current field values into the rows built by initProperties.
		sheet.readFromObject(model);
		
		// A null, empty or whitespace-only server URL disables the button, so the update check
		// cannot be started for a bank that names no server.
		if (model.getServerurl() == null || model.getServerurl().trim().length() == 0)
		{
		    updateButton.setEnabled(false);
		    updateButton.setToolTipText("This ETS Question Bank does not provide automatic update. Please go to the banks's Home Page to get more information");
		}
		else
		{
		    updateButton.setEnabled(true);
		    updateButton.setToolTipText("Connects to ETS Question Bank provider's server and checks for updates.");		    
		}
	}
	

    /**
     * Standalone demo that loads a bank file from a fixed path, feeds its metadata observable to a
     * new panel and shows the panel in a dialog.
     */
    public static void main(String[] args)
    	throws Exception
    {
        JFrame f = new JFrame();
        f.setTitle("asdf");
        f.setSize(400,400);
        f.setVisible(true);
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        
        BankDocument d = new BankDocument("c:\\temp\\scmad.ets", true, null, 
									                2,
									                0);        
        BankObservable bo = d.getBankMetaData();
    
        BankInfoPanel bip = new BankInfoPanel();
        bip.update(bo, null);
        
        DialogUtil.showDialog(f, bip, "Bank Meta Data", null);
    
    }
	
	
}
