/**
 * Values shared by the Chameleon skin's code.
 */
public class Constants {
    /**
     * Extensions of the sound files that hold an image's voice annotation, in the order they are
     * looked for.
     */
    public static final String[] soundExt = { ".mp3", ".wav", ".wma", ".au" };
}
