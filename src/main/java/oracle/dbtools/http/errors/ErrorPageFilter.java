/*
 * Turns failures from the rest of the chain into a JSON error response. It finds the status
 * exception in the failure's cause chain, logs it at a level set by its status, then writes the
 * status, any challenges, the reasons and the request's ECID.
 */
package oracle.dbtools.http.errors;

import jakarta.inject.Inject;
import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpStatus;

import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.ecid.ECIDs;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;

/**
 * The outermost filter: answers an {@link HttpStatusException} from the filters or the servlet
 * with its status, its challenges and a JSON body of its reasons; any other failure with 500.
 */
@Provides
@Priority(ring = Integer.MIN_VALUE)
public class ErrorPageFilter extends HttpFilter {

    @Inject
    ErrorPageFilter(Log log, ECIDs ecids) {
        this.log = log;
        this.ecids = ecids;
    }

    @Override
    protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        try {
            chain.doFilter(request, response);
        } catch (RuntimeException | ServletException | IOException e) {
            HttpStatusException status = statusException(e);
            if (status == null) {
                // An I/O failure with no status exception among its causes is rethrown unchanged
                // rather than answered.
                if (e instanceof IOException) {
                    throw (IOException) e;
                }
                log.severe(e);
                // Any other failure without a status becomes a 500 that wraps it. It has no
                // reasons, so the body's reasons array is empty.
                status = new InternalServerException(e);
            } else if (status.status() >= 500) {
                log.severe(status);
            } else {
                log.fine(status);
            }
            write(request, response, status);
        }
    }

    private static HttpStatusException statusException(Throwable e) {
        // Walks from the failure through its causes, so a ServletException wrapping a
        // NotFoundException still answers 404. The first status exception found wins.
        for (Throwable cause = e; cause != null; cause = cause.getCause()) {
            if (cause instanceof HttpStatusException) {
                return (HttpStatusException) cause;
            }
        }
        return null;
    }

    private void write(HttpServletRequest request, HttpServletResponse response, HttpStatusException e) throws IOException {
        // Once the response is committed its status and headers can no longer change, so the
        // failure stays only logged and the partial response stands.
        if (response.isCommitted()) {
            return;
        }
        // Clears the status, headers and buffered body the servlet had set, so none of them mixes
        // with the error page.
        response.reset();
        response.setStatus(e.status());
        if (e instanceof UnauthorizedException) {
            for (AuthenticationChallenge challenge : ((UnauthorizedException) e).challenges()) {
                response.addHeader(HttpHeader.WWW_AUTHENTICATE.text(), challenge.toString());
            }
        }
        JsonArrayBuilder reasons = Json.createArrayBuilder();
        for (Reason reason : e.reasons()) {
            // String.valueOf writes a null name as the text "null", because the JSON builder
            // rejects null values. The message is translated for the request's locale.
            JsonObjectBuilder item = Json.createObjectBuilder().add("name", String.valueOf(reason.name()));
            if (reason.message() != null) {
                item.add("message", reason.message().toString(request.getLocale()));
            }
            reasons.add(item);
        }
        // Example: a NotFoundException from the dispatcher gives status 404, title "Not Found",
        // one reason named "path", and the request's ECID.
        byte[] body = Json.createObjectBuilder()
                .add("status", e.status())
                .add("title", HttpStatus.getMessage(e.status()))
                .add("reasons", reasons)
                .add("ecid", ecids.ecid(request).toString())
                .build().toString().getBytes(StandardCharsets.UTF_8);
        response.setContentType("application/json");
        // The length is the byte count of the UTF-8 body, not its character count.
        response.setContentLength(body.length);
        // A HEAD answer keeps the same status and headers, including Content-Length, but sends no
        // body.
        if (!"HEAD".equalsIgnoreCase(request.getMethod())) {
            response.getOutputStream().write(body);
        }
    }

    private final Log log;
    private final ECIDs ecids;
}
