/*
 * Fills the File, Tools and Help menus inherited from AppMenuBar with the viewer's commands and
 * adds them to the bar in that order. Items come from createItem with a mnemonic and an
 * accelerator, mostly Ctrl plus a letter. The ones stored in menuItems under keys such as
 * "file_new" or "tools_license" can be looked up again later by those keys.
 */
package app.ui.review;

import app.ui.AppMenuBar;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

public class MainMenuBar 
	extends AppMenuBar
{
    public MainMenuBar()
    {
		super();
		// Reused for each item, so items not put into menuItems are reachable only through their
		// menu.
		JMenuItem it = null;
		
		fileMenu.setMnemonic('F');
		it = createItem("Open ETS File", 'O', KeyStroke.getKeyStroke('O', InputEvent.CTRL_MASK));
		fileMenu.add(it);
		it = createItem("Close ETS File", 'L', KeyStroke.getKeyStroke('L', InputEvent.CTRL_MASK));		
		fileMenu.add(it);
		fileMenu.add(new JSeparator());
		// The inherited recent-files submenu, set off from the items around it by separators.
		fileMenu.add(recentMenu);
		fileMenu.add(new JSeparator());
		it = createItem("New", 'N', KeyStroke.getKeyStroke('N', InputEvent.CTRL_MASK));
		menuItems.put("file_new", it);
		fileMenu.add(it);
		// Mnemonic and accelerator use P because O is already taken by "Open ETS File" in the same
		// menu.
		it = createItem("Open", 'P', KeyStroke.getKeyStroke('P',InputEvent.CTRL_MASK));
		menuItems.put("file_open", it);
		fileMenu.add(it);
		fileMenu.add(new JSeparator());
		it = createItem("Exit", 'X', KeyStroke.getKeyStroke('X', InputEvent.CTRL_MASK));
		fileMenu.add(it);		
		add(fileMenu);
	
		toolsMenu.setMnemonic('T');
        it = createItem("Proxy Settings", 'R', KeyStroke.getKeyStroke('R', InputEvent.CTRL_MASK));
        toolsMenu.add(it);
        it = createItem("Check For ETS Viewer Update", 'E', KeyStroke.getKeyStroke('E', InputEvent.CTRL_MASK));
        toolsMenu.add(it);
        it = createItem("Font Size", 'Z', KeyStroke.getKeyStroke('Z', InputEvent.CTRL_MASK));
        toolsMenu.add(it);		
        it = createItem("Clear Preferences", 'C', KeyStroke.getKeyStroke('C', InputEvent.CTRL_MASK));
        toolsMenu.add(it);   
  		
        // Not made with createItem: its tick starts from ViewerApp.showAnswersByDefault, it has no
        // mnemonic or accelerator, and its clicks go to this bar's own action handler.
        JCheckBoxMenuItem it2 = new JCheckBoxMenuItem("Show Answers By Default", ViewerApp.showAnswersByDefault);
  		it2.addActionListener(this);
  		toolsMenu.add(it2);
        
  		toolsMenu.add(new JSeparator());        
 		it = createItem("View Question", 'Q', KeyStroke.getKeyStroke('Q', InputEvent.CTRL_MASK));
        toolsMenu.add(it);
        menuItems.put("tools_viewq", it);
        
		it = createItem("Check for Question Bank Update", 'U', KeyStroke.getKeyStroke('U', InputEvent.CTRL_MASK));
        toolsMenu.add(it);		
        menuItems.put("tools_qbupdate", it);
        it = createItem("Question Bank License Information", 'I', KeyStroke.getKeyStroke('I', InputEvent.CTRL_MASK));
        toolsMenu.add(it);		
        menuItems.put("tools_license", it);
        
        add(toolsMenu);
				
		helpMenu.setMnemonic('H');
		// F1 with no modifier key, unlike the Ctrl shortcuts elsewhere.
		it = createItem("Help", 'H', KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
		helpMenu.add(it);
		helpMenu.add(new JSeparator());
		it = createItem("About", 'A', KeyStroke.getKeyStroke('A', InputEvent.CTRL_MASK));
		helpMenu.add(it);
		add(helpMenu);
		
		// Runs last, after every item has been created and registered.
		setMenuItemsEnabled(false);
    }
    
    public static void main(String[] args)
    	throws Exception
    {
        JFrame f = new JFrame();
        
        f.setJMenuBar(new MainMenuBar());
        f.setTitle("asdf");
        f.setSize(400,400);
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.setVisible(true);    
    }
}
