package oracle.dbtools.auth;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;

import jakarta.inject.Inject;

import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Authenticates the users of the configuration: the file {@value #USERS} in the configuration
 * folder holds one line per user, {@code name=salt:hash}, where {@code salt} is Base64 and
 * {@code hash} the Base64 PBKDF2WithHmacSHA256 hash of the password with that salt (10000
 * iterations, 256 bits); {@link #passwordEntry(char[], byte[])} makes such a value. The file is read
 * on each sign-in, so changes apply at once. Without the file no one can sign in.
 */
@Provides
public class Authenticators {

    @Inject
    Authenticators(ConfigurationContext conf) {
        this.folder = conf.folder();
    }

    /**
     * @param handler answers a {@link NameCallback} and a {@link PasswordCallback}
     * @return a valid result when the name and password are those of a configured user
     */
    public AuthenticationResult authenticate(CallbackHandler handler, HttpServletRequest request) throws IOException {
        NameCallback name = new NameCallback("name");
        PasswordCallback password = new PasswordCallback("password", false);
        try {
            handler.handle(new Callback[] { name, password });
        } catch (UnsupportedCallbackException e) {
            throw new IllegalStateException(e);
        }
        Path file = folder == null ? null : folder.resolve(USERS);
        if (name.getName() == null || password.getPassword() == null || file == null || !Files.isRegularFile(file)) {
            return AuthenticationResult.invalid();
        }
        Properties users = new Properties();
        try (Reader in = Files.newBufferedReader(file)) {
            users.load(in);
        }
        String entry = users.getProperty(name.getName());
        int colon = entry == null ? -1 : entry.indexOf(':');
        if (colon < 0) {
            return AuthenticationResult.invalid();
        }
        String expected = passwordEntry(password.getPassword(), Base64.getDecoder().decode(entry.substring(0, colon).trim()));
        password.clearPassword();
        boolean valid = MessageDigest.isEqual(expected.getBytes(), entry.trim().getBytes());
        return valid ? AuthenticationResult.valid(name.getName()) : AuthenticationResult.invalid();
    }

    /**
     * @return the value of a user's line in {@value #USERS}: {@code salt:hash}
     */
    public static String passwordEntry(char[] password, byte[] salt) {
        try {
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password, salt, 10000, 256)).getEncoded();
            return Base64.getEncoder().encodeToString(salt) + ':' + Base64.getEncoder().encodeToString(hash);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The file of users in the configuration folder.
     */
    public static final String USERS = "users.properties";
    private final Path folder;
}
