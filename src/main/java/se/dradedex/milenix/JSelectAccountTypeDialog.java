/*
 * Asks which kind of account to publish with. Each of its two buttons hides the dialog and then
 * opens the publish window through the owning frame's actions: one only after a confirmed sign-in,
 * the other at once with a new blank account added to the wizard.
 */
package se.dradedex.milenix;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import se.dradedex.component.RiverLayout;

/**
 * Modal dialog that chooses between publishing with a mileNix account and adding another account.
 * The actions cast the parent to MileNixFrame, so the owner must be one.
 */
public class JSelectAccountTypeDialog extends JDialog
{
    /**
     * Tip text shown above the two choices; init gives it the tip icon.
     */
    JLabel tipLabel = new JLabel( Msg.get( "ui.signupTipLabel" ) );
    
    /**
     * Bound to Esc in init. It only hides the dialog, so the same instance can be shown again.
     */
    Action closeAction = new AbstractAction( "close" )
    {
        public void actionPerformed( ActionEvent e )
        {
            setVisible( false );
        }
    };
    
    /**
     * Publishing waits for sign-in. The publish window opens only from the callback the sign-in
     * manager runs after a confirmed sign-in, and that callback passes on the original button
     * event.
     */
    Action useMileNixAccount = new AbstractAction( Msg.get( "publish.useMyMileNix" ), Icons.getIcon( "large.frog" ) )
    {
        public void actionPerformed( ActionEvent e )
        {
            setVisible( false );
            SignInManager manager = SignInManager.getInstance( );
            manager.setOnConfirmedSignIn( new Runnable( )
            {
                public void run( )
                {
					( ( MileNixFrame )getParent( ) ).actions.showPublishWindowAction.actionPerformed( e );
                }
            } );
            SignInManager.getInstance( ).showDialog( );
		}
    };
    
    /**
     * Opens the publish window at once with a null event, then adds a profile named with the
     * localized new-account text to the accounts step of the frame's publish wizard.
     */
    Action useOtherAccount = new AbstractAction( Msg.get( "publish.useExisting" ), Icons.getIcon( "large.earth" ) )
    {
        public void actionPerformed( ActionEvent e )
        {
            setVisible( false );
            MileNixFrame window = ( ( MileNixFrame )getParent( ) );
            window.actions.showPublishWindowAction.actionPerformed( null );
            window.publishWizard.accountsStep.addAccount( new AccountProfile( Msg.get( "publish.NewAccount" ) ) );
        }
    };

	public JSelectAccountTypeDialog( MileNixFrame owner )
    {
        super( owner, Msg.get( "ui.upload" ), true );
        init( );
    }
    
    private void init( )
    {
        // pressing Esc as if pressing the "X" close button
        KeyStroke ks = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
        final JComponent pane = getLayeredPane( );
        pane.registerKeyboardAction( closeAction, "close", ks, JComponent.WHEN_IN_FOCUSED_WINDOW );        
        setResizable( false );
        
        JPanel outer = new JPanel( );
        outer.setLayout( new BorderLayout( ) );
        outer.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 0 ) );
        setContentPane( outer );
        
        JPanel content = new JPanel( new RiverLayout( ) );
        outer.add( content, BorderLayout.CENTER );
        
        JButton useMileNixAccountButton = new JButton( useMileNixAccount );
        // Enter picks the mileNix account choice.
        getRootPane( ).setDefaultButton( useMileNixAccountButton );
        tipLabel.setIcon( MileNixFrameIcons.getInstance( ).tipIcon );
        content.add( "br center", tipLabel );
        content.add( "left p ", useMileNixAccountButton );
        content.add( "", new JButton( useOtherAccount ) );

        pack( );
        // Centering comes after pack() so that the final size is known.
        setLocationRelativeTo( getParent( ) );
    }
}
