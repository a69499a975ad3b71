package oracle.dbtools.common;

/**
 * Messages that are not looked up in a resource bundle.
 */
public final class Translatables {

    private Translatables() {
    }

    public static TranslatableMessage notTranslatable(String text) {
        return new TranslatableMessage(null, text, text);
    }
}
