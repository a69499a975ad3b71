package oracle.dbtools.dispatch;

import javax.servlet.Servlet;

/**
 * The servlet chosen for a request, the score of its match, and the request as it goes to the
 * servlet.
 *
 * @param <T> the type of request
 */
public final class ChosenDispatcher<T> {

    public ChosenDispatcher(Class<? extends Servlet> dispatcher, DispatchScore score, T request) {
        this.dispatcher = dispatcher;
        this.score = score;
        this.request = request;
    }

    /**
     * The servlet type; null when none matched.
     */
    public Class<? extends Servlet> dispatcher() {
        return dispatcher;
    }

    public DispatchScore score() {
        return score;
    }

    public T request() {
        return request;
    }

    private final Class<? extends Servlet> dispatcher;
    private final DispatchScore score;
    private final T request;
}
