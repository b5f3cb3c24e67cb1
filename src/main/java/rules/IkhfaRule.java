/*
 * Finds IKHFA spans where a tanween or nun sakin is followed by one of seventeen letters, with no
 * stop between them and no exclusion. A nun sakin span starts at the nun, and a tanween span
 * starts at the letter carrying it. Every span ends after the next letter's marks. At most one
 * adjustment follows: the start shifts by one around a lam and alif under tanween, or the end
 * grows by one after a kaf.
 */
package rules;

import arabic.TajweedCharInfo;
import arabic.TajweedUtils;
import zenbenex.ZenbenexDetector;
import zenbenex.ZenbenexMatch;
import zenbenex.ZenbenexRule;

import java.util.ArrayList;
import java.util.List;

public class IkhfaRule implements ZenbenexDetector {

    /**
     * The seventeen letters accepted as the next letter are assigned in the static initializer.
     * Some come from TajweedUtils, and others are literal characters, including two further kaf
     * forms beside TajweedUtils.KAF.
     */
    private static final Character TA;
    private static final Character THA;
    private static final Character JIM;
    private static final Character DAL;
    private static final Character DHAL;
    private static final Character ZAY;
    private static final Character SIN;
    private static final Character TAH;
    private static final Character SHIN;
    private static final Character SAD;
    private static final Character DAD;
    private static final Character ZA;
    private static final Character FA;
    private static final Character QAF;
    private static final Character ARABIC_KAF;
    private static final Character KAF;
    private static final Character KAF_ALT;
    /**
     * True exactly when letter equals one of the seventeen constants. Each Character is unboxed to
     * char and widened to int for the comparison.
     */
    private boolean isIkhfaLetter(int letter) {
        if (letter != TA && letter != THA && letter != JIM && letter != DAL && letter != DHAL && letter != ZAY && letter != SIN && letter != TAH && letter != SHIN && letter != SAD && letter != DAD && letter != ZA && letter != FA && letter != QAF && letter != ARABIC_KAF && letter != KAF && letter != KAF_ALT) {
            return false;
        }

        return true;
    }

    /**
     * Walks slots from 1 and returns true on a vowel mark, a 0 slot or END_MARK. A pause mark ends
     * the walk, after which only a nextLetterOffset of 0 yields true.
     */
    private boolean hasStopMark(int[] context) {
        for (int i = 1; i < context.length; ++i) {
            if (TajweedUtils.isVowelMark(context[i])) {
                return true;
            } else if (context[i] == 0 || context[i] == TajweedUtils.END_MARK) {
                return true;
            }

            if (TajweedUtils.isPauseMark(context[i])) {
                break;
            }
        }

        return TajweedUtils.nextLetterOffset(context) == 0;
    }

    @Override
    public List<ZenbenexMatch> findMatches(String str) {
        List<ZenbenexMatch> zenbenexMatchList = new ArrayList<>();
        int length = str.length();

        for (int index = 0; index < length; ++index) {
            int[] context = TajweedUtils.getContext(str, index);
            int[] previousContext = TajweedUtils.getPreviousContext(str, index);
            // prev, previousContext, beforePrevious, startInfo, afterEnd and afterNext feed only
            // the start and end adjustments, not the match test.
            TajweedCharInfo prev = TajweedUtils.previousLetter(str, index);
            boolean tanween = TajweedUtils.isTanween(context[0]);
            boolean nunSakin = TajweedUtils.isNunSakin(context);
            if ((tanween || nunSakin) && this.isIkhfaLetter(context[TajweedUtils.nextLetterOffset(context)]) && !this.hasStopMark(context) && !TajweedUtils.isExcluded(context)) {
                // For tanween the start steps back by previousLetterOffset. For example, at index
                // 20 with an offset of 2 the start becomes 18.
                int start = nunSakin ? index : index - TajweedUtils.previousLetterOffset(previousContext);
                int letterIndex = index + TajweedUtils.nextLetterOffset(context);
                int end = letterIndex + TajweedUtils.letterLength(TajweedUtils.getContext(str, letterIndex));
                // The search for beforePrevious begins one char before prev's position, so a prev
                // at position 0 makes this index -1.
                TajweedCharInfo beforePrevious = TajweedUtils.previousLetter(str, prev.position - 1);
                TajweedCharInfo startInfo = TajweedUtils.previousLetter(str, start);
                TajweedCharInfo afterEnd = TajweedUtils.nextLetter(str, end);
                TajweedCharInfo afterNext = TajweedUtils.nextLetter(str, end + 1);
                // A lam before prev moves the start one forward; otherwise a lam before the start
                // moves it one back. Both shifts need tanween and an alif as prev.
                if (beforePrevious.letter == TajweedUtils.LAM && TajweedUtils.isAlif(prev.letter) && tanween) {
                    start += 1;
                } else if (startInfo.letter == TajweedUtils.LAM && TajweedUtils.isAlif(prev.letter) && tanween) {
                    start -= 1;
                } else if (context[TajweedUtils.nextLetterOffset(context)] == ARABIC_KAF && TajweedUtils.isAlif(afterEnd.letter) && afterNext.letter != TajweedUtils.SUKUN && afterNext.letter != TajweedUtils.ROUND_SUKUN) {
                    end += 1;
                }

                zenbenexMatchList.add(new ZenbenexMatch(ZenbenexRule.IKHFA, start, end));
            }
        }

        return zenbenexMatchList;
    }
    static {
        TA = TajweedUtils.TA;
        THA = 'ث';
        JIM = TajweedUtils.JIM;
        DAL = TajweedUtils.DAL;
        DHAL = 'ذ';
        ZAY = 'ز';
        SIN = 'س';
        TAH = TajweedUtils.TAH;
        SHIN = 'ش';
        SAD = 'ص';
        DAD = 'ض';
        ZA = 'ظ';
        FA = 'ف';
        QAF = TajweedUtils.QAF;
        ARABIC_KAF = TajweedUtils.KAF;
        KAF = 'ک';
        KAF_ALT = 'ڪ';
    }
}
