package quran;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * The Quran's suras, ayas and their texts, read from the data unpacked on first run, with the page
 * layouts the reader pages by: PAGING 1 is a page per sura (114), PAGING 2 a page per juz (30).
 */
public class QuranIndex {

    /** Where each juz starts: sura and aya. */
    private static final int[][] JUZ_START = {
            {1, 1}, {2, 142}, {2, 253}, {3, 93}, {4, 24}, {4, 148}, {5, 82}, {6, 111}, {7, 88}, {8, 41},
            {9, 93}, {11, 6}, {12, 53}, {15, 1}, {17, 1}, {18, 75}, {21, 1}, {23, 1}, {25, 21}, {27, 56},
            {29, 46}, {33, 31}, {36, 28}, {39, 32}, {41, 47}, {46, 1}, {51, 31}, {58, 1}, {67, 1}, {78, 1}};

    public static class SuraInfo {
        public int number;
        public int ayaCount;
        /** The sura's name in Latin letters, e.g. "Al-Fatihah". */
        public String name;
    }

    public static class AyaPosition {
        public int sura;
        public int aya;

        public AyaPosition() {
        }

        public AyaPosition(int sura, int aya) {
            this.sura = sura;
            this.aya = aya;
        }
    }

    /** The form of the unpacked data: one entry a sura. */
    private static class SuraData {
        int id;
        String transliteration;
        VerseData[] verses;
    }

    private static class VerseData {
        String text;
        String translation;
        String transliteration;
    }

    private final SuraInfo[] suras = new SuraInfo[114];
    private final String[][] arabic = new String[114][];
    private final String[][] translation = new String[114][];
    private final String[][] latin = new String[114][];

    /** Reads the unpacked files "quran_id" (Arabic text and translation) and "quran_transliteration"; null when they are missing or broken. */
    public static QuranIndex load(File dir) {
        try {
            SuraData[] main = read(new File(dir, "quran_id"));
            SuraData[] transliterated = read(new File(dir, "quran_transliteration"));
            if (main == null || transliterated == null || main.length != 114 || transliterated.length != 114) {
                return null;
            }
            QuranIndex index = new QuranIndex();
            for (int i = 0; i < 114; i++) {
                SuraInfo info = new SuraInfo();
                info.number = main[i].id;
                info.ayaCount = main[i].verses.length;
                info.name = main[i].transliteration;
                index.suras[i] = info;
                index.arabic[i] = new String[info.ayaCount];
                index.translation[i] = new String[info.ayaCount];
                index.latin[i] = new String[info.ayaCount];
                for (int a = 0; a < info.ayaCount; a++) {
                    index.arabic[i][a] = main[i].verses[a].text;
                    index.translation[i][a] = main[i].verses[a].translation;
                    index.latin[i][a] = transliterated[i].verses[a].transliteration;
                }
            }
            return index;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static SuraData[] read(File file) throws IOException {
        if (!file.canRead()) {
            return null;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, SuraData[].class);
        }
    }

    public SuraInfo getSura(int sura) {
        return suras[sura - 1];
    }

    public String getArabic(int sura, int aya) {
        return arabic[sura - 1][aya - 1];
    }

    public String getTranslation(int sura, int aya) {
        return translation[sura - 1][aya - 1];
    }

    public String getLatin(int sura, int aya) {
        return latin[sura - 1][aya - 1];
    }

    /** The number of pages in a paging: 114 suras, or 30 juz. */
    public int getCount(int paging) {
        return paging == 2 ? JUZ_START.length : suras.length;
    }

    /** Where a page starts (pages count from 1). A new object each call. */
    public AyaPosition getPageStart(int paging, int page) {
        if (paging == 2) {
            return new AyaPosition(JUZ_START[page - 1][0], JUZ_START[page - 1][1]);
        }
        return new AyaPosition(page, 1);
    }

    /** The page (from 1) that holds an aya. */
    public int findPage(int paging, int sura, int aya) {
        if (paging != 2) {
            return sura;
        }
        int page = 1;
        for (int i = 0; i < JUZ_START.length; i++) {
            if (JUZ_START[i][0] < sura || (JUZ_START[i][0] == sura && JUZ_START[i][1] <= aya)) {
                page = i + 1;
            }
        }
        return page;
    }

    /** Where a page ends: the aya before the next page's start, or the last aya of the Quran. */
    public AyaPosition getPageEnd(int paging, int page) {
        if (page >= getCount(paging)) {
            return new AyaPosition(114, getSura(114).ayaCount);
        }
        AyaPosition next = getPageStart(paging, page + 1);
        return next.aya > 1 ? new AyaPosition(next.sura, next.aya - 1)
                : new AyaPosition(next.sura - 1, getSura(next.sura - 1).ayaCount);
    }
}
