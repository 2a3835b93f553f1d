package shared.util.text.helper;

/**
 * Replacement for an outside string helper that ShareUtils calls: concat joins a text and a
 * number, so concat("0", 7) gives "07".
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static String concat(String text, int value) {
        return text + value;
    }
}
