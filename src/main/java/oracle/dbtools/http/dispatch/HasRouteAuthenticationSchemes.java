package oracle.dbtools.http.dispatch;

import java.util.List;

import oracle.dbtools.plugin.api.http.annotations.HTTPAuthenticationScheme;

/**
 * A dispatch that knows which authentication schemes its route accepts; an empty list accepts
 * any.
 */
public interface HasRouteAuthenticationSchemes {

    List<HTTPAuthenticationScheme> authenticationSchemes();
}
