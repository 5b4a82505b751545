package se.dradedex.milenix.event;

import java.util.EventListener;

/**
 * Listens to the main window: skin user interface shown or hidden, skin or style changed,
 * album creation started or finished.
 */
public interface MileNixListener extends EventListener {

    /** The skin's settings panel was displayed. */
    void skinUIDisplayed(MileNixEvent e);

    /** The skin's settings panel was hidden. */
    void skinUIHidden(MileNixEvent e);

    /** Another style was chosen. */
    void styleChanged(MileNixEvent e);

    /** Another skin was chosen. */
    void skinChanged(MileNixEvent e);

    /** Album creation started. */
    void albumCreationStarted(MileNixEvent e);

    /** Album creation finished, with or without errors. */
    void albumCreationFinished(MileNixEvent e);
}
