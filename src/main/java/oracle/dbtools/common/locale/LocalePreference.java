package oracle.dbtools.common.locale;

import java.util.Locale;

/**
 * The locale preference of the application scope: the default locale of the JVM.
 */
public final class LocalePreference implements oracle.dbtools.plugin.api.i18n.LocalePreference {

    private LocalePreference() {
    }

    @Override
    public Locale locale() {
        return Locale.getDefault();
    }

    public static final LocalePreference DEFAULT = new LocalePreference();
}
