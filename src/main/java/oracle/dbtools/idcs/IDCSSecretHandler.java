package oracle.dbtools.idcs;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import oracle.dbtools.baas.crypto.BAASSecretHandler;
import oracle.dbtools.baas.http.BAASHttpClients;

/**
 * The IDCS admin credentials of a schema: the identity domain's URL and a confidential client that
 * may call its admin API. Gets admin access tokens with the client-credentials grant.
 */
public class IDCSSecretHandler implements BAASSecretHandler {

    private final String url;
    private final String clientId;
    private final String clientSecret;
    private final BAASHttpClients httpClients;

    public IDCSSecretHandler(String url, String clientId, String clientSecret, BAASHttpClients httpClients) {
        this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.httpClients = httpClients;
    }

    public String url() {
        return url;
    }

    /**
     * Posts a form to the domain's token endpoint, authenticated as this client.
     */
    public HttpResponse<String> token(String form) throws Exception {
        HttpRequest request = httpClients.newRequestBuilder(URI.create(url + "/oauth2/v1/token"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                        (clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8)))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form))
                .build();
        return httpClients.httpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    /**
     * @return an access token for the admin API
     */
    public String adminToken() throws IDCSException {
        try {
            HttpResponse<String> response = token("grant_type=client_credentials&scope="
                    + URLEncoder.encode("urn:opc:idm:__myscopes__", StandardCharsets.UTF_8));
            if (response.statusCode() != 200) {
                throw new IDCSException("adminToken", response.statusCode(), 502);
            }
            JsonObject body = Json.createReader(new StringReader(response.body())).readObject();
            return body.getString("access_token");
        } catch (IDCSException e) {
            throw e;
        } catch (Exception e) {
            throw new IDCSException("adminToken", 0, 502);
        }
    }
}
