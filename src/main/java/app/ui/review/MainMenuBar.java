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
		JMenuItem it = null;
		
		fileMenu.setMnemonic('F');
		it = createMenuItem("Open ETS File", 'O', KeyStroke.getKeyStroke('O', InputEvent.CTRL_MASK));
		fileMenu.add(it);
		it = createMenuItem("Close ETS File", 'L', KeyStroke.getKeyStroke('L', InputEvent.CTRL_MASK));		
		fileMenu.add(it);
		fileMenu.add(new JSeparator());
		fileMenu.add(saveItem);
		fileMenu.add(new JSeparator());
		it = createMenuItem("New", 'N', KeyStroke.getKeyStroke('N', InputEvent.CTRL_MASK));
		itemMap.put("file_new", it);
		fileMenu.add(it);
		it = createMenuItem("Open", 'P', KeyStroke.getKeyStroke('P',InputEvent.CTRL_MASK));
		itemMap.put("file_open", it);
		fileMenu.add(it);
		fileMenu.add(new JSeparator());
		it = createMenuItem("Exit", 'X', KeyStroke.getKeyStroke('X', InputEvent.CTRL_MASK));
		fileMenu.add(it);		
		add(fileMenu);
	
		toolsMenu.setMnemonic('T');
        it = createMenuItem("Proxy Settings", 'R', KeyStroke.getKeyStroke('R', InputEvent.CTRL_MASK));
        toolsMenu.add(it);
        it = createMenuItem("Check For ETS Viewer Update", 'E', KeyStroke.getKeyStroke('E', InputEvent.CTRL_MASK));
        toolsMenu.add(it);
        it = createMenuItem("Font Size", 'Z', KeyStroke.getKeyStroke('Z', InputEvent.CTRL_MASK));
        toolsMenu.add(it);		
        it = createMenuItem("Clear Preferences", 'C', KeyStroke.getKeyStroke('C', InputEvent.CTRL_MASK));
        toolsMenu.add(it);   
  		
        JCheckBoxMenuItem it2 = new JCheckBoxMenuItem("Show Answers By Default", LicenseConstants.showAnswersByDefault);
  		it2.addActionListener(this);
  		toolsMenu.add(it2);
        
  		toolsMenu.add(new JSeparator());        
 		it = createMenuItem("View Question", 'Q', KeyStroke.getKeyStroke('Q', InputEvent.CTRL_MASK));
        toolsMenu.add(it);
        itemMap.put("tools_viewq", it);
        
		it = createMenuItem("Check for Question Bank Update", 'U', KeyStroke.getKeyStroke('U', InputEvent.CTRL_MASK));
        toolsMenu.add(it);		
        itemMap.put("tools_qbupdate", it);
        it = createMenuItem("Question Bank License Information", 'I', KeyStroke.getKeyStroke('I', InputEvent.CTRL_MASK));
        toolsMenu.add(it);		
        itemMap.put("tools_license", it);
        
        add(toolsMenu);
				
		helpMenu.setMnemonic('H');
		it = createMenuItem("Help", 'H', KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
		helpMenu.add(it);
		helpMenu.add(new JSeparator());
		it = createMenuItem("About", 'A', KeyStroke.getKeyStroke('A', InputEvent.CTRL_MASK));
		helpMenu.add(it);
		add(helpMenu);
		
		setItemsEnabled(false);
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
