/*
 * Static path helpers that turn a raw websocket request path into the decoded path used to build
 * the realtime check request, after removing the servlet context path.
 */
package oracle.dbtools.websocket;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import oracle.dbtools.common.util.URLEncoding;

public class WSStaticUtils {
  public static final String WS_CHECK_SERVLET           = "/_/baas-realtime/";
  public static final String WS_ALLOWED_SCOPE           = "baas-snapshot";
  public static final String SOCKET_PREFIX              = "/baas-realtime/";

  public static String urlDecode(String relPath) {
    if (relPath == null) {
      return null;
    }
    try {
      // URLDecoder turns plus signs into spaces, and a malformed percent escape makes it throw, in
      // which case the raw input is returned instead.
      return URLDecoder.decode(relPath, StandardCharsets.UTF_8);
    } catch (Exception e) {
      return relPath;
    }
  }

  public static String extractAndDecodePathSegment(URI uri) {
    if (uri == null) {
      return null;
    }
    return extractAndDecodePathSegment(uri.getRawPath());
  }

  public static String extractAndDecodePathSegment(URI uri, String contextPath) {
    if (uri == null) {
      return null;
    }
    return extractAndDecodePathSegment(stripLeadingContextPath(uri.getRawPath(), contextPath));
  }

  /**
   *
   * @param relPath relative path from servlet context
   * @return path segment for path to target, or null if no match
   */
  public static String extractAndDecodePathSegment(String relPath) {
    if (relPath == null) {
      return null;
    }

    int index;

    // Only the first occurrence of the socket prefix counts. With /x/baas-realtime/a%20b, the
    // prefix /x and the segment "a b" give "/x/a b"; a path without the prefix yields null.
    index = relPath.indexOf(WSStaticUtils.SOCKET_PREFIX);
    if (index != -1) {
      String decodedPrefix = decodePathPrefix(relPath.substring(0, index));
      String pathSegment = relPath.substring(index + WSStaticUtils.SOCKET_PREFIX.length());
      String decodedPath = WSStaticUtils.urlDecode(pathSegment);
      return decodedPrefix + "/" + decodedPath;
    }
    return null;
  }

  private static String decodePathPrefix(String rawPathPrefix) {
    if(rawPathPrefix == null) {
      return rawPathPrefix;
    }

    if(rawPathPrefix.indexOf('%') == -1) {
      return rawPathPrefix;
    }

    try {
      // Plus signs are escaped first so they survive decoding in the prefix, unlike the segment
      // after the socket prefix, where urlDecode turns them into spaces.
      return URLDecoder.decode(rawPathPrefix.replace("+", "%2B"), StandardCharsets.UTF_8);
    } catch (Exception e) {
      return rawPathPrefix;
    }
  }

  public static String stripLeadingContextPath(String rawPath, String contextPath) {
    if (rawPath == null) {
      return rawPath;
    }
    if (contextPath == null || contextPath.isEmpty() || "/".equals(contextPath)) {
      return rawPath;
    }

    // The context path is encoded so it can be compared with the raw path, which is still encoded.
    String rawContextPath = URLEncoding.encodePath(contextPath);
    if(rawPath.equals(rawContextPath)) {
      return "";
    }

    // Requiring a slash after the context path keeps /ords from stripping /ordsx/y, while /ords/x
    // returns /x.
    if (rawPath.startsWith(rawContextPath + "/")) {
      return rawPath.substring(rawContextPath.length());
    }
    return rawPath;
  }
}
