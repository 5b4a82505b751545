package se.dradedex.util.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The text key of the text (or action name) of a field's component or action, and a postfix
 * added after the looked up text.
 * An empty value lets Msg.setTexts make the key from the field name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Text {
  String value() default "";

  String postfix() default "";
}
