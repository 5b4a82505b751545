/**
 * Values shared by the Chameleon skin's code.
 */
public class Constants {
    /**
     * Extensions of the sound files that hold an image's voice annotation, in the order they are
     * looked for. They are not album items, as Chameleon.isMediaFile's sound types are.
     */
    public static final String[] soundExt = { ".wav", ".au" };
}
