package quran;

import java.util.Locale;

/**
 * Finds a sura by its name in Latin letters, ignoring case, the article ("Al-", "An-", "Ash-", ...)
 * and punctuation: "baqarah", "Al Baqarah" and "al-baqarah" all find sura 2.
 */
public class SuraNameFinder {

    private final String[] keys = new String[114];

    public SuraNameFinder(QuranIndex index) {
        for (int i = 0; i < keys.length; i++) {
            keys[i] = key(index.getSura(i + 1).name);
        }
    }

    private static String key(String name) {
        String lower = name.toLowerCase(Locale.ROOT).trim().replaceFirst("^a[lnrsdtzh]{1,2}[-\\s]+", "");
        return lower.replaceAll("[^a-z]", "");
    }

    /** The sura's number, 1 to 114, or 0 when no name matches. */
    public int findSura(String query) {
        String wanted = key(query);
        if (wanted.isEmpty()) {
            return 0;
        }
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equals(wanted)) {
                return i + 1;
            }
        }
        return 0;
    }
}
