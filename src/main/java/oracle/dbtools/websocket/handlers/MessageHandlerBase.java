package oracle.dbtools.websocket.handlers;

import javax.websocket.CloseReason;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

/**
 * Handles the whole messages of one websocket session, and is told when the session closes or
 * fails.
 *
 * @param <T> the type of the messages
 */
public abstract class MessageHandlerBase<T> implements MessageHandler.Whole<T> {

    protected final Session session;

    protected MessageHandlerBase(Session session) {
        this.session = session;
    }

    public abstract void onClose(CloseReason closeReason);

    public abstract void onError(Throwable throwable);
}
