package common.text.builder.util;

/**
 * Replacement for an outside string helper that FloatViewLayout calls: builder starts a
 * StringBuilder with the given text.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static StringBuilder builder(String text) {
        return new StringBuilder(text);
    }
}
