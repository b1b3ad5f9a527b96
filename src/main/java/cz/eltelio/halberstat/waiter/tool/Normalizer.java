package cz.eltelio.halberstat.waiter.tool;

public class Normalizer {

    /**
     * Removes diacritics ("Žluťoučký kůň" -> "Zlutoucky kun"): decomposes the characters (NFD) and
     * drops the combining marks.
     */
    public static String removeDiacritic(String text) {
        if (text == null) {
            return null;
        }
        return java.text.Normalizer.normalize(text, java.text.Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }
}
