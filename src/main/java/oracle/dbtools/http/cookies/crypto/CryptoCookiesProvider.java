package oracle.dbtools.http.cookies.crypto;

/**
 * The provider of encrypted cookies.
 */
public class CryptoCookiesProvider {
}
