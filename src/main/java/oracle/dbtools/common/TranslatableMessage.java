/*
 * Renders a message id with its arguments for a given locale. pattern picks the owner's bundle
 * text, else the default text, else the id itself, and toString applies MessageFormat only when
 * there are arguments. Equality and hashing both compare the text rendered in the default locale.
 */
package oracle.dbtools.common;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A message looked up by its id in the resource bundle named after its owner class, and formatted
 * with its arguments. The default text is used when the bundle has no such id.
 */
public class TranslatableMessage {

    public TranslatableMessage(Class<?> owner, String messageId, String defaultText, Object... arguments) {
        this.owner = owner;
        this.messageId = messageId;
        this.defaultText = defaultText;
        // Cloning keeps later changes to the caller's array out of this message, and arguments()
        // clones again on the way out.
        this.arguments = arguments == null ? new Object[0] : arguments.clone();
    }

    public Class<?> owner() {
        return owner;
    }

    public String messageId() {
        return messageId;
    }

    public Object[] arguments() {
        return arguments.clone();
    }

    public String toString(Locale locale) {
        String pattern = pattern(locale);
        // Without arguments the pattern is returned as is, so apostrophes and braces in it are not
        // read as MessageFormat syntax.
        if (arguments.length == 0) {
            return pattern;
        }
        return new MessageFormat(pattern, locale).format(arguments);
    }

    @Override
    public String toString() {
        return toString(Locale.getDefault());
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TranslatableMessage)) {
            return false;
        }
        TranslatableMessage other = (TranslatableMessage) obj;
        // Messages with different ids are equal when they render the same default-locale text, and
        // the result can change when the default locale changes.
        return toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    private String pattern(Locale locale) {
        // A null owner, as notTranslatable gives, skips the bundle lookup. A missing bundle or a
        // missing key throws MissingResourceException and falls through to the fallback.
        if (owner != null) {
            try {
                ResourceBundle bundle = ResourceBundle.getBundle(owner.getName(), locale, owner.getClassLoader());
                return bundle.getString(messageId);
            } catch (MissingResourceException e) {
                // falls back to the default text
            }
        }
        if (defaultText == null || defaultText.isEmpty()) {
            // With no default text the id stands in, e.g. id "x" with arguments 1 and 2 gives "x
            // [1, 2]".
            return arguments.length == 0 ? messageId : messageId + " " + Arrays.toString(arguments);
        }
        return defaultText;
    }

    private final Class<?> owner;
    private final String messageId;
    private final String defaultText;
    private final Object[] arguments;
}
