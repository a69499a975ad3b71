package oracle.dbtools.baas.http;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.time.Duration;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The HTTP client that BAAS uses to call identity providers, and the request builders for it, with
 * the same timeouts everywhere.
 */
@Provides
public class BAASHttpClients {

    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(TIMEOUT)
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    public static BAASHttpClients defaults() {
        return DEFAULTS;
    }

    public HttpClient httpClient() {
        return client;
    }

    public HttpRequest.Builder newRequestBuilder(URI uri) {
        return HttpRequest.newBuilder(uri).timeout(TIMEOUT);
    }

    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    private static final BAASHttpClients DEFAULTS = new BAASHttpClients();
}
