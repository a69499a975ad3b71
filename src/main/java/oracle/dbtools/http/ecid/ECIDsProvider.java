/*
 * Resolves the single ECID of a request: one already bound as an attribute, else one parsed from
 * the client's header, else a random one.
 */
package oracle.dbtools.http.ecid;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * {@link ECIDs} provider.
 */
@Provides
public class ECIDsProvider implements ECIDs {

    @Override
    public ECID ecid(HttpServletRequest request) {
        Object bound = request.getAttribute(ATTRIBUTE);
        if (bound instanceof ECID) {
            return (ECID) bound;
        }
        String sent = request.getHeader(HEADER);
        ECID ecid = NullOrEmpty.nullOrEmpty(sent) ? ECID.random() : ECID.of(sent.trim());
        // Binding the result means later calls on the same request, such as the error filter's,
        // return this same ECID.
        request.setAttribute(ATTRIBUTE, ecid);
        return ecid;
    }

    private static final String HEADER = "ECID-Context";
}
