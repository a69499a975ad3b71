package oracle.dbtools.url.mapping.db.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import jakarta.inject.Inject;

import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The keys that sign a schema's tokens: one random HMAC-SHA256 key per data source (pool, schema
 * and service), made when first asked for and kept for the life of the application scope.
 */
@Provides
public class DynamicCryptoKeysProvider {

    @Inject
    DynamicCryptoKeysProvider(SecureEntropy entropy) {
        this.entropy = entropy;
    }

    public SecretKey getSchemaCryptoKeys(DataSourceTarget dataSource) {
        return keys.computeIfAbsent(dataSource.id().toString(),
                id -> new SecretKeySpec(entropy.bytes(32), ALGORITHM));
    }

    /**
     * The MAC algorithm of the keys.
     */
    public static final String ALGORITHM = "HmacSHA256";
    private final SecureEntropy entropy;
    private final Map<String, SecretKey> keys = new ConcurrentHashMap<>();
}
