package se.dradedex.milenix.event;

/**
 * A MileNixListener whose methods do nothing; subclasses override the ones they need.
 */
public class MileNixAdapter implements MileNixListener {

    public void skinUIDisplayed(MileNixEvent e) {
    }

    public void skinUIHidden(MileNixEvent e) {
    }

    public void styleChanged(MileNixEvent e) {
    }

    public void skinChanged(MileNixEvent e) {
    }

    public void albumCreationStarted(MileNixEvent e) {
    }

    public void albumCreationFinished(MileNixEvent e) {
    }
}
