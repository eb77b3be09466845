/*
 * Provides a navigation tree node that wraps one domain object together with a ContentType, and
 * derives everything the tree shows from that type. toString gives the label, getDescription2 a
 * longer text, getIcon and getDisabledIcon the picture, isLeaf the expand state and isEnabled
 * whether the node is active. Icons are loaded once, when the class loads, into shared static
 * maps, and TESTRUN icons are chosen from the attempt's state rather than by type. Most branches
 * cast the user object to the class its type implies, so a node built with a mismatched object
 * fails when rendered. The static activeBank is shared by every node and is read by the bank
 * root's description.
 */
package app.ui.review;

import app.bank.BankDocument;
import app.bank.BankMetaData;
import app.bank.ImageInfo;
import app.bank.Question;
import app.bank.StudyReference;
import app.bank.QuestionSelection;
import app.bank.TestEnvironment;
import app.bank.UrlInfo;
import app.progress.Note;
import app.progress.TestAttempt;
import app.ui.ContentType;
import app.ui.ComponentFactory;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.DefaultMutableTreeNode;

public class NavNode extends DefaultMutableTreeNode {
	/**
	 * Chooses the branch taken in every switch below; the user object must match it.
	 */
	public ContentType nodeType;
	
	/**
	 * Shared by all nodes; getDescription2 reads it for a bank root, so it must be set before that
	 * call.
	 */
	public static BankDocument activeBank;
	
	/**
	 * Only TESTCRITERIA gets a disabled icon.
	 */
	static HashMap disabledIcons = new HashMap();
	static HashMap icons = new HashMap();
	/**
	 * Holds the three test-run icons keyed by name, not by ContentType.
	 */
	static HashMap runIcons = new HashMap(3);
	  
	static {
		// Types with no case get no entry, and getIcon returns null for them.
		ContentType [] ctarr = ContentType.copyValues();
		for (ContentType ct : ctarr){
			switch(ct){
			case ALL: icons.put(ct, ComponentFactory.loadIconChecked("AboutETS.png", 1)); break;
			case TESTENV: icons.put(ct, ComponentFactory.loadIcon("testenvs.png")); break;
			case TESTCRITERIA: icons.put(ct, ComponentFactory.loadIcon("testcrt.png")); 
			disabledIcons.put(ct, ComponentFactory.loadIcon("testcrt_disabled.png"));
			break;
			// TESTRUN puts nothing in icons; getIcon picks from runIcons by the attempt's state.
			case TESTRUN: 

				runIcons.put("testrun_p", ComponentFactory.loadIconChecked("testrun_p.png", 1));
				runIcons.put("testrun_f", ComponentFactory.loadIconChecked("testrun_f.png", 1));
				runIcons.put("testrun_i", ComponentFactory.loadIconChecked("testrun_i.png", 1));
				break;
			case PROGRESSREPORT: icons.put(ct, ComponentFactory.loadIcon("progrep.png")); break;
			
			case BANKMETADATA: icons.put(ct, ComponentFactory.loadIconChecked("BankDetails.png", 1)); break;
			case INFOMATRIX: icons.put(ct, ComponentFactory.loadIconChecked("BankDetails.png", 1)); break;
			
			case USERNOTES: icons.put(ct, ComponentFactory.loadIconChecked("icoNotes.png", 1)); break;
			case USERNOTE: icons.put(ct, ComponentFactory.loadIcon("note.png")); break;
			
			case STUDYREF: icons.put(ct, ComponentFactory.loadIcon("studyref.png")); break;
			case STUDYREFS: icons.put(ct, ComponentFactory.loadIcon("studyrefs.png")); break;
			case URL: icons.put(ct, ComponentFactory.loadIcon("url.png")); break;
			case URLS: icons.put(ct, ComponentFactory.loadIcon("urls.png")); break;
			
			case QUESTIONS: icons.put(ct, ComponentFactory.loadIcon("quests.png")); break;
			case QUESTION: icons.put(ct, ComponentFactory.loadIcon("quest.png")); break;
			
			
			
			case MISSEDQUESTIONS: icons.put(ct, ComponentFactory.loadIconChecked("wticks.png", 0)); break;
			case MISSEDQUESTION: icons.put(ct, ComponentFactory.loadIconChecked("wticks.png", 0)); break;
			
			case GETTINGSTARTED: icons.put(ct, ComponentFactory.loadIconChecked("gs.png", 0)); break;
			case CHAT: icons.put(ct, ComponentFactory.loadIconChecked("chat.png", 0)); break;
			case AVGSCORES: icons.put(ct, ComponentFactory.loadIcon("progrep.png")); break;
			case LEITNERDATA: icons.put(ct, ComponentFactory.loadIcon("leitner.png")); break;
			
			case TOUGHNESSLEVELS: icons.put(ct, ComponentFactory.loadIconChecked("tls.png", 0)); break;
			case TOUGHNESSLEVEL: icons.put(ct, ComponentFactory.loadIconChecked("tl.png",1)); break;
			case SECTIONS: icons.put(ct, ComponentFactory.loadIconChecked("secs.png", 0)); break;
			case SECTION: icons.put(ct, ComponentFactory.loadIconChecked("sec.png", 0)); break;
			case TESTENVS: icons.put(ct, ComponentFactory.loadIcon("testenvs.png")); break;
			case AUTHORS: icons.put(ct, ComponentFactory.loadIcon("authors.png")); break;
			case AUTHOR: icons.put(ct, ComponentFactory.loadIcon("author.png")); break;
			case EXPLANATIONS: icons.put(ct, ComponentFactory.loadIcon("expls.png")); break;
			case EXPLANATION: icons.put(ct, ComponentFactory.loadIcon("expl.png")); break;
			case IMGS: icons.put(ct, ComponentFactory.loadIcon("imgs.png")); break;
			case IMG: icons.put(ct, ComponentFactory.loadIcon("img.png")); break;
			
			
			}
		}
	  }
	public NavNode(Object userObject, ContentType nt, boolean allowsChildren) {
		super(userObject, allowsChildren);
		nodeType=nt;
	}
	// This node or the first one below it that holds obj, or null.
	public NavNode findNode(Object obj){
		// Preorder visits this node first and then its descendants depth first; the match uses
		// identity (==), and the cast assumes every descendant is a NavNode.
		for (Enumeration e = preorderEnumeration(); e.hasMoreElements();) {
			NavNode node = (NavNode)e.nextElement();
			if (node.getUserObject() == obj) return node;
		}
		return null;
	}
	public void addItems(ArrayList xyz, Object context){
		
	}
	public boolean isEnabled(){
		Object obj = getUserObject();
		// Only question-selection nodes can be disabled; every other type counts as enabled.
		if(nodeType == ContentType.TESTCRITERIA){
			QuestionSelection tc = (QuestionSelection)obj;
			return !tc.isDisabled(); 
		}
		return true;
	}
	public Icon getDisabledIcon(){
		Object obj = getUserObject();
		Icon icon = (Icon)disabledIcons.get(nodeType);
		// Every type except TESTCRITERIA falls back to its normal icon.
		if(icon==null){
			return getIcon();
		}
		return icon;
	}
	public Icon getIcon(){
		Object obj = getUserObject();
		
		// the bank root shows the bank's own image when it has one
		if(nodeType == ContentType.ALL){
			// A bank root shows the image whose id its metadata names, and builds a new ImageIcon
			// from the raw data on each call; a root that holds no BankDocument falls through to
			// the ALL icon below.
			if(obj instanceof BankDocument){
				BankDocument bank = (BankDocument)obj;
				BankMetaData bmd = (BankMetaData)bank.getBankMetaData().getValue();
				ImageInfo ai = bank.getImageInfo(bmd.getImageid());
				if(ai!=null){
					return new ImageIcon(ai.getData());
				}else{
					return (Icon)icons.get(nodeType);
				}
			}
		}
		if(nodeType == ContentType.TESTRUN){
			TestAttempt run=(TestAttempt)obj;
			// An unfinished attempt shows testrun_i whatever its score; a finished one shows
			// testrun_p if passed and testrun_f if not.
			if(!run.isFinished()){
				return (Icon)runIcons.get("testrun_i");
			}else{
				if(run.isPassed()){
					return (Icon)runIcons.get("testrun_p");
				}else{
					return (Icon)runIcons.get("testrun_f");
				}
			}
		}
		return (Icon)icons.get(nodeType);
	}
	
	/**
	 * JTree's default renderer shows this text as the node label; types with no case show
	 * "Unknown".
	 */
	public String toString(){
		switch(nodeType){
		case ALL: 
			Object obj = getUserObject();
			if(obj instanceof BankDocument){
				BankDocument bank = (BankDocument)obj;
				BankMetaData bmd = (BankMetaData)bank.getBankMetaData().getValue();
				return bmd.getBankname();
			}
			// The concatenation turns a null user object into "null" instead of throwing.
			return "" + getUserObject(); 
		case TESTENV: return ((TestEnvironment)(getUserObject())).getName();
		case TESTCRITERIA: return ((QuestionSelection)(getUserObject())).getName();
		case TESTRUN: return ((TestAttempt)(getUserObject())).getName();
		case PROGRESSREPORT: return "Progress Report";
		
		case BANKMETADATA: return "Question Bank";
		case INFOMATRIX: return "Question Distribution";
		
		case USERNOTES: return "My Notes";
		case USERNOTE: return ((Note)getUserObject()).getTitle();
		
		case STUDYREF: return "" + ((StudyReference)getUserObject()).getName();
		case STUDYREFS: return "Study References";
		case URL: return "" + ((UrlInfo)getUserObject()).getName();
		case URLS: return "URLs";
		
		case QUESTIONS: return "Questions";
		case QUESTION: return ((Question)getUserObject()).getQid();

		case MISSEDQUESTIONS: return "Missed Questions";
		case MISSEDQUESTION: return ((Question)getUserObject()).getQid();
		case GETTINGSTARTED: return "Getting Started";
		case CHAT: return "Community Chat";
		case AVGSCORES: return "Average Scores";
		case LEITNERDATA: return "Leitner Mode";
		
		}
		return "Unknown";
	}
	
	public String getDescription2(){
		String res=null;
		switch(nodeType){
		case ALL: 
			Object obj = getUserObject();
			if(obj instanceof BankDocument){
				BankDocument bank = (BankDocument)obj;
				BankMetaData bmd = (BankMetaData)bank.getBankMetaData().getValue();
				// The path comes from activeBank and the id from this node's own bank metadata.
				return activeBank.getFullFilePathWithExtension() + " ID: " + bmd.getBankid(); 
			}else{
				return "ETS Question Bank";
			}
		case TESTENV:
			return ((TestEnvironment)(getUserObject())).getDescription();
		case TESTCRITERIA: 
			QuestionSelection tceval=(QuestionSelection)getUserObject();
			String commenttxt=tceval.getComments();
			// Missing comments or online description become empty strings so "null" is not
			// printed.
			if(commenttxt==null){
				commenttxt="";
			}
			String onlinedesc=tceval.getOnlinedesc();
			if(onlinedesc==null){
				onlinedesc="";
			}
			// type codes: 2 hard coded, 0 random, 3 dynamic, otherwise sectioned
			res="<html>" +
			"<table width='400px'>" +
			tceval.getEnvname() + 
			" : " + tceval.getName() +
			"<br>" +
			"Type : " + (tceval.getType()==2 ? "HardCoded"
					:tceval.getType()==0 ? "Random"
							:tceval.getType()==3 ? "Dynamic"
							:"Sectioned"  
			) +
			"<br>" +
			"No of Questions : " + tceval.calcNOQ() +
			"<br>" +
			(commenttxt)
			+(tceval.getType()==3?
			"<br>"+onlinedesc
			:"")
			+"</table>"
			+"</html>";
			// For example, type 3, env "E", name "N", 10 questions, comments "c" and online
			// description "d" give an HTML table reading "E : N", "Type : Dynamic", "No of
			// Questions : 10", "c", "d" on separate lines; for other types the online description
			// is left out.
			return res;
		case TESTRUN: 
			return ((TestAttempt)(getUserObject())).getStatusString();
		// Unlike types with no case, which get "Unknown", a progress report has no description.
		case PROGRESSREPORT: return null;
		case BANKMETADATA: return "Question bank details (Double Click to Search Questions, Update Information, Author Information, and Question Distribution)";
		case INFOMATRIX: return "Distribution of questions in the question bank";
		
		case USERNOTES: return "Double Click to view all notes. You can create notes while solving a problem or by right clicking here.";
		case USERNOTE: return ((Note)getUserObject()).getValue();
		
		case STUDYREF: return "ID : " + ((StudyReference)getUserObject()).getId() + " (Double click to Open)";
		case STUDYREFS: return "References Material (Right Click to Add)";
		case URL: return "" + ((UrlInfo)getUserObject()).getUrl() + " (Double click to Open)";
		case URLS: return "Helpful URLs (Right Click to Add)";
		
		case QUESTIONS: return "All Questions";
		case QUESTION: return ((Question)getUserObject()).getProblemstatement();
		case MISSEDQUESTIONS: return "Questions that you answered incorrectly in the tests. Double click to view details.";
		case MISSEDQUESTION: return ((Question)getUserObject()).getProblemstatement();
		case GETTINGSTARTED: return "Information to get started.";
		case CHAT: return "Chat with people currently using this ETS file.";
		case AVGSCORES: return "See how other people fared on these mock exams.";
		case LEITNERDATA: return "Leitner Learning Methodology";
		}
		return "Unknown";
	}
	/**
	 * Leaf status comes from the type, not the child count, so a listed container stays expandable
	 * even when empty; types not listed, such as MISSEDQUESTIONS or SECTIONS, return false.
	 */
	public boolean isLeaf() {
		switch(nodeType){
		case ALL: return false;
		case TESTENV: return false;
		case TESTCRITERIA: return false;
		case TESTRUN: return true;
		case PROGRESSREPORT: return true;
		
		case BANKMETADATA: return true;
		case INFOMATRIX: return true;
		
		case USERNOTES: return false;
		case USERNOTE: return true;
		
		case STUDYREF: return true;
		case STUDYREFS: return false;
		case URL: return true;
		case URLS: return false;
		
		case QUESTIONS: return false;
		case QUESTION: return true;
		case MISSEDQUESTION: return true;
		case GETTINGSTARTED: return true;
		case CHAT: return true;
		case AVGSCORES: return true;
		case LEITNERDATA: return true;
		}
		return false;
	}
}
