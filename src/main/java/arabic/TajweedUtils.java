/*
 * Supplies the code-point tests and the small look-around windows that the tajweed rules work on.
 * Callers take a six-character context at an index with getContext or getPreviousContext and test
 * it with the predicates here. The offset helpers then find the next or previous letter inside
 * that window. Contexts are int arrays padded with 0, so a 0 always means the text ended or
 * started there.
 */
package arabic;

/**
 * Character helpers for the tajweed rules, over the Uthmani text the app ships: letters, their
 * marks (harakat, sukun, shadda, tanween and the small Quranic signs) and the waqf signs.
 */
public final class TajweedUtils {

    public static final char NUN = '\u0646';
    public static final char MEEM = '\u0645';
    public static final char BA = '\u0628';
    public static final char LAM = '\u0644';
    public static final char TA = '\u062A';
    public static final char JIM = '\u062C';
    public static final char DAL = '\u062F';
    public static final char TAH = '\u0637';
    public static final char QAF = '\u0642';
    public static final char KAF = '\u0643';
    public static final char SHADDA = '\u0651';
    public static final char SUKUN = '\u0652';
    /** The Uthmani sukun, a small dotless head of khah. */
    public static final char HIGH_SUKUN = '\u06E1';
    public static final char ROUND_SUKUN = '\u06DF';
    /** The small high meem written over a nun or tanween that turns into a meem before ba. */
    public static final char IQLAB_MARK = '\u06E2';
    public static final char END_MARK = '\u06DD';
    /** The open fathatan some Uthmani texts write for a tanween before idgham or ikhfa. */
    public static final char EXTRA_TANWEEN = '\u08F0';

    /** How many characters a context holds. */
    private static final int CONTEXT = 6;

    /** The character at index and the five after it; 0 past the end. */
    public static int[] getContext(String text, int index) {
        // Example: for the text nun, sukun, space, ba at index 0, the context is {0x0646, 0x0652,
        // ' ', 0x0628, 0, 0}.
        int[] context = new int[CONTEXT];
        for (int i = 0; i < CONTEXT; i++) {
            int at = index + i;
            context[i] = at >= 0 && at < text.length() ? text.charAt(at) : 0;
        }
        return context;
    }

    /** The character at index and the five before it, nearest first; 0 before the start. */
    public static int[] getPreviousContext(String text, int index) {
        int[] context = new int[CONTEXT];
        for (int i = 0; i < CONTEXT; i++) {
            int at = index - i;
            context[i] = at >= 0 && at < text.length() ? text.charAt(at) : 0;
        }
        return context;
    }

    public static boolean isLetter(int c) {
        // Covers hamza through ghain, fa through ya, and alif wasla (0x0671). The tatweel 0x0640
        // and all marks fall outside these ranges.
        return (c >= 0x0621 && c <= 0x063A) || (c >= 0x0641 && c <= 0x064A) || c == 0x0671;
    }

    /** A mark written on a letter: harakat, tanween, shadda, sukun and the small Quranic signs. */
    public static boolean isMark(int c) {
        return (c >= 0x064B && c <= 0x065F) || c == 0x0670 || (c >= 0x06D6 && c <= 0x06DC)
                || (c >= 0x06DF && c <= 0x06E8) || (c >= 0x06EA && c <= 0x06ED) || (c >= 0x08F0 && c <= 0x08F2);
    }

    /** A vowel on a letter: fatha, damma, kasra, tanween, shadda or a small alif, waw or ya. */
    private static boolean isVowel(int c) {
        // Sukun (0x0652) is not a vowel here, while shadda (0x0651) is, so a doubled nun never
        // counts as sakin.
        return (c >= 0x064B && c <= 0x0651) || c == 0x0656 || c == 0x0657 || c == 0x065E || c == 0x0670
                || c == 0x06E5 || c == 0x06E6 || isTanween(c);
    }

    public static boolean isTanween(int c) {
        // Only fathatan, dammatan and kasratan count; EXTRA_TANWEEN (0x08F0) is not included.
        return c >= 0x064B && c <= 0x064D;
    }

    public static boolean isAlif(int c) {
        return c == 0x0627 || c == 0x0622 || c == 0x0623 || c == 0x0625 || c == 0x0671;
    }

    public static boolean isMaddSign(int c) {
        return c == 0x0653 || c == 0x06E4;
    }

    /** The obligatory stop (the small high meem of waqf lazim): no rule joins across it. */
    public static boolean isVowelMark(int c) {
        return c == 0x06D8;
    }

    /** The optional waqf signs, where the reading may go on. */
    public static boolean isPauseMark(int c) {
        return (c >= 0x06D6 && c <= 0x06DB && c != 0x06D8) || c == 0x06DC;
    }

    /** Nothing in the shipped text is kept out of the rules. */
    public static boolean isExcluded(int[] context) {
        return false;
    }

    private static boolean isSakin(int[] context, char letter) {
        // Only the character right after the letter is checked. A nun followed by a sukun, a space
        // or a non-vowel mark counts as sakin; a nun followed by a fatha does not.
        return context[0] == letter && !isVowel(context[1]);
    }

    /** A nun with no vowel on it: a sukun, or bare as the Uthmani text writes it before ikhfa and idgham. */
    public static boolean isNunSakin(int[] context) {
        return isSakin(context, NUN);
    }

    public static boolean isMeemSakin(int[] context) {
        return isSakin(context, MEEM);
    }

    /**
     * How far ahead the next pronounced letter is, skipping marks, spaces and the silent alif
     * after a tanween; 0 when there is none in the context.
     */
    public static int nextLetterOffset(int[] context) {
        // A tanween on the starting letter already counts, so the silent alif after it is skipped
        // too.
        boolean afterTanween = isTanween(context[0]);
        // Only offsets 1 to 4 are examined, so the sixth character is never returned. Example {ba,
        // fathatan, alif, space, meem, …}: the fathatan sets the flag, the alif is skipped, the
        // space clears the flag, and meem gives 4.
        for (int i = 1; i < CONTEXT - 1; i++) {
            int c = context[i];
            if (c == 0) {
                return 0;
            }
            if (isTanween(c)) {
                afterTanween = true;
            } else if (isLetter(c) && !(afterTanween && (c == 0x0627 || c == 0x0649))) {
                return i;
            } else if (c == ' ' && afterTanween) {
                afterTanween = false;
            }
        }
        return 0;
    }

    /** How far back, in a previous context, the letter that carries the marks is. */
    public static int previousLetterOffset(int[] previousContext) {
        // The search starts at 1, so the character at the context's own index is never the answer.
        // A result of 0 means there is no letter among the five characters before it.
        for (int i = 1; i < CONTEXT; i++) {
            if (isLetter(previousContext[i])) {
                return i;
            }
        }
        return 0;
    }

    /** The letter at the context's start and the marks on it, up to a small high meem (IQLAB_MARK). */
    public static int letterLength(int[] context) {
        int length = 1;
        // The loop stops at the sixth character at most, so the result is 1 to 6. For {nun, sukun,
        // space, …} the result is 2.
        while (length < CONTEXT && isMark(context[length]) && context[length] != IQLAB_MARK) {
            length++;
        }
        return length;
    }

    /**
     * The nearest letter before index, with its position; position -1 when there is none, -2 when
     * index itself lies before the text.
     */
    public static TajweedCharInfo previousLetter(String text, int index) {
        if (index < 0) {
            return new TajweedCharInfo(-2, 0);
        }
        // An index past the end is clamped to the text length. The search starts just before
        // index, so the character at index itself is not considered.
        for (int i = Math.min(index, text.length()) - 1; i >= 0; i--) {
            if (isLetter(text.charAt(i))) {
                return new TajweedCharInfo(i, text.charAt(i));
            }
        }
        return new TajweedCharInfo(-1, 0);
    }

    /** The character at index; position -1 and no character outside the text. */
    public static TajweedCharInfo nextLetter(String text, int index) {
        if (index < 0 || index >= text.length()) {
            return new TajweedCharInfo(-1, 0);
        }
        // Returns whatever character is there, whether or not it is a letter.
        return new TajweedCharInfo(index, text.charAt(index));
    }
}
