/*
 * A tooltip look that paints the tip text as a JTextArea stamped through a CellRendererPane.
 * getPreferredSize builds the text area from the current tip text and keeps it in a static field
 * shared by every instance, and paint draws that area. Painting therefore depends on a size query
 * having run first, and the tooltip's column count or fixed width decides how the text wraps.
 */
package app.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.JToolTip;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolTipUI;

class RichToolTipUI extends BasicToolTipUI 
{
  private static JTextArea textArea;

  protected CellRendererPane rendererPane;
  
  public static ComponentUI createUI( JComponent c )
  {
        return new RichToolTipUI();
    }

    public RichToolTipUI()
    {
        super();
  }

  /**
   * The renderer pane is added as a child so the stamped text area has a parent while painting.
   */
  public void installUI( JComponent c )
  {
        super.installUI( c );
        rendererPane = new CellRendererPane();
        c.add( rendererPane );
  }

  public void uninstallUI( JComponent c )
  {
        super.uninstallUI( c );
    c.remove( rendererPane );
    rendererPane = null;
  }

  /**
   * Colours and a 3-pixel grey border are reapplied on each paint, then the area is stamped over
   * the full tooltip bounds with validation on.
   */
  public void paint( Graphics g, JComponent c )
  {
    Dimension size = c.getSize();
    
    textArea.setBackground( Color.GRAY );
    textArea.setForeground( Color.WHITE );
    textArea.setBorder( BorderFactory.createLineBorder( Color.GRAY, 3 ) );
    rendererPane.setBackground( Color.BLACK );
    rendererPane.setForeground( Color.BLACK );
    rendererPane.paintComponent( g, textArea, c, 0, 0, 
        size.width, size.height, true );
  }

  public Dimension getPreferredSize( JComponent c )
  {
    String tipText = ((JToolTip)c).getTipText();
    
    // No tip text gives a zero size.
    if( tipText == null )
    {
      return new Dimension( 0, 0 );
    }
    
    textArea = new JTextArea( tipText );
    
    rendererPane.removeAll();
    rendererPane.add( textArea );
    textArea.setWrapStyleWord( true );
    
    // The component must be a MultiLineToolTip; a positive column count wins over a fixed width,
    // and with neither the lines do not wrap.
    int width = ((MultiLineToolTip)c).getFixedWidth();
    
    int columns = ((MultiLineToolTip)c).getColumns();
    
    if( columns > 0 )
    {
      textArea.setColumns( columns );
      textArea.setSize( 0, 0 );
      textArea.setLineWrap( true );
      textArea.setSize( textArea.getPreferredSize() );
    }
    else if( width > 0 )
    {
      textArea.setLineWrap( true );
      Dimension d = textArea.getPreferredSize();
      d.width = width;
      d.height++;
      textArea.setSize( d );
    }
    else
    {
      textArea.setLineWrap( false );
    }
    
    Dimension dim = textArea.getPreferredSize();
    // Six extra pixels each way leave room for the 3-pixel border drawn on every side in paint.
    dim.height += 6;
    dim.width += 6;
    return dim;
  }

  /**
   * Minimum and maximum equal the preferred size, so layouts cannot stretch or squeeze the tip.
   */
  public Dimension getMinimumSize( JComponent c )
  {
      return getPreferredSize( c );
  }

  public Dimension getMaximumSize( JComponent c )
  {
      return getPreferredSize( c );
  }
}
