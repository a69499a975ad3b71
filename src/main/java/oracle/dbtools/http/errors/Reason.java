package oracle.dbtools.http.errors;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Why a request failed: the name of what was at fault, and a message for the client.
 */
public final class Reason {

    private Reason(String name, TranslatableMessage message) {
        this.name = name;
        this.message = message;
    }

    public static Reason reason(String name, TranslatableMessage message) {
        return new Reason(name, message);
    }

    public String name() {
        return name;
    }

    public TranslatableMessage message() {
        return message;
    }

    @Override
    public String toString() {
        return message == null ? name : message.toString();
    }

    private final String name;
    private final TranslatableMessage message;
}
