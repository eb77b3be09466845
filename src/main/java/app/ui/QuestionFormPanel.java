/*
 * Builds a two-column grid of labels and inputs from design elements, then reads and writes the
 * answers in those inputs. Each TARGET element gets a combo box listing every MOVABLE element,
 * each TEXTFIELD element gets a text field, and other types get no row. The components map, keyed
 * by element name, links rows to getValues and setValues. Combo answers travel as the chosen
 * element's name and text answers as arrays split on -X-. Rows come from HashSets, so their order
 * need not follow the input collection.
 */
package app.ui;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;

import app.bank.DesignElement;

public class QuestionFormPanel extends JPanel
{
  /**
   * Elements grouped by type; movable ones only fill the combo lists and get no row of their own.
   */
  HashSet  targetEntries;
  HashSet  movableEntries;
  HashSet  textEntries;
  /**
   * Element name to input component; when names repeat, both rows stay but only the last component
   * is reachable here.
   */
  HashMap  components = new HashMap();

  public QuestionFormPanel( Collection  entries )
  {
		// Zero rows lets the grid grow one row per label and input pair.
		setLayout( new GridLayout( 0, 2, 5, 5 ) );

		targetEntries = new HashSet(5); 
		movableEntries = new HashSet(5); 
		textEntries = new HashSet(5); 

		// A null collection gives an empty form; every entry must be a DesignElement.
		if( entries != null )
		{
			for (Iterator iter = entries.iterator(); iter.hasNext();) {
				DesignElement element = (DesignElement) iter.next();
				if( element.getType().equals("TARGET"))
				{
				  targetEntries.add( element );
				}
				else if( element.getType().equals("MOVABLE"))
				{
				  movableEntries.add( element );
				}
				else if( element.getType().equals("TEXTFIELD"))
				{
					textEntries.add( element );
				}
			}
		}

		buildFields();
  }

  /**
   * All target rows come before any text rows, and each target gets its own combo box holding
   * every movable element.
   */
  private void buildFields()
  {
		for (Iterator iter = targetEntries.iterator(); iter.hasNext();) {
			DesignElement element = (DesignElement) iter.next();
			JLabel label = new JLabel(element.getName());
			add( label );
			JComboBox  cb = createComboBox();
			add( cb );
			components.put( element.getName(), cb );
		}

		for (Iterator iter = textEntries.iterator(); iter.hasNext();) {
			DesignElement element = (DesignElement) iter.next();
			JLabel label = new JLabel(element.getName());
			add( label );
			final JTextField  tf = new JTextField();
			tf.setToolTipText( "You may enter multiple correct options by separating them with -X-" );
			add( tf );
			components.put( element.getName(), tf );
		}
  }

  /**
   * Empty when there are no MOVABLE entries; the combo then has no selection and its target is
   * left out of getValues.
   */
  private JComboBox createComboBox()
  {
    JComboBox  cb = new JComboBox();
    cb.setRenderer( new EntryCellRenderer() );
    for (Iterator iter = movableEntries.iterator(); iter.hasNext();) {
			DesignElement element = (DesignElement) iter.next();
      cb.addItem( element );
    }
    return cb;
  }

  /**
   * Shows a combo entry as the element's name, with its value and reusable flag in the tooltip;
   * one label instance is reconfigured for every cell.
   */
  class EntryCellRenderer extends JLabel implements ListCellRenderer
  {
    public EntryCellRenderer()
    {
      setOpaque( true );
    }

    public Component getListCellRendererComponent( JList list,
        Object value,
        int index,
        boolean isSelected,
        boolean cellHasFocus )
    {
			DesignElement element = (DesignElement) value;

      if ( isSelected )
      {
        setBackground( list.getSelectionBackground() );
        setForeground( list.getSelectionForeground() );
      }
      else
      {
        setBackground( list.getBackground() );
        setForeground( list.getForeground() );
      }

      if( element != null )
      {
        setText( element.getName() );
        setToolTipText(" " + element.getValue() +
        							 " : " +
                       ( element.isReusable() ? "Reusable" : "Non Reusable" ) );
      }

      return this;
    }

	private Font labelFont;
	    
  }

  /**
   * A combo gives the selected element's name and is skipped when nothing is selected. A text
   * field gives its text split on -X-, so "a-X-b" becomes {"a", "b"} and an empty field becomes a
   * one-element array holding "".
   */
  public HashMap getValues()
  {
    HashMap  values = new HashMap();

    Set  keys = components.keySet();

    for (Iterator iter = keys.iterator(); iter.hasNext();) {
      String key = (String) iter.next();
      JComponent component = (JComponent) components.get( key );
      if( component instanceof JComboBox )
      {
				DesignElement value =  (DesignElement) ((JComboBox)component).getSelectedItem();
				if( value != null )
					values.put( key, value.getName() );
      }
      else if( component instanceof JTextField )
			{
				values.put( key, ((JTextField)component).getText().split("-X-") );
			}
    }
    return values;
  }

  /**
   * Reverses getValues. A String selects the combo item with that name and leaves the combo as is
   * if none matches. A String[] is joined with -X-, so {"a", "b"} becomes "a-X-b" and an empty
   * array clears the field. Keys without a component, and values of other types, are skipped.
   */
  public void setValues( HashMap  values )
  {
    Set  keys = values.keySet();

    for (Iterator iter = keys.iterator(); iter.hasNext();) {
      String key = (String) iter.next();
      Object value = values.get( key );
      if( value instanceof String )
      {
				JComboBox combo = (JComboBox) components.get( key );
				if( combo == null )
					continue;
				final int count = combo.getItemCount();
				for( int i = 0; i < count; i++ )
				{
					final DesignElement item = (DesignElement) combo.getItemAt( i ); 
					if( item.getName().equals( value ))
					{
	          ((JComboBox) components.get( key )).setSelectedIndex( i );
						break;
					}
				}
      }
      else if( value instanceof String[] )
			{
      	String[] arVal = (String[])value;
				String value2 = "";
        if( arVal.length > 0 )
        {
          value2 = arVal[ 0 ];
          for( int i = 1; i < arVal.length; i++ )
          {
            value2 += "-X-" + arVal[ i ];
          }
				}
				JTextField field = (JTextField) components.get( key );
				if( field != null )
					field.setText( value2 );
			}
    }
  }

}
