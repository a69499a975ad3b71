package oracle.dbtools.http.resources;

import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Builds {@link HttpResourceHandler}s that serve resources over HTTP.
 */
@Provides
public class HttpResources {

    /**
     * @param resources the resources to serve
     */
    public Builder serve(Resources resources) {
        return new Builder(resources);
    }

    /**
     * Builds an {@link HttpResourceHandler}.
     */
    public static final class Builder {
        private Builder(Resources resources) {
            this.resources = resources;
        }

        /**
         * @param basePath the path segment that the resource paths of requests follow, such as
         *                 {@code sign-in} for {@code /sign-in/a.css}
         */
        public Builder basePath(String basePath) {
            this.basePath = basePath;
            return this;
        }

        public HttpResourceHandler build() {
            return new HttpResourceHandler(resources, basePath);
        }

        private final Resources resources;
        private String basePath = "";
    }
}
