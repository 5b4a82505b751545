/*
 * Shows the progress of an album generation run and lets the user pause it, abort it, or move on
 * to viewing or publishing once it ends. As an AlbumBeanListener it receives a start and a finish
 * event for each image. Those synchronized handlers pass an abort request back through the event,
 * and while the pause toggle is selected they block the calling thread in wait() until the pause
 * or abort handlers, which share the same monitor, call notifyAll(). Widget updates are posted to
 * the Swing event thread. updateStateAndSetVisible(true) resets the shared abort, finished, timer
 * and bar state so one dialog can serve several runs, and setDialogToFinishedState() switches it
 * to its done state.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import se.dradedex.component.JPlainButton;
import se.dradedex.component.JPlainToggleButton;
import se.dradedex.component.RiverLayout;
import se.dradedex.util.Platform;
import se.dradedex.util.Stopwatch;

public class JProgressDialog extends JDialog implements AlbumBeanListener 
{
    private JPanel thePanel = new JPanel( );
    private JPanel mainPanel = new JPanel( );
    private JPanel buttonPanel = new JPanel( );
    private JLabel directory = new JLabel( );
    /**
     * Keeps the bar's natural height but fixes its preferred width at 280 pixels, so pack() sizes
     * the dialog around that width whatever text the bar shows.
     */
    private JProgressBar progressBar = new JProgressBar ( )
    {
        public Dimension getPreferredSize( )
        {
            Dimension dim = super.getPreferredSize( );
            dim.width = 280;
            return dim;
        }
    };
    private JPlainToggleButton pauseButton = new JPlainToggleButton( Icons.getIcon( "small.pause" ), Icons.getIcon( "small.pause1" ) );
    private JButton abortButton = new JPlainButton( Icons.getIcon( "small.abort" ), Icons.getIcon( "small.abort1" ) );
    private JButton viewAlbumButton = new JButton( );
    private JButton publishButton;

    private JLabel file = new JLabel( );
    private JLabel timeInfo = new JLabel( );
    private Stopwatch timer = new Stopwatch( );
    /**
     * Set by the abort button, by Esc and by closing the window; each image event that sees it
     * calls abortProcessing() on that event. Only updateStateAndSetVisible(true) clears it again.
     */
    boolean abort = false;
    /**
     * True once the done state is shown. Both image handlers then return at once, abort requests
     * no longer set the abort flag, and the publish button also closes the dialog.
     */
    private boolean finished = false;
    
    /**
     * Owner window, kept so that updateStateAndSetVisible(true) can center the dialog over it.
     */
    private Window parent;

    public JProgressDialog( Frame parent, String title, boolean modal ) 
    {
        super( parent, title, modal );
        this.parent = parent;
        init( );
    }

    public JProgressDialog( Dialog parent, String title, boolean modal ) 
    {
        super( parent, title, modal );
        this.parent = parent;
        init( );
    }

    /**
     * With abortOnly true, the pause button and the view and publish buttons are left out, leaving
     * the labels, the bar and the abort button. Unlike the other constructors it builds directly
     * and does not go through init().
     */
    public JProgressDialog( Dialog parent, String title, boolean modal, boolean abortOnly ) 
    {
        super( parent, title, modal );
        this.parent = parent;
        try 
        {
            initComponents( abortOnly );
            pack( );
            setResizable( false );
        }
        catch ( Exception ex )
        {
            ex.printStackTrace( );
        }
    }
    
    /**
     * Any exception while building is printed, and the constructor still returns with whatever was
     * built up to that point.
     */
    protected void init( )
    {
        try 
        {
            initComponents( false );
            pack( );
            setResizable( false );
        }
        catch ( Exception ex )
        {
            ex.printStackTrace( );
        }
    }

    private void initComponents( boolean abortOnly ) throws Exception 
    {
        thePanel.setLayout( new BorderLayout( ) );
        
        // Created even in abort-only mode, because the finish and reset code enables and disables
        // it in every case. Its action comes from the application frame, so that frame must
        // already exist in the context.
        publishButton = new JButton( getFrame( ).actions.publishAction );
        publishButton.setIcon( Icons.getIcon( "big.publish" ) );
        
        if ( !abortOnly )
        {
            // Starts as the sneak peek action; setDialogToFinishedState swaps in the view album
            // action, and updateStateAndSetVisible(true) swaps it back.
            viewAlbumButton.setAction( getFrame( ).actions.sneakPeekAction );
            
            publishButton.addActionListener( new ActionListener( )
            {
                public void actionPerformed( ActionEvent actionEvent ) 
                {
                    // The publish action does its own work. This extra listener closes the dialog
                    // only when the run is over, so publishing mid-run leaves it open.
                    if( finished )
                        dispose( );
                }
            } );
            
            // Enter triggers the view button.
            getRootPane( ).setDefaultButton( viewAlbumButton );
            
            // The selected state means paused, so the selected icons and tooltip offer play and
            // continue.
            pauseButton.setSelectedIcon( Icons.getIcon( "small.play" ) );
            pauseButton.setRolloverSelectedIcon( Icons.getIcon( "small.play1" ) );
            pauseButton.setToolTipText( Msg.get( "progress.pause" ) );
            pauseButton.setSelectedToolTipText( Msg.get( "ui.continue" ) );
            pauseButton.addActionListener( new ActionListener( ) 
            {
                public void actionPerformed( ActionEvent e ) 
                {
                  pauseButton_actionPerformed( e );
                }
            } );
        }
        
        abortButton.addActionListener( new ActionListener( )
        {
            public void actionPerformed( ActionEvent e ) 
            {
                abortPerformed( e );
            }
        } );
        abortButton.setToolTipText( Msg.get( "abort" ) );
        
        buttonPanel.setBorder( BorderFactory.createEmptyBorder( 6, 6, 6, 6 ) );
        
        mainPanel.setLayout( new RiverLayout( ) );
        
        
        directory.setText( Msg.get( "progress.processingInfo" ) );
        file.setText( Msg.get( "progress.fileInfo" ) );
        timeInfo.setText( Msg.get( "progress.estimatedTimeLeftInfo" ) );
        addWindowListener( new WindowAdapter( ) 
        {
            public void windowClosing( WindowEvent e ) 
            {
                this_windowClosing( e );
            }
        } );
        getContentPane( ).add( thePanel );
        thePanel.add( mainPanel, BorderLayout.CENTER );
        mainPanel.add( directory, null );
        mainPanel.add( "br", file );

        mainPanel.add( "br", Box.createRigidArea( new Dimension( 4, 4 ) ) );

        JPanel progressPanel = new JPanel( new BorderLayout( ) );
        progressPanel.add( progressBar, BorderLayout.CENTER );
        JPanel progressControls = new JPanel( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        progressControls.add( Box.createRigidArea( new Dimension( 4, 4 ) ) );
        if ( !abortOnly )
            progressControls.add( pauseButton );
        progressControls.add( abortButton );
        progressPanel.add( progressControls, BorderLayout.EAST );
        mainPanel.add( "br hfill", progressPanel );

        mainPanel.add( "br", Box.createRigidArea( new Dimension( 4, 4 ) ) );
        mainPanel.add( "br", timeInfo );


        thePanel.add( buttonPanel, BorderLayout.SOUTH );
        if ( !abortOnly )
        {
            buttonPanel.add( viewAlbumButton );
            buttonPanel.add( publishButton );
        }
        
        // pressing Esc as if pressing the "X" close button
        KeyStroke ks = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
        final JComponent pane = getLayeredPane( );
        Action closeAction = new AbstractAction( "close" )
        {
            public void actionPerformed( ActionEvent e )
            {
                // Esc goes through the same path as the abort button, so it both hides the dialog
                // and flags the abort.
                abortPerformed( null );
            }
        };
        pane.registerKeyboardAction( closeAction, "close", ks, JComponent.WHEN_IN_FOCUSED_WINDOW );        
    }
    
    /**
     * Pads 0 to 9 with a leading zero: 5 gives "05", and 42 stays "42".
     */
    private static String twoDigits( int x )
    {
        if ( x < 10 )
            return "0" + x;
        return "" + x;
    }
        
    /**
     * Formats seconds as H:MM:SS with unpadded hours; for example, 3725 is 1 hour, 2 minutes and 5
     * seconds, giving "1:02:05".
     */
    private static String timerFormat( int secs )
    {
        int hours = secs / 3600;
        int minutes = ( secs % 3600 ) / 60;
        int seconds = secs % 60;
        return "" + hours + ":" + twoDigits( minutes ) + ":" + twoDigits( seconds );
    }

    /**
     * The monitor of this dialog is shared with the pause and abort handlers, which is what lets
     * their notifyAll() end the wait below.
     */
    public synchronized void imageProcessingStarted( final AlbumBeanEvent e ) 
    {
        if ( finished )
            return;
        if ( pauseButton.isSelected( ) ) 
        {
            try 
            {
                // wait() releases the monitor while blocked, so turning pause off or aborting can
                // get in and wake this thread. After it wakes, the abort check below decides
                // whether processing goes on.
                wait( );
            }
            catch ( InterruptedException ex ) 
            {
            }
        }
        // A hidden dialog is shown again for a new run, unless the run has been aborted.
        if ( !isVisible( ) && !abort )
            SwingUtilities.invokeLater( new Runnable( )        {
                public void run( ) {
                    updateStateAndSetVisible( true );
                }
            } );
        if ( abort )
            e.abortProcessing( );
        
        SwingUtilities.invokeLater( new Runnable( )         
        {
            public void run( )         
            {
                // The labels and the bar are set up only while the stopwatch is not running, and
                // that is also when it gets started; the two text updates after this block run on
                // every event.
                if ( !timer.isRunning( ) ) 
                {
                    timer.start( );
                
                    directory.setText( Msg.get( "progress.processingInfo" ) );
                    directory.setVisible( true );
                
                    file.setText( e.msg );
                    file.setVisible( true );
                
                    // In indeterminate mode the bar keeps animating and is given no values or
                    // text.
                    if ( !progressBar.isIndeterminate( ) ) 
                    {
                    
                        progressBar.setValue( e.processedFiles );
                        progressBar.setMaximum( e.totalFiles );
                        progressBar.setStringPainted( true );
                        progressBar.setString( Msg.get( "progress.processingInfo2", e.processedFiles, e.totalFiles ) );
                    }
                }
            
                directory.setText( Msg.get( "progress.processingInfo" ) + " " + e.directory );
                file.setText( e.msg );
            }
        } );
    }

    /**
     * Advances the bar and the time estimate after each image; the last image switches the dialog
     * to its done state.
     */
    public synchronized void imageProcessingFinished( final AlbumBeanEvent e ) 
    {
        if ( finished )
            return;
        if ( abort )
            e.abortProcessing( );
            
        SwingUtilities.invokeLater( new Runnable( )         
        {
            public void run( )         
            {
                final int processedImages = e.processedFiles; 
                // Only a higher processed count changes anything, so a repeated or late event
                // cannot move the bar back. Because the bar starts at 0, this also means
                // processedImages is above zero, keeping the divisor below nonzero.
                if ( progressBar.getValue( ) < processedImages ) 
                {
                    if ( !progressBar.isIndeterminate( ) ) 
                    {
                    
                        progressBar.setValue( processedImages );
                        progressBar.setMaximum( e.totalFiles );
                        progressBar.setStringPainted( true );
                        progressBar.setString( Msg.get( "progress.processingInfo2", processedImages, e.totalFiles ) );
                    }

                    if ( processedImages < e.totalFiles ) 
                    {
                        long elapsed = timer.getMillis( );
                        // Extrapolates linearly from the average time per image. For example, 25
                        // of 100 images after 50,000 ms give 200,000 ms in total, and (200,000 -
                        // 50,000) / 1000 = 150 seconds is shown as "0:02:30".
                        long totalMillis = e.totalFiles * elapsed / ( processedImages );
                        int secsLeft = ( int ) ( totalMillis - elapsed ) / 1000;
                        timeInfo.setText( Msg.get( "progress.estimatedTimeLeftInfo" ) + " " + timerFormat( secsLeft ) );
                    }
                    else
                    {
                        // Reached once the processed count is at least the total.
                        setDialogToFinishedState( );
                    }
                }
            }
        } );
    }

    /**
     * The work is posted to the event thread, and the finished check there makes every call after
     * the first do nothing.
     */
    void setDialogToFinishedState( )
    {
        final Dialog theDialog = this;
        SwingUtilities.invokeLater( new Runnable( )         
        {
            public void run( ) 
            {
                if ( finished )
                    return;
                    
                finished = true;
            	progressBar.setIndeterminate( false );
            	// Fills the bar completely, even if it was indeterminate or its last count update
            	// was skipped.
            	progressBar.setValue( progressBar.getMaximum( ) );
            	pauseButton.setEnabled( false );
                viewAlbumButton.setAction( getFrame( ).actions.viewAlbumAction );
                publishButton.setEnabled( true );
                directory.setText( " " );
                file.setText( Msg.get( "ui.albumGenerationDone" ) );
                    
                timer.stop( );
                // The elapsed stopwatch time is shown in whole seconds, formatted as H:MM:SS.
                long secsElapsed = timer.getMillis( ) / 1000;
                timeInfo.setText( Msg.get( "progress.timeElapsedInfo" ) + " " + timerFormat( ( int ) secsElapsed ) );
            
                validate( );

                // On a Mac, an unfocused dialog is hidden and shown again to bring it forward;
                // other platforms use toFront() and a focus request.
                if ( Platform.isMac( ) ) 
                {
                    if ( !theDialog.isFocused( ) ) 
                    {
                        theDialog.setVisible( false );
                        theDialog.setVisible( true );
                    }
                }
                else
                {
                    theDialog.toFront( );
                    theDialog.requestFocusInWindow( );
                }
            }
        } );
    }
    
    /**
     * Errors reported to this listener are ignored, and the dialog shows nothing for them.
     */
    public void errorOccured( Throwable t, File f )
    {
    }
    
    /**
     * Hides the dialog in every case. A finished run is only hidden. An unfinished one gets the
     * abort flag and its pause cleared, and any thread blocked in imageProcessingStarted is woken
     * so it can see the flag.
     */
    synchronized void abortPerformed( ActionEvent e )
    {
        updateStateAndSetVisible( false );
        if ( !finished )
        {
            abort = true;	
        	pauseButton.setSelected( false );
        	notifyAll( );
        }
    }
    
    /**
     * Selecting the toggle stops the stopwatch, and the next image start then blocks in wait().
     * Deselecting it starts the stopwatch again and wakes the blocked thread.
     */
    synchronized void pauseButton_actionPerformed( ActionEvent e )
    {
        if ( pauseButton.isSelected( ) )
            timer.stop( );
        else 
        {
            timer.start( );
            notifyAll( );
        }
    }
    
    /**
     * While set to true, the image handlers write no values or text into the bar; the done state
     * sets it back to false.
     */
    public void setIndeterminate( boolean b )
    {
        progressBar.setIndeterminate( b );
    }
    
    /**
     * The actions for the buttons come from the frame held by the application context.
     */
    private MileNixFrame getFrame( )
    {
        return MileNixContext.getInstance( ).getFrame( );
    }
    
    /**
     * Showing first centers the dialog over its owner: a 300x200 dialog over an 800x600 owner at
     * (100, 50) lands at (350, 250). It then queues a reset of the controls, the timer and the
     * abort and finished flags, so a new run starts clean. Hiding only hides.
     */
    public void updateStateAndSetVisible( boolean b )
    {
        if ( b )
        { // Center the dialog
            Dimension parentSize = parent.getSize( );
            Dimension mySize = getSize( );
            Point loc = parent.getLocation( );
        
            setLocation( 
                loc.x + ( parentSize.width - mySize.width ) / 2,
                loc.y + ( parentSize.height - mySize.height ) / 2 );
        
        // The reset is posted to the event thread rather than run inside this call.
        SwingUtilities.invokeLater( new Runnable( ) 
            {
            public void run( ) 
            {
                    pauseButton.setSelected( false );
                    pauseButton.setEnabled( true );
                    publishButton.setEnabled( false );
                    viewAlbumButton.setAction( getFrame( ).actions.sneakPeekAction );
                directory.setText( " " );
                file.setText( " " );
                timeInfo.setText( " " );
                    progressBar.setValue( 0 );
                    progressBar.setString( "" );
                    timer.reset( );
                    abort = false;
                    finished = false;
                    abortButton.setToolTipText( Msg.get( "close" ) );
                    buttonPanel.invalidate( );
                    validate( );
                }
            } );
        }
        super.setVisible( b );
    }

    /**
     * Flags the abort, clears the pause and wakes a paused worker. A finished run is left as it is.
     */
    synchronized void this_windowClosing( WindowEvent e ) 
    {
        if ( !finished )
        {
            abort = true;
            pauseButton.setSelected( false );
            notifyAll( );
        }
    }
}
