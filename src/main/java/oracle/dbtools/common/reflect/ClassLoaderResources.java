package oracle.dbtools.common.reflect;

import java.io.File;
import java.net.URL;

import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The resources on the class path, found through the class loader that loaded this class. Paths
 * are class path names without a leading slash, e.g.
 * {@code oracle/dbtools/dbapi/openservicebroker/create_user_sql.tash}.
 */
@Provides
public class ClassLoaderResources implements Resources {

    public ClassLoaderResources() {
        this(ClassLoaderResources.class.getClassLoader());
    }

    ClassLoaderResources(ClassLoader loader) {
        this.loader = loader;
    }

    @Override
    public Resource get(String path) {
        String name = path.startsWith("/") ? path.substring(1) : path;
        URL url = name.isEmpty() || name.endsWith("/") ? null : loader.getResource(name);
        if (url == null || "file".equals(url.getProtocol()) && new File(url.getPath()).isDirectory()) {
            // a folder is not a resource
            return null;
        }
        return url::openStream;
    }

    private final ClassLoader loader;
}
