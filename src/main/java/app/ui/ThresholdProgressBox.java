/*
 * A vertical Box with a vertical 0 to 100 progress bar above a centred caption. setProgress
 * colours the bar red below the threshold and okColor at or above it; with a threshold of 50, 45
 * is red and 50 is green. Short captions go into a 100-pixel-wide HTML table so they wrap under
 * the bar. Captions over 1000 characters shrink to their first seven characters plus "..." with
 * the full text in the tooltip.
 */
package app.ui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;

/**
 * A progress box with text label displayed below such that the color
 * of the progress bar goes to green when progress reaches the given
 * threshold value
 *
 */
public class ThresholdProgressBox extends Box
{
    /**
     * The bar's default model keeps values within 0 to 100, while the colour test in setProgress
     * uses the raw number.
     */
    JProgressBar progressBar  = new JProgressBar( JProgressBar.VERTICAL, 0, 100 );
    JLabel        label = ComponentFactory.createLabel( "" );

    int threshold;
    /**
     * Public and static, so a change to it alters the colour used by every box's later setProgress
     * calls.
     */
    public static Color okColor = new Color( 0, 93, 30 );

    public ThresholdProgressBox( int threshold )
    {
        super( BoxLayout.Y_AXIS );
       progressBar.setBackground( Color.white );
        this.threshold = threshold;
        setBackground( Color.white );
        progressBar.setBorder( null );
        progressBar.setBorderPainted( false );
        progressBar.setStringPainted( true );

        progressBar.setAlignmentX( Component.CENTER_ALIGNMENT );
				
        label.setAlignmentX( Component.CENTER_ALIGNMENT );
				label.setHorizontalAlignment( JLabel.CENTER );

        add( progressBar );
        add( label );
    }

    /**
     * target must not be null, since its length is read first.
     */
    public void setProgress( String target, int progress )
    {
        progressBar.setValue( progress );
        if( progress < threshold )
            progressBar.setForeground( Color.red );
        else
            progressBar.setForeground( okColor );

        if( target.length() > 1000 )
        {
            label.setToolTipText( target );
            label.setText( target.substring(0, 7) + "..." );
        }
        else
        {
						// The fixed-width table wraps longer captions at about 100 pixels;
						// clearing the tooltip drops the full text left by an earlier long
						// caption.
						label.setText( "<html> <table width=100px>" + target + "</table></html>" );
            label.setToolTipText( null );
        }
    }

	/**
	 * Manual test: nine boxes with threshold 50 and progress 40, 90 or 45 in a scrolling row,
	 * showing red and green bars side by side, with one caption long enough to wrap.
	 */
	public static void demo( String[] args ) throws Exception
	{
		javax.swing.JFrame frame = new javax.swing.JFrame();
		frame.setTitle( "asdf" );
		frame.setSize( 400,400 );
		frame.setDefaultCloseOperation( javax.swing.JFrame.EXIT_ON_CLOSE );
		javax.swing.Box b = new javax.swing.Box( javax.swing.BoxLayout.X_AXIS );
		ThresholdProgressBox pb;
		b.add( pb = new ThresholdProgressBox( 50 ) );
		pb.setProgress( "18 Jun '04", 40 );
		b.add( pb = new ThresholdProgressBox( 50 ) );
		pb.setProgress( "18 Jun '04", 90 );
		b.add( pb = new ThresholdProgressBox( 50 ) );
		pb.setProgress( "18 Jun '04", 45 );
		b.add( pb = new ThresholdProgressBox( 50 ) );
		pb.setProgress( "18 Jun kasdjhf akjdhsfk asdf kjhasdf kjadhf adfjh '04", 40 );
		b.add( pb = new ThresholdProgressBox( 50 ) );
		pb.setProgress( "18 Jun '04", 90 );
		b.add( pb = new ThresholdProgressBox( 50 ) );
		pb.setProgress( "18 Jun '04", 45 );
		b.add( pb = new ThresholdProgressBox( 50 ) );
		pb.setProgress( "18 Jun '04", 40 );
		b.add( pb = new ThresholdProgressBox( 50 ) );
		pb.setProgress( "18 Jun '04", 90 );
		b.add( pb = new ThresholdProgressBox( 50 ) );
		pb.setProgress( "18 Jun '04", 45 );
		b.add( Box.createHorizontalGlue() );
		frame.add( new JScrollPane( b ) );
		frame.setVisible( true );
	}

}
