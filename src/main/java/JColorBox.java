import se.dradedex.component.JColorSelector;

/**
 * The color selector under the name the Chameleon skin's settings panel uses.
 */
public class JColorBox extends JColorSelector {
}
