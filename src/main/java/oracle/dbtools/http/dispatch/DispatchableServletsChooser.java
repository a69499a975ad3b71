package oracle.dbtools.http.dispatch;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.util.URLEncoding;
import oracle.dbtools.dispatch.ChosenDispatcher;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Chooses the servlet for a request: among the enabled servlets whose path template matches the
 * request's path and serves its method, the one with the best {@link DispatchScore}.
 */
@Provides
public class DispatchableServletsChooser {

    @Inject
    DispatchableServletsChooser(DispatchableServlets servlets) {
        this.servlets = servlets;
    }

    /**
     * The chosen servlet, and the request with the match and the score as attributes; a
     * dispatcher of null with {@link DispatchScore#NO_MATCH} when no servlet matches.
     */
    public ChosenDispatcher<ServletRequest> choose(ServletRequest request) {
        HttpServletRequest http = (HttpServletRequest) request;
        String path = http.getPathInfo() == null ? "" : http.getPathInfo();
        // The parameters of the query string alone: getParameterMap() would read a form body,
        // which the chosen servlet may read as it likes.
        Map<String, List<String>> query = URLEncoding.decodeQuery(http.getQueryString());
        Class<? extends Servlet> chosen = null;
        DispatchScore best = DispatchScore.NO_MATCH;
        for (DispatchableServlets.Route route : servlets.routes()) {
            if (!route.serves(http.getMethod()) || !servlets.enabled(route.servlet())) {
                continue;
            }
            DispatchScore score = route.score(path, query);
            if (score.isMatch() && score.compareTo(best) < 0) {
                best = score;
                chosen = route.servlet();
            }
        }
        if (chosen == null) {
            return new ChosenDispatcher<>(null, best, request);
        }
        HttpServletRequest dispatched = HttpRequests.getInstance().modify(http)
                .addAttribute(PathTemplatesProvider.ATTRIBUTE, best.match())
                .addAttribute(SCORE_ATTRIBUTE, best)
                .build();
        return new ChosenDispatcher<>(chosen, best, dispatched);
    }

    /**
     * Request attribute holding the {@link DispatchScore} of the chosen servlet.
     */
    public static final String SCORE_ATTRIBUTE = "oracle.dbtools.http.servlet.dispatch.score";

    private final DispatchableServlets servlets;
}
