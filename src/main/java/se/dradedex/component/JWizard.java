/*
 * A multi-step dialog. Each added JWizardStep is wrapped in a panel with a header and stacked in a
 * CardLayout, and stepIndex tracks the shown card in step with the steps list. Back and Next call
 * onHide on the current step, move both the index and the card, call onShow on the new step, then
 * call update. update rebuilds the button row from either the default buttons or the step's own
 * actions, enables navigation from the step's allowNext, and sets a step counter in the title.
 * Showing or hiding the dialog is forwarded to the current step, so a step must be added before
 * setVisible, update or currentStep runs.
 */
package se.dradedex.component;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import se.dradedex.milenix.MileNix;

@SuppressWarnings("serial")
public class JWizard extends JDialog {

    protected String title = "";
    /**
     * Steps in the order they were added, which is also the card order.
     */
    protected LinkedList steps = new LinkedList();
    protected int stepIndex = 0;
    JPanel content = new JPanel();
    BorderLayout borderLayout1 = new BorderLayout();
    BorderLayout borderLayout2 = new BorderLayout();
    JLabel imageLabel = new JLabel();
    protected JPanel buttonPanel = new JPanel();
    FlowLayout flowLayout1 = new FlowLayout();
    /**
     * Does not check bounds itself; update enables it only when stepIndex > 0.
     */
    public Action backAction = new AbstractAction("Back") {
        public void actionPerformed(ActionEvent e) {
            currentStep().onHide();
            stepIndex--;
            cardLayout.previous(stepPanel);
            currentStep().onShow();
            update();
        }
    };
    /**
     * update enables it only before the last step, so stepIndex never passes the last card.
     */
    public Action nextAction = new AbstractAction("Next") {
        public void actionPerformed(ActionEvent e) {
            currentStep().onHide();
            stepIndex++;
            cardLayout.next(stepPanel);
            currentStep().onShow();
            update();
        }
    };
    /**
     * OK and Finish share onFinish; update shows OK when there is one step and Finish when there
     * are several.
     */
    public Action okAction = new AbstractAction("Ok") {
        public void actionPerformed(ActionEvent e) {
            onFinish();
        }
    };
    public Action finishAction = new AbstractAction("Finish") {
        public void actionPerformed(ActionEvent e) {
            onFinish();
        }
    };
    /**
     * Goes through the overridden setVisible, so both the step's and the wizard's onHide run.
     */
    public Action cancelAction = new AbstractAction("Cancel") {
        public void actionPerformed(ActionEvent e) {
            setVisible(false);
        }
    };
    /**
     * Created once and reused; update only re-adds them to the panel and toggles their visibility.
     */
    protected JButton cancelButton = new JButton(cancelAction);
    protected JButton okButton = new JButton(okAction);
    protected JButton finishButton = new JButton(finishAction);
    protected JButton nextButton = new JButton(nextAction);
    protected JButton backButton = new JButton(backAction);
    Border border1;
    JBackgroundPanel stepPanel = new JBackgroundPanel();
    CardLayout cardLayout = new CardLayout();

    /**
     * Exceptions from jbInit are printed rather than thrown, so the dialog may come back only
     * partly built.
     */
    public JWizard(JFrame owner, String title, boolean modal, ImageIcon image) {
        super(owner, title, modal);
        this.title = title;
        imageLabel.setIcon(image);
        try {
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public JWizard(JDialog owner, String title, boolean modal, ImageIcon image) {
        super(owner, title, modal);
        this.title = title;
        imageLabel.setIcon(image);
        try {
            jbInit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Calls onShow before the dialog appears. Every call with false runs both hooks, even if the
     * dialog is already hidden.
     */
    public void setVisible(boolean show) {
        if (show) currentStep().onShow();
        else {
            currentStep().onHide();
            onHide();
        }
        super.setVisible(show);
    }

    /**
     * Make it possible to override this method to provide custom functionality
     * when wizard is finished. Default behavior is to hide the wizard.
     */
    public void onFinish() {
        setVisible(false);
    }

    /**
     * This method is called when the wizard is hidden, either because the Cancel button
     * is pressed or because the wizard is finished.
     */
    public void onHide() {
    }

    public void setBackgroundImage(Image bg) {
        stepPanel.setBackgroundImage(bg);
    }

    /**
     * Builds the layout once; steps and buttons are filled in later by addStep and update.
     */
    void jbInit() throws Exception {
        //KeyStroke to manually close the dialog.
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        JComponent pane = this.getLayeredPane();
        Action closeAction = new AbstractAction("close") {
            public void actionPerformed(ActionEvent evt) {
                closeScreen();
            }

            private void closeScreen() {
                // Escape goes through the Cancel action, so it hides the wizard just as Cancel
                // does.
                cancelAction.actionPerformed(null);
            }
        };
        pane.registerKeyboardAction(closeAction, "close", ks, JComponent.WHEN_IN_FOCUSED_WINDOW);
        border1 = BorderFactory.createEmptyBorder(12, 12, 0, 12);
        this.getContentPane().setLayout(borderLayout1);
        content.setLayout(borderLayout2);
        content.setOpaque(false);
        content.setBorder(border1);
        stepPanel.setLayout(cardLayout);
        stepPanel.setOpaque(false);
        // Starts disabled because the first step has nothing before it.
        backAction.setEnabled(false);
        this.getContentPane().add(content, BorderLayout.CENTER);
        buttonPanel.setLayout(flowLayout1);
        buttonPanel.setOpaque(false);
        flowLayout1.setAlignment(FlowLayout.RIGHT);
        // On Mac the button row gets bottom padding; elsewhere it gets an etched line across its
        // top.
        if (MileNix.isMac()) {
            buttonPanel.setBorder(new EmptyBorder(0, 0, 6, 0));
        } else {
            buttonPanel.setBorder(new NorthEtchedBorder());
        }
        JPanel imagePanel = new JPanel(new BorderLayout());
        imagePanel.setOpaque(false);
        // The outer empty border spaces the image column from the steps and buttons; the inner one
        // draws a faint translucent outline.
        imagePanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 0, 9, 12), BorderFactory.createLineBorder(new Color(0, 0, 0, 50))));
        JLabel filler = new JLabel();
        // Near-white filler takes the column's free space above the image, which sits at the
        // bottom.
        filler.setBackground(new Color(0xFE, 0xFE, 0xFE));
        filler.setOpaque(true);
        imagePanel.add(filler, BorderLayout.CENTER);
        imagePanel.add(imageLabel, BorderLayout.SOUTH);
        content.add(imagePanel, BorderLayout.WEST);
        content.add(buttonPanel, BorderLayout.SOUTH);
        content.add(stepPanel, BorderLayout.CENTER);
    }

    public void allowFinish(boolean allow) {
        finishAction.setEnabled(allow);
        okAction.setEnabled(allow);
    }
    
    /**
     * Each call appends a card and refreshes buttons and title, so the step count stays current.
     */
    public void addStep(JWizardStep step) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);
        JLabel headerLabel = new JLabel(step.getHeader());
        headerLabel.setBorder(new EmptyBorder(0, 0, 6, 0));
        Font existingFont = headerLabel.getFont();
        Font boldFont = existingFont.deriveFont(Font.BOLD);
        // Returns -1 when the bold font can show the whole header; e.g. a header whose fourth
        // character the bold font lacks returns 3, so the plain font is kept.
        int problemIndex = boldFont.canDisplayUpTo(step.getHeader());
        if (problemIndex == -1 || problemIndex == step.getHeader().length())
            headerLabel.setFont(boldFont);
        panel.add(headerLabel, BorderLayout.NORTH);
        panel.add(step, BorderLayout.CENTER);

        // Every card gets an empty name; navigation uses only next and previous, so cards are
        // visited in the order they were added.
        stepPanel.add(panel, "");
        steps.addLast(step);
        update();
    }

    public void update() {
        buttonPanel.removeAll();
        // Clears the old default so a button no longer in the panel doesn't keep catching Enter.
        getRootPane().setDefaultButton(null);
        Action[] actions = currentStep().getActions();
        // A step without its own actions gets the standard buttons; on Mac Cancel comes before OK.
        if (actions == null){
            buttonPanel.add(backButton);
            buttonPanel.add(nextButton);
            buttonPanel.add(finishButton);
            if(MileNix.isMac()){
                buttonPanel.add(cancelButton);
                buttonPanel.add(okButton);
            }else{
                buttonPanel.add(okButton);
                buttonPanel.add(cancelButton);
            }
        }else{
            Action defaultAction = currentStep().getDefaultAction();
            for (int i = 0; i < actions.length; i++) {
                // Custom actions get new buttons on every update, and on Mac their icons are
                // removed.
                JButton button = new JIconButton(actions[i]);
                if(MileNix.isMac())
                    button.setIcon(null);
                buttonPanel.add(button);
                if(actions[i] == defaultAction) getRootPane().setDefaultButton(button);
            }
        }
        buttonPanel.repaint();
        backAction.setEnabled(stepIndex > 0);
        // E.g. with 3 steps, at index 1 Next follows allowNext and Finish is off; at index 2 Next
        // is off and Finish follows allowNext.
        nextAction.setEnabled(stepIndex < steps.size() - 1 ? currentStep().allowNext() : false);
        allowFinish(stepIndex == steps.size() - 1 ? currentStep().allowNext() : false);
        // Visibility is set whether or not these buttons are in the panel, so a step with its own
        // actions leaves them hidden from view anyway.
        finishButton.setVisible(steps.size() > 1);
        okButton.setVisible(steps.size() == 1);
        backButton.setVisible(steps.size() > 1);
        nextButton.setVisible(steps.size() > 1);
        updateTitle();
    }

    protected void updateTitle() {
        // E.g. title "Setup" at index 0 of 3 steps gives "Setup - Step 1 of 3".
        if (steps.size() > 1)
            setTitle(new StringBuffer().append(title).append(" - Step ").append(stepIndex + 1).append(" of ").append(steps.size()).toString());
        else
            setTitle(title);
    }

    public JWizardStep currentStep() {
        // Throws if no step has been added yet, since the index is then 0 in an empty list.
        return (JWizardStep) steps.get(stepIndex);
    }

}
