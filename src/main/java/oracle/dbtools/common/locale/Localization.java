package oracle.dbtools.common.locale;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.resources.Resources;
import oracle.dbtools.common.resources.ResourcesContainer;

/**
 * The language that a request prefers (its {@code Accept-Language}), and the resources in that
 * language: a resource {@code a.html} of a container with base {@code sign-in/} is looked up first
 * as {@code sign-in/<language>/a.html} (e.g. {@code sign-in/fr/a.html}), then as
 * {@code sign-in/a.html}.
 */
public final class Localization {

    private Localization(Locale locale) {
        this.locale = locale;
    }

    public static Localization choose(HttpServletRequest request) {
        Locale locale = request.getLocale();
        return new Localization(locale == null ? Locale.getDefault() : locale);
    }

    public Locale locale() {
        return locale;
    }

    /**
     * @return the resources of {@code container}, those in this language first
     */
    public Resources resources(ResourcesContainer container) {
        String language = locale.getLanguage();
        if (language.isEmpty()) {
            return container;
        }
        Resources localized = ResourcesContainer.builder(container).base(language).build();
        return path -> {
            Resource found = localized.get(path);
            return found != null ? found : container.get(path);
        };
    }

    private final Locale locale;
}
