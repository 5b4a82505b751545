/*
 * A dialog whose getContentPane returns an inner BorderLayout panel placed at the center of the
 * real content pane, so callers' content goes there while the south of the real pane stays free
 * for a button row. Every constructor ends with init, and content is null until that runs.
 * Subclasses call registerActions once their content is ready, to add the buttons, make OK the
 * Enter default and bind Escape and window closing. Button order and padding depend on whether the
 * mrj.version system property is set.
 */
package se.dradedex.component;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Automatically applies a keyboard action to any registered button.
 */
@SuppressWarnings("serial")
public class JSmartDialog extends JDialog {

    private JPanel content;

    public JSmartDialog() throws HeadlessException {
        super();
        init();
    }

    public JSmartDialog(Dialog owner) throws HeadlessException {
        super(owner);
        init();
    }

    public JSmartDialog(Dialog owner, boolean modal) throws HeadlessException {
        super(owner, modal);
        init();
    }

    public JSmartDialog(Frame owner) throws HeadlessException {
        super(owner);
        init();
    }

    public JSmartDialog(Frame owner, boolean modal) throws HeadlessException {
        super(owner, modal);
        init();
    }

    public JSmartDialog(Dialog owner, String title) throws HeadlessException {
        super(owner, title);
        init();
    }

    public JSmartDialog(Dialog owner, String title, boolean modal) throws HeadlessException {
        super(owner, title, modal);
        init();
    }

    public JSmartDialog(Frame owner, String title) throws HeadlessException {
        super(owner, title);
        init();
    }

    public JSmartDialog(Frame owner, String title, boolean modal) throws HeadlessException {
        super(owner, title, modal);
        init();
    }

    public JSmartDialog(Dialog owner, String title, boolean modal, GraphicsConfiguration gc) throws HeadlessException {
        super(owner, title, modal, gc);
        init();
    }

    public JSmartDialog(Frame owner, String title, boolean modal, GraphicsConfiguration gc) {
        super(owner, title, modal, gc);
        init();
    }

    /**
     * Builds the inner panel that getContentPane hands out.
     */
    private void init() {
        content = new JPanel();
        content.setLayout(new BorderLayout());
        content.setBorder(null);
        super.getContentPane().add(content, BorderLayout.CENTER);
    }
    
    /**
     * With no cancel action there is no cancel button, and Escape just hides the dialog.
     */
    protected void registerActions(Action okAction){
        registerActions(okAction, null);
    }
    
    /**
     * Adds the button row at the real content pane's south, outside the inner panel that callers
     * fill.
     */
    protected void registerActions(Action okAction, Action cancelAction){
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        
        JButton okButton = new JButton(okAction);
        JButton cancelButton = null;
        if(cancelAction != null)
            cancelButton = new JButton(cancelAction);
        
        // On Mac the OK button goes last so it sits rightmost; elsewhere OK comes first, followed
        // by Cancel.
        if(isMac()){
            buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 9, 7, 13));
            if(cancelAction != null)
                buttonPanel.add(cancelButton);
            buttonPanel.add(okButton);
        }else{
            buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 6, 6, 6));
            buttonPanel.add(okButton);
            if(cancelAction != null)
                buttonPanel.add(cancelButton);
        }
        // Escape is bound on the layered pane with WHEN_IN_FOCUSED_WINDOW, so it fires whichever
        // child has focus.
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        JComponent pane = this.getLayeredPane();
        Action closeAction = new AbstractAction("close"){
            public void actionPerformed(ActionEvent evt){
                // When a cancel action exists, Escape only runs it and does not hide the dialog;
                // hiding is left to that action.
                if(cancelAction != null)
                    cancelAction.actionPerformed(evt);
                if(cancelAction == null)
                    closeScreen();
            }

            private void closeScreen() {
                JSmartDialog.this.setVisible(false);
            }
        };
        pane.registerKeyboardAction(closeAction, "close", ks, JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Unlike Escape, closing the window always hides the dialog after the cancel action runs,
        // which gets a null event.
        addWindowListener(new WindowAdapter(){
            public void windowClosing(WindowEvent e){
                if(cancelAction != null)
                    cancelAction.actionPerformed(null);
                setVisible(false);
            }
        });
        // Enter triggers the OK action from anywhere in the dialog.
        getRootPane().setDefaultButton(okButton);
        Container c = super.getContentPane();
        c.add(buttonPanel, BorderLayout.SOUTH);
    }

    private static boolean isMac() {
        // Only checks whether this system property is present; its value is ignored.
        return System.getProperty("mrj.version") != null;
    }
    
    /**
     * Returns null if called before init has run.
     */
    public Container getContentPane(){
        return content;
    }

    /**
     * Returns the dialog's real content pane, which holds the inner panel in its center.
     */
    protected Container getRealContentPane(){
        return super.getContentPane();
    }

}
