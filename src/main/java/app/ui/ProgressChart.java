/*
 * Renders a row of ScoreBar columns in a GridBagLayout, with a caption label under each bar. It
 * accepts four input shapes: parallel label/progress arrays, dated records, a title-to-count map,
 * or a title-to-pair map. Each setter clears the panel, then for column i adds the bar at grid row
 * 0 and the label at row 1. Bars built by setItems and setDatedItems share one popup menu whose
 * item calls actionPerformed, which passes the command to controller; controller must be assigned
 * before that menu is used.
 */
package app.ui;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import app.ui.review.ProgressPanel;

public class ProgressChart extends JPanel implements ActionListener{

	/**
	 * Single popup shared by every removable bar; its only item's listener is this panel.
	 */
	JPopupMenu popupMenu ;
	public ProgressPanel controller;
	/**
	 * Builds HTML caption text: day, short month, a literal apostrophe and two-digit year, then a
	 * line break and 12-hour time with AM/PM marker; the doubled quote emits the apostrophe and
	 * the quoted tag is copied as is.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM, ''yy'<br>'hh:mm aaa");
	DateComparator dateComparator = new DateComparator();
	
	public ProgressChart(){
		setBackground(Color.white);
		setLayout(new GridBagLayout());
		
		JMenuItem remove = new JMenuItem("Remove From Progress Report",KeyEvent.VK_R);
		
		popupMenu = new JPopupMenu();
		popupMenu.add(remove);
		remove.addActionListener(this);		
		
	}
	/**
	 * Labels are walked only for their count, and i indexes the arrays, so progress, and
	 * actionCommands when not null, need at least as many entries as labels; a null actionCommands
	 * gives bars no command.
	 */
	public void setItems(int threshold,ArrayList labels,int [] progress,String [] actionCommands){
		this.removeAll();
		Iterator items = labels.iterator();
		int i = 0;
		while(items.hasNext()){
			items.next();
			GridBagConstraints c = ComponentFactory.createConstraintsWithInsets(i,0,1,1,0.0,1.0,GridBagConstraints.VERTICAL);
			c.anchor = GridBagConstraints.CENTER;
			
			GridBagConstraints c1 = ComponentFactory.createConstraintsWithInsets(i,1,1,1,0.0,0.0,GridBagConstraints.NONE);
			c1.anchor = GridBagConstraints.NORTH;
			ScoreBar compBar = new ScoreBar(threshold,popupMenu,actionCommands == null?null:actionCommands[i]);
			
			compBar.setProgress(progress[i]);
			JLabel label = ComponentFactory.createLabel("<html><table width='75px'><tr><td align='center' valign='top'>"+labels.get(i)+"</td></tr></table></html>");
			
			this.add(compBar,c);
			this.add(label,c1);
			i++;
		}
	}
	
	public void actionPerformed(ActionEvent ae){
				
		// The command is whatever the bar was built with, such as epoch milliseconds from
		// setDatedItems.
		controller.removeFromProgressReport(ae.getActionCommand());
		
	}
	
	/**
	 * Each element is an Object[] with a Date at 0, an Integer score at 1 and, when longer than
	 * two, three more parts joined with colons for the tooltip. A sorted copy is used so the
	 * caller's list keeps its order; columns run oldest to newest.
	 */
	public void setDatedItems(int threshold,ArrayList countList){
	
		ArrayList sortedList = new ArrayList(countList.size());
		sortedList.addAll(countList);
		Collections.sort(sortedList,dateComparator);
		this.removeAll();
		Iterator items = sortedList.iterator();
		int i = 0;
		
		while(items.hasNext()){
			GridBagConstraints c = ComponentFactory.createConstraintsWithInsets(i,0,1,1,0.0,1.0,GridBagConstraints.VERTICAL);
			c.anchor = GridBagConstraints.CENTER;
			
			GridBagConstraints c1 = ComponentFactory.createConstraintsWithInsets(i,1,1,1,0.0,0.0,GridBagConstraints.NONE);
			c1.anchor = GridBagConstraints.NORTH;
						
			Object[] obj = (Object[])items.next();
			
			// Epoch milliseconds identify this record when it is removed through the popup.
			ScoreBar compBar = new ScoreBar(threshold,popupMenu,((Date)obj[0]).getTime()+"");
			compBar.setProgress(((Integer)obj[1]).intValue());
			if(obj.length > 2)
			compBar.setToolTipText(obj[2]+":"+obj[3]+":"+obj[4]);
			else compBar.setToolTipText("Test Name Not Available");
			
			JLabel label = ComponentFactory.createLabel("<html><center>"+dateFormat.format((java.util.Date)obj[0])+"</center></html>");					
			
			this.add(compBar,c);
			this.add(label,c1);
			i++;
		}
	}
	
	
	/**
	 * Columns follow the map's own key iteration order and each value must be an Integer; bars get
	 * no popup or command, so they can't be removed.
	 */
	public void setCountItems(int threshold,Map countList){
		
		this.removeAll();
		
		Iterator items = countList.keySet().iterator();
		int i = 0;
		
		while(items.hasNext()){
			GridBagConstraints c = ComponentFactory.createConstraintsWithInsets(i,0,1,1,0.0,1.0,GridBagConstraints.VERTICAL);
			c.anchor = GridBagConstraints.CENTER;
			
			GridBagConstraints c1 = ComponentFactory.createConstraintsWithInsets(i,1,1,1,0.0,0.0,GridBagConstraints.NONE);
			c1.anchor = GridBagConstraints.NORTH;
			
			String title = (String)items.next();			
			ScoreBar compBar = new ScoreBar(threshold,null,null);
			compBar.setProgress(((Integer)countList.get(title)).intValue());
			// Titles over 15 characters go in an 80-pixel table cell so they wrap instead of
			// widening the column.
			JLabel label = title.length() > 15 ? ComponentFactory.createLabel("<html><table width='80px'><tr><td align='center' valign='top'>"+title+"</td></tr></table></html>"):
				ComponentFactory.createLabel("<html><table><tr><td align='center' valign='top'>"+title+"</td></tr></table></html>");
			
			this.add(compBar,c);
			this.add(label,c1);
			i++;
		}
	}
	
	public void setRangeItems(int threshold,Map countList){
		
		this.removeAll();
		ArrayList rangeList = new ArrayList();
		rangeList.addAll(countList.keySet());
		Collections.sort(rangeList,new ByCountComparator(countList));		

		Iterator items = rangeList.iterator();
		int i = 0;
		
		while(items.hasNext()){
			GridBagConstraints c = ComponentFactory.createConstraintsWithInsets(i,0,1,1,0.0,1.0,GridBagConstraints.VERTICAL);
			c.anchor = GridBagConstraints.CENTER;
			
			GridBagConstraints c1 = ComponentFactory.createConstraintsWithInsets(i,1,1,1,0.0,0.0,GridBagConstraints.NONE);
			c1.anchor = GridBagConstraints.NORTH;
			
			String title = (String)items.next();			
			ScoreBar compBar = new ScoreBar(threshold,null,null);
			// The bar shows the first count out of the pair's sum, e.g. {3,1} gives 3 of 4.
			compBar.setProgressFraction(((Integer[])countList.get(title))[0].intValue(),((Integer[])countList.get(title))[0].intValue()+((Integer[])countList.get(title))[1].intValue());
			JLabel label = title.length() > 15 ? ComponentFactory.createLabel("<html><table width='80px'><tr><td align='center' valign='top'>"+title+"</td></tr></table></html>"):
				ComponentFactory.createLabel("<html><table><tr><td align='center' valign='top'>"+title+"</td></tr></table></html>");
			
			this.add(compBar,c);
			this.add(label,c1);
			i++;
		}
	}
	
	/**
	 * Demo with three labels, so the fourth progress value and command go unused.
	 */
	public static void main(String arg[]){
		
		JFrame f  = new JFrame();
		f.setTitle("asdf");
		f.setSize(400,400);
		f.setDefaultCloseOperation(f.EXIT_ON_CLOSE);
		
		ArrayList labels = new ArrayList();
		labels.add("05 Oct '04");
		labels.add("05 Oct '04");
		labels.add("05 Oct '04");
		
		int [] c = {50,55,60,65};
		String [] acs = {"1","2","3","4"};
		ProgressChart pc = new ProgressChart();
		pc.setItems(50,labels,c,acs);
		
		JScrollPane scroll = new JScrollPane(pc);
		scroll.getViewport().setBackground(Color.white);
		f.add(scroll);
		f.setVisible(true);		

	}
	
	private class ByCountComparator implements Comparator{
		Map list;
		public ByCountComparator(Map m){
			list =m;
		}
		
		// orders by second count descending, then by percentage of the first count
		public int compare(Object o1,Object o2){
			Integer [] c1 = (Integer[])list.get(o1);
			Integer [] c2 = (Integer[])list.get(o2);
			
			// A larger second count sorts first: o1 {3,1} against o2 {1,3} gives 3-1=2, placing
			// {1,3} ahead.
			int c3 = c2[1].intValue() -  c1[1].intValue();
			if(c3 != 0) return c3;
			int total1 = c1[0].intValue() + c1[1].intValue();
			double cp1 = (c1[0].intValue()*100.0)/total1;	
			
			int total2 = c2[0].intValue() + c2[1].intValue();
			double cp2 = (c2[0].intValue()*100.0)/total2;
			
			// Ties on the second count put the lower first-count percentage first: {1,2} (33.3%)
			// against {3,2} (60%) yields (int)-26.7 = -26. The cast truncates, so percentages less
			// than one point apart compare equal.
			return (int)(cp1-cp2);
		}
	}
	
	private class DateComparator implements Comparator{
		/**
		 * Compares the Dates at index 0 of two Object[] records; an element whose casts fail
		 * compares equal to anything.
		 */
		public int compare(Object o1, Object o2){
			try{
			Date d1 = (Date)(((Object[])o1)[0]);
			Date d2 = (Date)(((Object[])o2)[0]);
			return d1.compareTo(d2);
			}catch(ClassCastException ce){
				return 0;
			}
		}
	}
}
