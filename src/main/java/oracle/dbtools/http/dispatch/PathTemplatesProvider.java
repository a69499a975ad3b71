package oracle.dbtools.http.dispatch;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;

/**
 * {@link PathTemplates} provider: reads the match that {@link DispatchableServletsChooser} put on
 * the request.
 */
@Provides
public class PathTemplatesProvider implements PathTemplates {

    @Override
    public PathTemplateMatch matchedTemplate(HttpServletRequest request) {
        return (PathTemplateMatch) request.getAttribute(ATTRIBUTE);
    }

    static final String ATTRIBUTE = PathTemplateMatch.class.getName();
}
