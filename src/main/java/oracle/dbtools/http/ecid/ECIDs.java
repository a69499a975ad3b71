package oracle.dbtools.http.ecid;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.ecid.ECID;

/**
 * The execution context ids of requests.
 */
public interface ECIDs {

    /**
     * The request's ECID: the one bound to it before, else the one its client sent in the
     * {@code ECID-Context} header, else a new one; the result stays bound to the request.
     */
    ECID ecid(HttpServletRequest request);

    /**
     * Request attribute that holds the request's {@link ECID}.
     */
    String ATTRIBUTE = "oracle.dbtools.http.ecid";
}
