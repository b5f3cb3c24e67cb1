/*
 * Plain JUnit tests, with no Robolectric, that run each tajweed rule on the Arabic text shipped
 * with the app. The text is unpacked once into a static QuranIndex before any test runs. spans
 * gives the matched substrings, and check asserts the first of them and that aya 1:1 has none. The
 * last test sweeps every aya of all 114 suras for bad or repeated ranges.
 */
package com.prirovio.alquran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import quran.QuranIndex;
import rules.GhunnaRule;
import rules.IdghamMimiRule;
import rules.IdghamWithGhunnaRule;
import rules.IdghamWithoutGhunnaRule;
import rules.IkhfaRule;
import rules.IkhfaSyafawiRule;
import rules.IqlabRule;
import rules.QalqalahRule;
import zenbenex.ZenbenexDetector;
import zenbenex.ZenbenexMatch;

/** Each tajweed rule on ayas of the shipped Uthmani text. */
public class TajweedRulesTest {

    private static QuranIndex quran;

    @BeforeClass
    public static void unpackTheShippedText() throws Exception {
        // The assets are gzip streams stored under a .jpg name. They are inflated into a fresh
        // temporary directory under their bare names, which QuranIndex.load reads. Files.copy
        // would throw if a target already existed, and the new directory rules that out.
        File dir = Files.createTempDirectory("quran").toFile();
        for (String name : new String[]{"quran_id", "quran_transliteration"}) {
            try (InputStream in = new GZIPInputStream(new FileInputStream("src/main/assets/" + name + ".jpg"))) {
                Files.copy(in, new File(dir, name).toPath());
            }
        }
        quran = QuranIndex.load(dir);
        // A failure in this BeforeClass method fails every test in the class before any rule runs.
        assertNotNull(quran);
    }

    /**
     * The end is clamped to the text length, so a match that runs past the aya still yields its
     * text here. The sweep test reports such matches on its own.
     */
    private static List<String> spans(ZenbenexDetector rule, int sura, int aya) {
        String text = quran.getArabic(sura, aya);
        List<String> found = new ArrayList<>();
        for (ZenbenexMatch m : rule.findMatches(text)) {
            found.add(text.substring(m.start, Math.min(m.end, text.length())));
        }
        return found;
    }

    /**
     * Requires at least one match and compares only the first one in the order findMatches
     * returns. The rule is then also run on 1:1, so every rule checked here must find nothing in
     * the Bismillah.
     */
    private static void check(ZenbenexDetector rule, int sura, int aya, String expectedFirst) {
        List<String> found = spans(rule, sura, aya);
        assertFalse(rule.getClass().getSimpleName() + " on " + sura + ":" + aya, found.isEmpty());
        assertEquals(expectedFirst, found.get(0));
        // Bismillah holds none of these rules
        assertTrue(rule.getClass().getSimpleName(), spans(rule, 1, 1).isEmpty());
    }

    @Test
    public void nunAndMeemRulesFindTheirLetters() {
        check(new GhunnaRule(), 2, 3, "\u0645\u0651\u064e");
        check(new IdghamWithGhunnaRule(), 2, 8, "ن يَ");
        check(new IdghamWithoutGhunnaRule(), 2, 5, "\u0646 \u0631\u0651\u064e");
        check(new IkhfaRule(), 2, 3, "نفِ");
        check(new IqlabRule(), 2, 10, "مُۢ بِ");
    }

    @Test
    public void meemSakinRulesFindTheirLetters() {
        check(new IdghamMimiRule(), 2, 10, "\u0645 \u0645\u0651\u064e");
        check(new IkhfaSyafawiRule(), 2, 8, "م بِ");
    }

    @Test
    public void qalqalahFallsOnTheLetterWhereTheAyaStops() {
        check(new QalqalahRule(), 112, 1, "دٌ");
        // Equality with a one-item list means 113:1 must produce exactly this single match; any
        // further qalqalah letter found there fails the test.
        assertEquals(List.of("قِ"), spans(new QalqalahRule(), 113, 1));
        // the qaf that opens the aya has nothing before it
        assertFalse(spans(new QalqalahRule(), 113, 1).contains("قُ"));
    }

    @Test
    public void everyMatchLiesInsideItsAyaAndComesOnce() {
        ZenbenexDetector[] rules = {new GhunnaRule(), new IdghamWithGhunnaRule(), new IdghamWithoutGhunnaRule(), new IkhfaRule(),
                new IqlabRule(), new IdghamMimiRule(), new IkhfaSyafawiRule(), new QalqalahRule()};
        List<String> outside = new ArrayList<>();
        for (int sura = 1; sura <= 114; sura++) {
            for (int aya = 1; aya <= quran.getSura(sura).ayaCount; aya++) {
                String text = quran.getArabic(sura, aya);
                for (ZenbenexDetector rule : rules) {
                    java.util.Set<String> seen = new java.util.HashSet<>();
                    for (ZenbenexMatch m : rule.findMatches(text)) {
                        if (m.start < 0 || m.end > text.length() || m.start >= m.end || !seen.add(m.start + "-" + m.end)) {
                            outside.add(rule.getClass().getSimpleName() + " " + sura + ":" + aya);
                        }
                    }
                }
            }
        }
        assertEquals(List.of(), outside);
    }
}
