/*
 * Shows a learner's test history as two stacked charts: an overall chart of scores per test with a
 * print control, and a chart by exam objective, each in a scroll pane with a bordered title and a
 * note beneath. update feeds it by reading a ProgressReport from the observable and a record count
 * from the argument, then handing both to the charts. The overall chart holds a reference to this
 * panel, and removeFromProgressReport turns a test name into a model event for the controller to
 * handle.
 */
package app.ui.review;

import app.ui.ComponentFactory;
import app.ui.ContentType;
import app.ui.BankObservable;
import app.ui.ObservingPanel;
import app.ui.ProgressChart;
import app.ui.PrintLabel;
import app.ui.ModelEvent;
import app.progress.ProgressReport;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.Observable;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class ProgressPanel extends ObservingPanel{
	JPanel overallPanel = new JPanel();
	JPanel objectivePanel = new JPanel();
	ProgressChart overallChart = new ProgressChart();
	ProgressChart objectiveChart = new ProgressChart();
	public ProgressPanel(){
		setBackground(Color.white);
		// Two equal rows, with the overall report above and the objective report below; the order
		// of the two add calls sets which one is on top.
		setLayout(new GridLayout(2,1));
		add(overallPanel);
		add(objectivePanel);
		// Gives the overall chart a reference back to this panel; the objective chart gets none.
		overallChart.controller = this;
		
		overallPanel.setBackground(Color.white);
		objectivePanel.setBackground(Color.white);
		overallPanel.setLayout(new BorderLayout());
		ComponentFactory.createLabel("");
		
		JPanel printPanel = new JPanel();
		printPanel.setBackground(Color.white);
		printPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		// The print label is built with this panel and also targets it, so it points at the whole
		// panel rather than at one chart.
		PrintLabel printLabel = new PrintLabel(this);
		printLabel.setPrintTarget(this);
		printPanel.add(printLabel);
		overallPanel.add(printPanel, BorderLayout.NORTH);
		
		overallPanel.add(ComponentFactory.createLabel(
				"<HTML><BODY><center><b>Overall Progress Report</b></center>"+
				"This chart shows how you scored on the tests you have taken up till now. "+
				"You must focus on the areas in which you scored less than the passing %."+
				"</BODY></HTML>"
		), BorderLayout.SOUTH);
		// Added without a constraint, so BorderLayout puts the chart's scroll pane in the center,
		// between the print row and the note.
		overallPanel.add(ComponentFactory.createScrollPane(overallChart));
		overallPanel.setBorder(
		BorderFactory.createTitledBorder(
		BorderFactory.createLineBorder(Color.black), "Overall Progress Report"));

		objectivePanel.setLayout(new BorderLayout());
		ComponentFactory.createLabel("");
		objectivePanel.add(ComponentFactory.createLabel("<HTML><BODY><center><b>Exam Objective wise Progress Report</b></center>This chart shows your strong and weak areas. To score well in the real exam, you must study for all the exam objectives.</BODY></HTML>"), BorderLayout.SOUTH);
		objectivePanel.add(ComponentFactory.createScrollPane(objectiveChart));
		objectivePanel.setBorder(
		BorderFactory.createTitledBorder(
		BorderFactory.createLineBorder(Color.black), "Exam Objective wise Progress Report"));
	}
	/**
	 * Expects a BankObservable whose value is a ProgressReport, and an Integer argument; other
	 * types fail with a ClassCastException and a null argument with a NullPointerException. The
	 * objective chart prefers the section count report and falls back to plain section counts only
	 * when that report is null or empty.
	 */
	public void update(Observable observable, Object arg){
		ProgressReport pr = (ProgressReport)((BankObservable)observable).getValue();
		int recsInSelectedQuestionSet = ((Integer)arg).intValue();
		overallChart.setDatedItems(recsInSelectedQuestionSet, pr.getOverallReport());
		if(pr.getSectionCountReport() == null || pr.getSectionCountReport().isEmpty()){
			objectiveChart.setCountItems(recsInSelectedQuestionSet, pr.getSectionReport());
		}else{
			objectiveChart.setRangeItems(recsInSelectedQuestionSet, pr.getSectionCountReport());
		}
	}
	
	/**
	 * Sends the removal request as a model event that carries only the test name; this panel
	 * changes no chart itself.
	 */
	public void removeFromProgressReport(String testname){
		dispatch(new ModelEvent(
		ModelEvent.EventType.REMOVE_FROM_PROGRESSREPORT,
		ContentType.PROGRESSREPORT, this, null, null,
		 testname));
	}
}
