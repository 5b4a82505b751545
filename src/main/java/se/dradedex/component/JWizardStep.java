package se.dradedex.component;

import javax.swing.Action;
import javax.swing.JPanel;

import se.dradedex.util.JComponentHolder;

/**
 * One page of a JWizard: a transparent panel laid out with RiverLayout, with a header and hooks
 * the wizard calls. Subclasses override the hooks they need.
 */
public class JWizardStep extends JPanel implements JComponentHolder {

    private String header;

    /**
     * Creates a step.
     * @param header the heading shown above the step
     */
    public JWizardStep(String header) {
        super(new RiverLayout());
        this.header = header;
        setOpaque(false);
    }

    /**
     * Gets the heading shown above the step.
     * @return the heading
     */
    public String getHeader() {
        return header;
    }

    /**
     * Gets the buttons of this step.
     * @return the actions to show as buttons, or null for Back, Next and Finish
     */
    public Action[] getActions() {
        return null;
    }

    /**
     * Gets the action of the default button among getActions().
     * @return the action, or null for none
     */
    public Action getDefaultAction() {
        return null;
    }

    /**
     * Tells whether the wizard may go on from this step.
     * @return true to enable Next (or Finish on the last step)
     */
    public boolean allowNext() {
        return true;
    }

    /**
     * Called just before the step is shown.
     */
    public void onShow() {
    }

    /**
     * Called when the step is left or the wizard is hidden.
     */
    public void onHide() {
    }
}
