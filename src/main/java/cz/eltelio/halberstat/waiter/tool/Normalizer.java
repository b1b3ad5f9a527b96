package cz.eltelio.halberstat.waiter.tool;

public class Normalizer {

    /**
     * Odstraní diakritiku ("Žluťoučký kůň" -> "Zlutoucky kun"): rozloží znaky (NFD) a zahodí
     * kombinující znaménka.
     */
    public static String removeDiacritic(String text) {
        if (text == null) {
            return null;
        }
        return java.text.Normalizer.normalize(text, java.text.Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }
}
