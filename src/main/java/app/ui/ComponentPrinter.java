package app.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JOptionPane;
import javax.swing.RepaintManager;

/** A Java print utility to print a Swing Component via PrinterJob.
 *
 * general usage:<br>
 * Create an instance of ComponentPrinter with the needed component argument:
 * <pre>
 * ComponentPrinter instance = new ComponentPrinter( componentToBePrinted);
 * instance.printWithDialog();
 * </pre>
 */
public class ComponentPrinter implements Printable
{
    /** Static shortcut: prints the component after showing the print dialog.
    *********************************************************************************************************************/
    public static void print2(Component c) {
        new ComponentPrinter(c).printWithDialog();
    }

    // instance variables:
    private Component component;

    /** constructor
     * @param c The component to print
     */
    public ComponentPrinter(Component c)
    {   component = c;
    }

    /** Shows the print dialog and prints the component. */
    public void printWithDialog() {
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintable(this);
        if (job.printDialog()) // print it, if the user clicks OK!
        {   try { job.print();
                }
            catch (PrinterException pe) { System.out.println("Error printing: " + pe);
                JOptionPane.showMessageDialog(component, "Error printing: " + pe.getMessage(), "Print",
                    JOptionPane.ERROR_MESSAGE); }
        }
    }

    /** our actual code to print the component. It would not print correctly unless double-buffering is off while
     * printing.
     * @param g the Graphics object
     * @param pageFormat .
     * @param pageIndex .
     */
    public int print(Graphics g, PageFormat pageFormat, int pageIndex)
    {   int result = NO_SUCH_PAGE;
        Graphics2D g2 = (Graphics2D) g;

        disableDoubleBuffering(component); // while printing we desire this happens!

        Dimension d = component.getSize(); //get size of document
        double panelWidth = d.width; //width in pixels
        double panelHeight = d.height; //height in pixels
        double pageHeight = pageFormat.getImageableHeight(); //height of printer page
        double pageWidth = pageFormat.getImageableWidth(); //width of printer page

        double scale = pageWidth/panelWidth;           //scale ratio
        int totalNumPages = (int) Math.ceil(scale * panelHeight / pageHeight);

        //make sure not print empty pages
        if (pageIndex >= totalNumPages)
        {   enableDoubleBuffering(component);
            result = Printable.NO_SUCH_PAGE;
        }
        else
        {
            g2.translate(pageFormat.getImageableX(), pageFormat.getImageableY()); // shift origin
            g2.translate(0, -pageIndex *pageHeight);

            g2.scale(scale, scale);   //scale the page so the width fits...
            component.paint(g2);   //repaint the page for printing

            enableDoubleBuffering(component);
            result = Printable.PAGE_EXISTS;
        }
        return result;
    }

    public static void disableDoubleBuffering(Component c)
    {   RepaintManager currentManager = RepaintManager.currentManager(c);
        currentManager.setDoubleBufferingEnabled(false);
    }

    public static void enableDoubleBuffering(Component c)
    {   RepaintManager currentManager = RepaintManager.currentManager(c);
        currentManager.setDoubleBufferingEnabled(true);
    }
}
