package util;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a separated list, dropping blanks and the spaces around each item.
 */
public final class StringSplitter {

    private StringSplitter() {
    }

    public static List<String> split(String text, String separator) {
        List<String> items = new ArrayList<>();
        if (text == null) {
            return items;
        }
        for (String part : text.split(java.util.regex.Pattern.quote(separator))) {
            String item = part.trim();
            if (!item.isEmpty()) {
                items.add(item);
            }
        }
        return items;
    }
}
