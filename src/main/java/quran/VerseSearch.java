/*
 * Finds the ayas of one sura that contain a query, searching either the Arabic text or the
 * translation as chosen at construction. The query and each aya go through the same fold step, and
 * the search compares the folded strings. Results keep the aya's text unchanged.
 */
package quran;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;

import app.prayer.LabeledText;
import app.util.AppUtils;

/**
 * Searches the ayas of one sura, in the translation or in the Arabic text (where the vowel marks
 * are left out on both sides, so a query typed without them matches).
 */
public class VerseSearch {

    private final QuranIndex index;
    private final boolean arabic;

    public VerseSearch(QuranIndex index, boolean arabic) {
        this.index = index;
        this.arabic = arabic;
    }

    /**
     * Lowercases with Locale.ROOT so the result does not depend on the device locale. For Arabic
     * it also applies NFKC, strips every code point in the listed mark ranges, and maps U+0671 to
     * U+0627.
     */
    private String fold(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        if (arabic) {
            lower = Normalizer.normalize(lower, Normalizer.Form.NFKC).replaceAll("[\\u064B-\\u065F\\u0670\\u06D6-\\u06ED]", "")
                    .replace('\u0671', '\u0627');
        }
        return lower;
    }

    /**
     * The matching ayas of a sura, each as a LabeledText with the sura number as label, the aya
     * number as text and the aya's words as code. Mode 0 wants every word of the query somewhere
     * in the aya, mode 1 the query as one phrase.
     */
    public ArrayList<LabeledText> search(String query, int sura, int mode) {
        ArrayList<LabeledText> found = new ArrayList<>();
        // The query is folded exactly as each aya is, so marks or case typed in the query cannot
        // stop a match.
        String wanted = fold(query.trim());
        String[] words = AppUtils.splitWords(wanted);
        // A blank or all-space query has no words, so the search returns an empty list without
        // reading any aya.
        if (words.length == 0) {
            return found;
        }
        int count = index.getSura(sura).ayaCount;
        for (int aya = 1; aya <= count; aya++) {
            String text = arabic ? index.getArabic(sura, aya) : index.getTranslation(sura, aya);
            String folded = fold(text);
            boolean match;
            // Mode 1 looks for the whole folded query, spaces included, as one substring. Every
            // other mode value behaves like mode 0.
            if (mode == 1) {
                match = folded.contains(wanted);
            } else {
                match = true;
                for (String word : words) {
                    match &= folded.contains(word);
                }
            }
            if (match) {
                // The unfolded text is stored, so the caller gets the aya with its marks intact.
                found.add(new LabeledText(String.valueOf(aya), String.valueOf(sura), text));
            }
        }
        return found;
    }
}
