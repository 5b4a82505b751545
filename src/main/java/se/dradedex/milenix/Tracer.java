package se.dradedex.milenix;

/**
 * Records what the user does, for finding faults. The trace is printed only in debug mode.
 */
public class Tracer {
    private static Tracer theInstance;

    private Tracer() {
    }

    /**
     * Returns the one instance.
     */
    public static synchronized Tracer getInstance() {
        if (theInstance == null)
            theInstance = new Tracer();
        return theInstance;
    }

    /**
     * Records an event.
     */
    public void trace(String event) {
        trace(event, null);
    }

    /**
     * Records an event with details.
     */
    public void trace(String event, String details) {
        if (Config.getConfig().isDebugMode())
            System.out.println("Trace: " + event + (details == null ? "" : " (" + details + ")"));
    }
}
