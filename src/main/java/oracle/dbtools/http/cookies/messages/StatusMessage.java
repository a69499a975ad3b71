package oracle.dbtools.http.cookies.messages;

import java.util.Locale;

import oracle.dbtools.common.TranslatableMessage;

/**
 * A message that a page shows about the outcome of the user's last action.
 */
public final class StatusMessage {

    public StatusMessage(Type type, TranslatableMessage message) {
        this.type = type;
        this.message = message;
    }

    public Type type() {
        return type;
    }

    /**
     * @return the message's text in {@code locale}
     */
    public String toString(Locale locale) {
        return message.toString(locale);
    }

    @Override
    public String toString() {
        return message.toString();
    }

    /**
     * The kind of a status message.
     */
    public enum Type {
        SUCCESS, ERROR
    }

    private final Type type;
    private final TranslatableMessage message;
}
