/*
 * Shows one drag-and-drop canvas above a bar with OK and RESET buttons. OK is forwarded to the
 * listener given at construction, RESET clears the shown canvas, and getValues and setState read
 * or write that canvas's values, doing nothing until setCanvas or setModel has supplied one. The
 * main method is a demo that swaps two canvases and restores saved values on a timer.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import app.bank.DesignElement;
import app.bank.DndPanelInfo;

public class DndQuestionsFrame	extends JFrame
								implements ActionListener {
	/**
	 * Null until setCanvas or setModel runs; each later call replaces it with a new panel.
	 */
	DragDropPanel canvas;
	Container contentPane;
	JPanel buttonPanel = new JPanel();
	JButton okButton = new JButton("OK");
	JButton resetButton = new JButton("RESET");
	/**
	 * May be null, in which case OK clicks are ignored here.
	 */
	ActionListener listener;


	public DndQuestionsFrame(String title, ActionListener listener) {
		super(title);
		this.listener = listener;
		contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		buttonPanel.add(okButton);
		buttonPanel.add(resetButton);
		contentPane.add(buttonPanel, BorderLayout.SOUTH);
		buttonPanel.setBackground(Color.white);
		setResizable(false);
		okButton.addActionListener(this);
		okButton.setActionCommand("DNDVIEW_OK");
		// No action command is set, so Swing reports the button text, which is what
		// actionPerformed matches as "RESET".
		resetButton.addActionListener(this);
	}

	/**
	 * Returns null, not an empty map, when no canvas is shown.
	 */
	public HashMap getValues() {
		if(canvas != null) {
			return canvas.getValues();
		}
		return null;
	}

	public void setState(HashMap state) {
		if(canvas != null) {
			canvas.setValues(state);
		}
	}

	public void setCanvas(DragDropPanel canvas) {
		// The old canvas is removed first so the center region holds only the new one.
		if(this.canvas != null) {
			contentPane.remove(this.canvas);
			validate();
		}
		this.canvas = canvas;
		contentPane.add(canvas, BorderLayout.CENTER);
		// Frame size is the canvas size plus fixed margins, e.g. a 757 by 250 canvas gives 763 by
		// 311; the frame is not resizable, so this size stays.
		setSize(	(int)canvas.getSize().getWidth() + 6,
					(int)canvas.getSize().getHeight() + 61
				);
		validate();
	}

	public void setModel(DndPanelInfo info) {
		setCanvas(new DragDropPanel(info));
	}

	public void actionPerformed(ActionEvent ae) {
		String command = ae.getActionCommand();
		if("DNDVIEW_OK".equals(command)) {
			if(listener != null) listener.actionPerformed(ae);
		}
		else if("RESET".equals(command)) {
			canvas.reset();
		}
	}

	public static void main(String[] args) throws Exception
	{
		final DndQuestionsFrame frame = new DndQuestionsFrame("Dnd Questions", null);
		ArrayList alElems = new ArrayList();
		alElems.add(new DesignElement("A", "AAA", "LABEL", 0, 0, 10, 10, false, false, false));
		alElems.add(new DesignElement("NonRes", "Non Reusable", "MOVABLE", 0, 0, 100, 10, true, false, false));
		alElems.add(new DesignElement("C", "", "TEXTFIELD", 15, 10, 10, 50, false, false, false));
		alElems.add(new DesignElement("RES", "Reusable", "MOVABLE", 0, 0, 200, 50, true, false, true));
		alElems.add(new DesignElement("E", "TargetE", "TARGET", 20, 1, 10, 150, false, true, false));
		alElems.add(new DesignElement("F", "TargetF", "TARGET", 20, 1, 100, 150, false, true, false));
		final DragDropPanel canvas1 = new DragDropPanel(757, 250, null, alElems);
		final DragDropPanel canvas2 = new DragDropPanel(500, 250, null, alElems);
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		frame.setCanvas(canvas1);
		frame.setVisible(true);
		// Added to both buttons alongside the frame's own handler. OK snapshots canvas1's values,
		// shows canvas1 again and writes the snapshot back five seconds later on another thread.
		// Any other command switches to canvas2, which was built from the same element list.
		ActionListener listener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if ("DNDVIEW_OK".equals(e.getActionCommand()))
				{
					System.out.println("BEFORE displaying dp : DP : " + canvas1.getValues() + " DP2 : " + canvas2.getValues());
					final HashMap map = canvas1.getValues();
					frame.setCanvas(canvas1);
					System.out.println("AFTER displaying dp DP : " + canvas1.getValues() + " DP2 : " + canvas2.getValues());
					Thread thread = new Thread() {
						public void run() {
							try {
								Thread.sleep(5000);
								canvas1.setValues(map);
								System.out.println("AFTER setting dp DP : " + canvas1.getValues() + " DP2 : " + canvas2.getValues());
								} catch (InterruptedException e) {
								e.printStackTrace();
								}
							};
						};
					thread.start();
				}
				else
				{
					System.out.println("BEFORE displaying dp2 : DP : " + canvas1.getValues() + " DP2 : " + canvas2.getValues());
					frame.setCanvas(canvas2);
					System.out.println("AFTER displaying dp2 DP : " + canvas1.getValues() + " DP2 : " + canvas2.getValues());
				}
			}
		};
		frame.okButton.addActionListener(listener);
		frame.resetButton.addActionListener(listener);
	}
}
