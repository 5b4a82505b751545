package se.dradedex.milenix;

/**
 * The program's actions, reached through the MileNixContext.
 */
public class Actions {
    private MileNixContext context;

    /**
     * Creates the actions of the given context.
     */
    Actions(MileNixContext context) {
        this.context = context;
    }
}
