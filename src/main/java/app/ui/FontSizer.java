/*
 * Applies a global font size offset. changeFontSize records the offset and rebuilds the UIManager
 * defaults with each font enlarged from its current size. It then refreshes derived settings: a
 * CSS body rule, the table and tree row-height extras, Tree.rowHeight and the NotesPanel HTML
 * header. Because sizes grow from whatever the defaults hold at the time, two calls with 2 raise
 * fonts by 4 while extraFontSize records 2.
 */
package app.ui;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JEditorPane;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import app.ui.review.NotesPanel;

public class FontSizer {
	
	public static volatile int extraFontSize = 0;
	public static volatile String bodyStyle;
	
	public static void changeFontSize(int sizeChange){
		FontSizer.extraFontSize = sizeChange;
		UIDefaults defaults = UIManager.getDefaults();
		List newList = new ArrayList();
		// Maps each original font to its replacement, so keys that share one font object get the
		// same new font.
		Map alreadyCalculated = new HashMap();
		Enumeration ky = defaults.keys();
		while(ky.hasMoreElements()){
			Object obj = ky.nextElement();
			Object val = defaults.get(obj);
			if(val == null) continue;
			// FontUIResource is tested before Font because it is a subclass. deriveFont would
			// return a plain Font and lose the UIResource marker that lets look-and-feel updates
			// replace it.
			if(val instanceof FontUIResource){
				FontUIResource res = (FontUIResource)val;
				FontUIResource newRes = (FontUIResource)alreadyCalculated.get(res);
				if(newRes == null){
					newRes = new FontUIResource(res.getName(), res.getStyle(), res.getSize()+sizeChange);
					alreadyCalculated.put(res, newRes);
				}
				newList.add(obj);newList.add(newRes);
			}else if(val instanceof Font){
				Font res = (Font)val;
				Font newRes = (Font)alreadyCalculated.get(res);
				if(newRes == null){
					// The float cast selects the size overload; deriveFont(int) would change the
					// style instead.
					newRes = res.deriveFont((float)(res.getSize()+sizeChange));
					alreadyCalculated.put(res, newRes);
				}
				newList.add(obj);newList.add(newRes);
			}else{
				newList.add(obj);newList.add(val);
			}
		}
		// putDefaults takes the alternating key and value array built above and applies it in one
		// update.
		defaults.putDefaults(newList.toArray());
		// A fresh editor pane picks up the EditorPane.font just written, so bodyStyle carries the
		// new size.
		JEditorPane jep = new JEditorPane();
		Font f = jep.getFont();
		bodyStyle = "body { font-size: " + f.getSize() + "pt; }";
		RowHeightTable.extraRowHeight = sizeChange;
		ObjectTree.extraRowHeight = sizeChange;
		// getInt gives 0 when the key is absent or not an Integer, and then 16 is stored without
		// the offset. Otherwise the offset is added, e.g. 18 with 2 gives 20.
		int UispecifiedTreeHeight = UIManager.getInt("Tree.rowHeight") ;
		UIManager.put("Tree.rowHeight",(UispecifiedTreeHeight==0?16:UispecifiedTreeHeight+sizeChange));
		
		// Every class in the header uses 9 plus the offset in pixels, e.g. 11px for an offset of
		// 2.
		NotesPanel.htmlHead = "<html> <head> <style type=\"text/css\"> .section {"+
		"  font-family: Verdana;"+
		"  font-size: "+(9+sizeChange)+"px; " +
		"align:left; "+
		"text-align: left; " +
		" color: #006400; "+
		" font-weight: bold; " +
		"} "+

		".title {" +
		"  font-family: Verdana;" +
		"  font-size: "+(9+sizeChange)+"px; " +
		"align : left; "+
		"text-align: left; " +
		" color: black; " +
		" font-weight: bold; " +
		"} "+

		".idx {" +
		"  font-family: Verdana;" +
		"  font-size: "+(9+sizeChange)+"px;  " +
		"text-align: left; " +
		" color: Gray; " +
		" font-weight: bold; " +
		"}  "+

		".dt {" +
		"  font-family: Verdana;" +
		"  font-size: "+(9+sizeChange)+"px;  " +
		 "text-align: right; " +
		" color: Maroon; " +
		" font-weight: bold; }"+
		 " .qid {" +
		 "  font-family: Verdana;" +
		 "  font-size: "+(9+sizeChange)+"px;  " +
		 "text-align: left; " +
		 " color: Blue; " +
		 " font-weight: bold; " +
		 "}  "+
		 "a.qid {" +
		 "  text-decoration: none; " +
		 "}  "+
		".editanddelete { " +
		"  font-family: Verdana;" +
		"  font-size: "+(9+sizeChange)+"px;  " +
	 	"text-align: right; " +
	 	" color: Blue; } "+
	 	" a.editanddelete {" +
	 	"  text-decoration: none; " + 
	 	" text-align: right; }"+
	 	" .data {"+
	 	"  font-family: Verdana;"+
	 	"  font-size: "+(9+sizeChange)+"px;  "+
	 	"text-align: left; "+
		 " color: black;";
	}

}
