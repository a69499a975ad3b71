package oracle.dbtools.core.l8n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Base of the message classes that look up their text in one resource bundle, loaded once for the
 * default locale. A missing key yields the key wrapped in exclamation marks, so "FOO" yields
 * "!FOO!".
 */
public abstract class MessagesBase {

    private final ResourceBundle bundle;

    protected MessagesBase(String bundleName, ClassLoader loader) {
        this.bundle = ResourceBundle.getBundle(bundleName, Locale.getDefault(), loader);
    }

    protected ResourceBundle getResourceBundle() {
        return bundle;
    }

    protected String getStringImpl(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }

    /**
     * Fills {0}, {1}, ... of the message with the arguments.
     */
    protected String formatImpl(String key, Object... arguments) {
        try {
            return MessageFormat.format(bundle.getString(key), arguments);
        } catch (MissingResourceException e) {
            return '!' + key + '!';
        }
    }

    /**
     * A single-letter value gives its character code; anything else is parsed as a decimal.
     */
    protected Integer getIntegerImpl(String key) {
        final String value = getStringImpl(key);
        if (value.length() == 1 && Character.isLetter(value.charAt(0))) {
            return (int) value.charAt(0);
        }
        return Integer.valueOf(value);
    }
}
