/*
 * Finds IDGHAM_WITH_GHUNNA spans at each index holding a tanween or a nun sakin whose next letter
 * is ya, nun, meem or waw. The match also needs no stop before that letter, no sukun right after
 * it, and no exclusion. A nun sakin span starts at the nun. A tanween span starts at the letter
 * carrying it, found through the previous context, and may then shift around a lam and alif. Every
 * span ends after the next letter's marks.
 */
package rules;

import arabic.TajweedCharInfo;
import arabic.TajweedUtils;
import zenbenex.ZenbenexDetector;
import zenbenex.ZenbenexMatch;
import zenbenex.ZenbenexRule;

import java.util.ArrayList;
import java.util.List;

public class IdghamWithGhunnaRule implements ZenbenexDetector {

    /**
     * These Character constants are unboxed and widened to int whenever they are compared with
     * context slots.
     */
    private static final Character YA = 'ي';
    private static final Character WAW = 'و';

    private boolean isIdghamLetter(int letter) {
        return letter == YA || letter == TajweedUtils.NUN || letter == TajweedUtils.MEEM || letter == WAW;
    }

    private boolean isSukun(int letter) {
        return letter == TajweedUtils.SUKUN;
    }

    /**
     * True for a nun sakin whose slot 1 is not a space and whose slot 2 holds ya or waw. Such
     * contexts are rejected by findMatches.
     */
    private boolean isYaWawAfterSpace(int[] context) {
        return TajweedUtils.isNunSakin(context) && context[1] != ' ' && (context[2] == YA || context[2] == WAW);
    }

    private boolean hasStopMark(int[] context) {
        for (int index = 1; index < context.length; ++index) {
            if (TajweedUtils.isVowelMark(context[index])) {
                return true;
            } else if (context[index] == 0 || context[index] == TajweedUtils.END_MARK) {
                return true;
            }

            if (TajweedUtils.isPauseMark(context[index])) {
                break;
            }
        }

        return TajweedUtils.nextLetterOffset(context) == 0;
    }

    @Override
    public List<ZenbenexMatch> findMatches(String str) {
        List<ZenbenexMatch> zenbenexMatchList = new ArrayList<>();
        int n = str.length();

        for (int itr = 0; itr < n; ++itr) {
            int[] context = TajweedUtils.getContext(str, itr);
            int[] prevContext = TajweedUtils.getPreviousContext(str, itr);
            TajweedCharInfo prev = TajweedUtils.previousLetter(str, itr);
            boolean tanween = TajweedUtils.isTanween(context[0]);
            boolean nunSakin = TajweedUtils.isNunSakin(context);
            // Slot nextLetterOffset + 1 is the first slot after the next letter, and a SUKUN there
            // rejects the match.
            if ((tanween || nunSakin) && this.isIdghamLetter(context[TajweedUtils.nextLetterOffset(context)]) && !this.hasStopMark(context) && !this.isYaWawAfterSpace(context) && !this.isSukun(context[TajweedUtils.nextLetterOffset(context) + 1]) && !TajweedUtils.isExcluded(context)) {
                // For tanween the start steps back by previousLetterOffset. For example, at index
                // 20 with an offset of 2 the start is 18.
                int start = nunSakin ? itr : itr - TajweedUtils.previousLetterOffset(prevContext);
                int letterIndex = itr + TajweedUtils.nextLetterOffset(context);
                int end = letterIndex + TajweedUtils.letterLength(TajweedUtils.getContext(str, letterIndex));
                // The search for beforePrevious begins one char before prev's position. If
                // prev.position is at or near 0, this index can reach -1 or below.
                TajweedCharInfo beforePrevious = TajweedUtils.previousLetter(str, prev.position - 1);
                TajweedCharInfo startInfo = TajweedUtils.previousLetter(str, start);
                // These shifts apply only under tanween with an alif as prev. A lam before prev
                // moves the start two forward; otherwise a lam before start moves it one back.
                if (beforePrevious.letter == TajweedUtils.LAM && TajweedUtils.isAlif(prev.letter) && tanween) {
                    start += 2;
                } else if (startInfo.letter == TajweedUtils.LAM && TajweedUtils.isAlif(prev.letter) && tanween) {
                    start -= 1;
                }

                zenbenexMatchList.add(new ZenbenexMatch(ZenbenexRule.IDGHAM_WITH_GHUNNA, start, end));
            }
        }

        return zenbenexMatchList;
    }
}
