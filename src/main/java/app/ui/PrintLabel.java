/*
 * A label showing a printer icon that, when clicked, passes its current print target to
 * ComponentPrinter.print2, which opens the print dialog and prints that component; the target can
 * be replaced at any time through setPrintTarget.
 */
package app.ui;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Icon;
import javax.swing.JLabel;

/************************************************************************************************************
 *
 * Just a simple generic JLabel that holds a mouse listener and prints its associated Component on click
 ************************************************************************************************************/
public class PrintLabel extends JLabel implements MouseListener
{   Icon printIcon = ComponentFactory.readIcon("printer.gif");
    /**
     * May be null, in which case clicks print nothing.
     */
    private Component printTarget;

    public PrintLabel(Component target)
    {   setIcon(printIcon);
        setToolTipText("Print this view");
        // The label listens to its own mouse events; only mouseClicked does any work.
        addMouseListener(this);
        setPrintTarget(target);
    }

    public void mousePressed(MouseEvent e) { }

    public void mouseReleased(MouseEvent e) { }

    /**
     * The target is read at click time, so a component set after construction is the one printed.
     */
    public void mouseClicked(MouseEvent e) { if (getPrintTarget() != null) ComponentPrinter.print2(getPrintTarget()); }

    public void mouseEntered(MouseEvent e) {  }

    public void mouseExited(MouseEvent e) { }

    public Component getPrintTarget()
    {   return printTarget;
    }

    public void setPrintTarget(Component printTarget) { this.printTarget = printTarget; }
}
