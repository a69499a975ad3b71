package oracle.dbtools.plugin.api.i18n;

import java.util.Locale;

/**
 * The locale that messages are given in.
 */
public interface LocalePreference {

    Locale locale();
}
