/*
 * A panel for editing exhibit text that switches between a plain-text source view and a rendered
 * view, with toolbar buttons that insert /// delimiters or a pre wrapper into the source. The view
 * button's action command holds the mode: "V" while source is shown and "E" while rendered output
 * is shown. switchMode, setEditMode and actionPerformed all read or set that command. Whenever the
 * view is rendered, the raw source is cached in the text field, so getContent and the popup give
 * source rather than generated HTML.
 */
package app.ui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Observable;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;

import app.bank.BankDocument;
import app.bank.ImageInfo;
import app.browser.util.ViewerSupport;

public class ExhibitEditor extends ObservingPanel implements ActionListener, MouseListener
{
    /**
     * Put on the rendered document under the "imageCache" property, where Swing's HTML image views
     * look up image sources; it takes effect only at the next switch to the rendered view.
     */
    private Hashtable imageCache;
    
    JEditorPane editor = ComponentFactory.createWrappingEditorPane();
    JButton preButton = ComponentFactory.createLinkButton("<pre/>");
    JButton wrapSelectedButton = ComponentFactory.createLinkButton("///");
    JButton wrapAllButton = ComponentFactory.createLinkButton("///2");
    JButton wrapStringsButton = ComponentFactory.createLinkButton("///3");
    JButton wrapStringsAllButton = ComponentFactory.createLinkButton("///4");
    JButton viewButton = ComponentFactory.createLinkButton("View");
    JCheckBox htmlCheckBox = ComponentFactory.createCheckBox("HTML?");
    JLabel titleLabel;
    /**
     * Raw source captured from the editor on each switch to the rendered view, and written back
     * into the editor on each switch to source view.
     */
    String text = "";
    JScrollPane scrollPane;
    /**
     * Passed with the text to ViewerSupport.renderImageSegments when rendering; the demo leaves it
     * null.
     */
    public String sourceName;

    /**
     * Matches three whitespace-separated tokens with their spacing, and the replacement wraps the
     * first and third in ///. For "a b c d" the match is "a b c " (the trailing group takes the
     * space), giving "///a/// b ///c/// d"; the lone "d" has no partners and stays as it is.
     */
    static String wrapRegex = "(\\s*)(\\S+)(\\s+)(\\S+)(\\s+)(\\S+)(\\s*)";
    static Pattern wrapPattern = Pattern.compile( wrapRegex );

    /**
     * Gates both the double-click handler and showPopup itself, so a direct showPopup call does
     * nothing while this is false.
     */
    public boolean popupOnDoubleClick;
    JEditorPane popupEditor =  ComponentFactory.createHtmlEditorPane();
    JDialog popupDialog;
    /**
     * Dialog size captured when the popup closes and reused next time; setContent resets it so new
     * content packs to its preferred size.
     */
    public Dimension popupSize;

    /**
     * With scrollPaneMode the editor sits in a scroll pane, otherwise it is added directly; the
     * button row goes above it, and the panel handles its own button clicks and editor mouse
     * clicks.
     */
    public ExhibitEditor( String title, boolean scrollPaneMode )
    {
      titleLabel = ComponentFactory.createLabel( title );
      setLayout( new BorderLayout() );
      
      if( scrollPaneMode )
      {
        scrollPane = new JScrollPane( editor );
        add( scrollPane, BorderLayout.CENTER );
      }
      else
      {
        add( editor, BorderLayout.CENTER );
      }
      Box buttonBox = new Box( BoxLayout.X_AXIS );
      buttonBox.add( titleLabel );
      buttonBox.add( Box.createGlue() );
      buttonBox.add( wrapSelectedButton );
      buttonBox.add( wrapAllButton) ;
      buttonBox.add( wrapStringsButton) ;
      buttonBox.add( wrapStringsAllButton) ;
      buttonBox.add( preButton ) ;
      buttonBox.add( htmlCheckBox );
      buttonBox.add( viewButton );
      add( buttonBox, BorderLayout.NORTH );
      viewButton.addActionListener( this );
      preButton.addActionListener( this );
      wrapAllButton.addActionListener( this );
      wrapSelectedButton.addActionListener( this );
      wrapStringsAllButton.addActionListener( this );
      wrapStringsButton.addActionListener( this );
      preButton.setToolTipText( "Wraps selected text between <pre></pre>" );
      wrapSelectedButton.setToolTipText( "Wraps selected text between /// and ///" );
      wrapAllButton.setToolTipText( "Wraps all text between /// and ///" );
      wrapStringsButton.setToolTipText( "Finds string1 string2 string3 in selected text and wraps string1 and string3 between /// and ///" );
      wrapStringsAllButton.setToolTipText( "Finds string1 string2 string3 in all text and wraps string1 and string3 between /// and ///" );
      editor.addMouseListener( this );
      // Starting in source view sets the "V" command that later mode checks rely on; the cached
      // text is still empty, so the editor starts blank.
      switchMode( true );
    }

    /**
     * Enabling never changes the view: the checkbox and editability return only when source is
     * showing, matching the read-only rendered view that switchMode sets up. Disabling from source
     * view first moves to the rendered view, which also caches the typed source.
     */
    public void setEditMode( boolean enable )
    {
      if( enable )
      {
        viewButton.setEnabled( true );
        boolean sourceView = "V".equals( viewButton.getActionCommand() );
        htmlCheckBox.setEnabled( sourceView );
        editor.setEditable( sourceView );
      }
      else 
      {
        viewButton.setEnabled( false );
        htmlCheckBox.setEnabled( false );
        editor.setEditable( false );
        if( "V".equals( viewButton.getActionCommand() ) )
        {
          switchMode( false );
        }
      }
    }

    /**
     * switches between edit and view modes
     * if in edit mode, preserves the html format (the editor content is text/plain always)
     */
     
    private void switchMode( boolean editMode )
    {
      if( editMode )
      { // switching to source view - just revert back to the original text
        editor.setContentType( "text/plain" );
        editor.setText( text );
        editor.setEditable( true );
        viewButton.setText( "View" );
        viewButton.setActionCommand( "V" );
        htmlCheckBox.setEnabled( true );
      }
      else
      { // switching to render view - keep 'text' cache of the raw content which was in the editor
        // The source must be read before the content type changes, because setContentType installs
        // a new document and the typed text would be lost.
        text = editor.getText();
        if( htmlCheckBox.isSelected() )
        { // just display the contents
          editor.setContentType( "text/html" );
          editor.setText( text );
        }
        else
        { // let the viewer support decide whether the raw text renders as html
          // Element 0 is a Boolean telling whether anything renders; when it is not FALSE, element
          // 1 holds the HTML to show.
          Object[] result = ViewerSupport.renderImageSegments( sourceName, text ); 
          if( Boolean.FALSE.equals( result[ 0 ] ) )
          { // nothing to render, show the raw text
            editor.setContentType( "text/plain" );
            editor.setText( text );
          }
          else
          {
            editor.setContentType( "text/html" );
            editor.setText( ( String ) result[ 1 ] );
          }
        }
        // Set last because the content-type change above installed a new document, and a property
        // set earlier would sit on the discarded one.
        if( imageCache != null )
        {
          editor.getDocument().putProperty( "imageCache", imageCache );
        }

        editor.setEditable( false );
        htmlCheckBox.setEnabled( false );
        viewButton.setText( "Edit" );
        viewButton.setActionCommand( "E" );
      }
    }

    /**
     * Every text-changing button first requires an editable editor. That is false in the rendered
     * view and after setEditMode(false), and in that case a message appears and nothing changes.
     */
    public void actionPerformed( ActionEvent e )
    {
      Object source = e.getSource();
      if( source == viewButton )
      {
        // "E" means rendered output is showing, so the click returns to source; "V" leads to
        // rendering.
        boolean editMode = "E".equalsIgnoreCase( viewButton.getActionCommand() );
        switchMode( editMode );
      }
      else if( source == preButton )
      {
        if( !editor.isEditable() )
        {
          JOptionPane.showMessageDialog( this, "Switch to Edit mode first" );
          return;
        }
        wrapSelectionInHtml( editor, htmlCheckBox );
      }
      else if( source == wrapSelectedButton )
      {
        if( !editor.isEditable() )
        {
          JOptionPane.showMessageDialog( this, "Switch to Edit mode first" );
          return;
        }
        wrapSelectionInDelimiters( editor );
      }
      else if( source == wrapAllButton )
      {
        if( !editor.isEditable() )
        {
          JOptionPane.showMessageDialog( this, "Switch to Edit mode first" );
          return;
        }
        wrapAllInDelimiters( editor );
      }
      else if( source == wrapStringsButton )
      {
        if( !editor.isEditable() )
        {
          JOptionPane.showMessageDialog( this, "Switch to Edit mode first" );
          return;
        }
        wrapSelectionMatches( editor );
      }
      else if( source == wrapStringsAllButton )
      {
        if( !editor.isEditable() )
        {
          JOptionPane.showMessageDialog( this, "Switch to Edit mode first" );
          return;
        }
        wrapAllMatches( editor );
      }
    }

    /**
     * Surrounds the selection with what ViewerSupport.wrapInPre returns, then ticks the toggle so
     * the next render treats the text as HTML. Blank documents and empty selections are left
     * alone.
     */
    public static void wrapSelectionInHtml( JEditorPane editor, JToggleButton html )
    {
      String text = editor.getText();
      if( text == null || text.trim().length() == 0 )
      {
        return;
      }
      int startOffset = editor.getSelectionStart();
      int endOffset = editor.getSelectionEnd();
      
      if( startOffset == endOffset )
      {
        return;
      }
      try
      {
        // For "abcdef" with a selection from 2 to 4, head is "ab", selection "cd" and tail "ef"
        // (tail is empty when the selection reaches the end). The whole editor text is then
        // replaced rather than edited in place.
        String head = editor.getDocument().getText( 0, startOffset );
        String selection = editor.getDocument().getText( startOffset, endOffset - startOffset );
        int tl = editor.getDocument().getLength();
        String tail = endOffset < tl ? editor.getDocument().getText( endOffset, tl-endOffset ) : "";
        editor.setText(  head + ViewerSupport.wrapInPre( selection ) + tail );
      }
      catch( Exception ex )
      {
        ex.printStackTrace();
      }
      html.setSelected( true );
    }

    /**
     * Same head/selection/tail rebuild as wrapSelectionInHtml with literal /// on each side:
     * selecting "cd" in "abcdef" gives "ab///cd///ef".
     */
    static public void wrapSelectionInDelimiters( JEditorPane editor )
    {
      String text = editor.getText();
      if( text == null || text.trim().length() == 0 )
      {
        return;
      }
      int startOffset = editor.getSelectionStart();
      int endOffset = editor.getSelectionEnd();
      
      if( startOffset == endOffset )
      {
        return;
      }
      
      try
      {
        String head = editor.getDocument().getText( 0, startOffset );
        String selection = editor.getDocument().getText( startOffset, endOffset - startOffset );
        int tl = editor.getDocument().getLength();
        String tail = endOffset < tl ? editor.getDocument().getText( endOffset, tl-endOffset ) : "";
        editor.setText( head + "///" + selection + "///" + tail );
      }
      catch( Exception ex )
      {
        ex.printStackTrace();
      }
    }

    /**
     * Puts /// before and after the whole document; whitespace-only text is left unchanged.
     */
    static public void wrapAllInDelimiters( JEditorPane editor )
    {
      String text = editor.getText();
      if( text == null || text.trim().length() == 0 )
      {
        return;
      }
      
      if( 0 == text.length() )
      {
        return;
      }
      
      try
      {
        String selection = editor.getDocument().getText( 0, editor.getDocument().getLength() );
        editor.setText( "///" + selection + "///" );
      }
      catch( Exception ex )
      {
        ex.printStackTrace();
      }
    }

    /**
     * Applies the three-token wrap to the selected text only, so head and tail keep their text; a
     * selection with fewer than three tokens comes back unchanged.
     */
    public static void wrapSelectionMatches( JEditorPane editor )
    {
      String text = editor.getText();
      if( text == null || text.trim().length() == 0 )
      {
        return;
      }
      int startOffset = editor.getSelectionStart();
      int endOffset = editor.getSelectionEnd();
      
      if( startOffset == endOffset )
      {
        return;
      }
      try
      {
        String head = editor.getDocument().getText( 0, startOffset );
        String selection = editor.getDocument().getText( startOffset, endOffset - startOffset );

        // Each \/ in the replacement is an escaped slash, so each \/\/\/ emits ///, while $1 to $7
        // restore the original tokens and spacing.
        String decor = wrapPattern.matcher( selection ).replaceAll( "$1\\/\\/\\/$2\\/\\/\\/$3$4$5\\/\\/\\/$6\\/\\/\\/$7" );
        int tl = editor.getDocument().getLength();
        String tail = endOffset < tl ? editor.getDocument().getText( endOffset, tl-endOffset ) : "";
        editor.setText(  head + decor + tail );
      }
      catch( Exception ex )
      {
        ex.printStackTrace();
      }
    }

    public static String applyWrapPattern( String text )
    {
       return wrapPattern.matcher( text ).replaceAll( "$1\\/\\/\\/$2\\/\\/\\/$3$4$5\\/\\/\\/$6\\/\\/\\/$7" );
    }

    public static void wrapAllMatches( JEditorPane editor )
    {
      String text = editor.getText();
      if( text == null || text.trim().length() == 0 )
      {
        return;
      }
      int startOffset = 0;
      int endOffset = editor.getDocument().getLength();
      
      if( startOffset == endOffset )
      {
        return;
      }
      try
      {
        // Because the start is 0, the end offset also serves as the length, so the whole document
        // is read.
        String selection = editor.getDocument().getText( startOffset, endOffset );
        editor.setText( applyWrapPattern( selection ) );
      }
      catch( Exception ex )
      {
        ex.printStackTrace();
      }
    }


    /**
     * The observer callback is empty, so notifications never touch the editor.
     */
    public void update( Observable o, Object arg )
    {
    }

    public String getLabelText()
    {
      return titleLabel.getText();
    }

    public void setLabelText( String labelText )
    {
      titleLabel.setText( labelText );
    }


    /**
     * name goes to the renderer, html sets the checkbox, and isEdit chooses source view (true) or
     * rendered view (false).
     */
    public void setContent( String name, String text, boolean html, boolean isEdit )
    {
      sourceName = name;
      // Returns to plain-text source view first, so the raw text is loaded before any rendering.
      switchMode( true );
      htmlCheckBox.setSelected( html );
      this.text = text;
      editor.setText( text );
      // With isEdit false this captures the freshly loaded text and renders it; with true it
      // reloads the same text.
      switchMode( isEdit );
      if( scrollPane != null )
      {
        scrollPane.revalidate();
      }
      popupSize = null;
    }

    /**
     * Always yields source. It returns the live editor text while editable; otherwise it returns
     * the cached text, because a non-editable editor may be showing rendered HTML.
     */
    public String getContent()
    {
       if( editor.isEditable() )
       {
         return editor.getText();
       }
       else
       {
         return text;
       }
    }

    public boolean isHtmlMode()
    {
    return htmlCheckBox.isSelected();
    }

    /**
     * Manual test: a frame holding an editor and a button that loads HTML whose image source is
     * the id a LocalImageCache returned, then installs that cache.
     */
    public static void demo( String[] args ) throws Exception
    {
      final ExhibitEditor ex = new ExhibitEditor( "Exam Objectives", true );
      FileInputStream fis = new FileInputStream( "C:\\Works\\OCA-J7P-I\\imgs\\jap64-128.jpg");
      final byte[] all = new byte[ fis.available() ];
      fis.read( all );
      new ImageIcon("C:\\Works\\OCA-J7P-I\\imgs\\jap64-128.jpg");
      final ImageInfo ii = new ImageInfo();
      ii.setId( 1 );
      ii.setData( all );
      final JButton btn= new JButton("set");
          
      final BankDocument.LocalImageCache cache = new BankDocument.LocalImageCache();

      String src1 = new URL("file:/C:\\Works\\OCA-J7P-I\\imgs\\jap64-128.jpg").toExternalForm();
      String src2 = new File("C:\\Works\\OCA-J7P-I\\imgs\\jap64-128.jpg").toURL().toExternalForm();
      
      final String imageId = cache.add( ii );
      System.out.println("src1 " + src1);
      System.out.println("src2 " + src2);
      System.out.println("src3 " + imageId);
      
      btn.addActionListener( new ActionListener()
      {
        public void actionPerformed( ActionEvent arg0 )
        {
          ex.setContent( null, 
              "<html><font color='red'>asdf</font><img src=\"" + imageId + "\"></html>", 
              true, true );
          
          ex.editor.getDocument();
          // setContent left the editor in source view, so the cache is picked up when View is
          // clicked.
          ex.setImageCache( cache.getCache() );
        }
      
      });
      
      JFrame frame = new JFrame();
      frame.setSize( 500,300 );
      frame.getContentPane().add( ex, BorderLayout.CENTER );
      frame.getContentPane().add( btn, BorderLayout.SOUTH );
      frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
      frame.setVisible( true );
    }

    public void mousePressed( MouseEvent e )
    {
    }

    public void mouseReleased( MouseEvent e )
    {
    }

    public void mouseClicked( MouseEvent e )
    {
      // Needs exactly two clicks; a triple click reports count 3 and opens nothing.
      if( e.getClickCount() == 2 && popupOnDoubleClick )
      {
        showPopup( e );
      }
    }

    public void mouseEntered( MouseEvent e )
    {
    }

    public void mouseExited( MouseEvent e )
    {
    }

    /**
     * Shows the source in a new modal dialog owned by the panel's window, as HTML or plain text
     * according to the checkbox. Its close handler stores the dialog size in popupSize for the
     * next call.
     */
    public void showPopup( MouseEvent e )
    {
      if( ! popupOnDoubleClick )
      {
        return;
      }
      if( htmlCheckBox.isSelected() )
      {
        popupEditor.setContentType( "text/html" );
      }
      else
      {
        popupEditor.setContentType( "text/plain" );
      }
      popupEditor.setEditable( false );
      popupEditor.setText( getContent() );
      // The owner is cast to Frame or otherwise to Dialog, the two owner kinds JDialog's
      // constructors accept here.
      Window container = DialogUtil.getWindowFor( this );
      if( container instanceof Frame )
      {
        popupDialog = new JDialog( (Frame)container, "Exhibit - Resize this dialog to set the size for this exhibit.", true );
      }
      else
      {
        popupDialog = new JDialog( (Dialog)container, "Exhibit - Resize this dialog to set the size for this exhibit.", true );
      }
      // Placed near the click, 80 pixels lower. Example: a window at (100, 50), panel at (0, 30)
      // and click at (20, 10) give (120, 170).
      popupDialog.setLocation( container.getX() + getX() + e.getX(), container.getY() + getY() + e.getY() + 80 );
      // Closing goes through the listener so the size can be read before dispose.
      popupDialog.setDefaultCloseOperation( JDialog.DO_NOTHING_ON_CLOSE );
      popupDialog.addWindowListener( new WindowAdapter()
      {
        public void windowClosing( WindowEvent e )
        {
          popupSize = popupDialog.getSize();
          popupDialog.setVisible( false);
          popupDialog.dispose();
        }
      });
      popupDialog.getContentPane().add( popupEditor );
      // A remembered size with zero width or height is dropped, so pack sizes the dialog instead.
      if( popupSize != null && ( popupSize.width==0 || popupSize.height == 0 ) )
      {
        popupSize = null;
      }
      if( popupSize == null)
      {
        popupDialog.pack();
      }
      else
      {
        popupDialog.setSize( popupSize );
      }
      popupDialog.setVisible( true );

      
    }

    /**
     * @return Returns the imageCache.
     */
    public Hashtable getImageCache()
    {
      return imageCache;
    }

    /**
     * @param imageCache The imageCache to set.
     */
    public void setImageCache( Hashtable imageCache )
    {
      this.imageCache = imageCache;
    }

}
