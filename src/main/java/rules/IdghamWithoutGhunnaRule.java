/*
 * Finds IDGHAM_WITHOUT_GHUNNA spans where a tanween or nun sakin is followed by ra or lam, with no
 * stop in between and no exclusion. The span starts at the nun, or for tanween at the letter
 * carrying it, and ends after the following letter's marks. One adjustment may then apply. It
 * either shifts the start around a lam and alif before the span, or, when the next letter is lam
 * with an alif after the span, extends the end over that alif.
 */
package rules;

import arabic.TajweedCharInfo;
import arabic.TajweedUtils;
import zenbenex.ZenbenexDetector;
import zenbenex.ZenbenexMatch;
import zenbenex.ZenbenexRule;

import java.util.ArrayList;
import java.util.List;

public class IdghamWithoutGhunnaRule implements ZenbenexDetector {

    private static final Character RA = 'ر';

    private boolean isRaOrLamLetter(int letter) {
        return letter == RA || letter == TajweedUtils.LAM;
    }

    /**
     * Returns true on the first vowel mark, 0 slot or END_MARK from slot 1 on. A pause mark stops
     * the walk, and the result then depends only on nextLetterOffset being 0.
     */
    private boolean hasStopMark(int[] context) {
        for (int i = 1; i < context.length; ++i) {
            if (TajweedUtils.isVowelMark(context[i])) {
                return true;
            }
            if (context[i] == 0 || context[i] == TajweedUtils.END_MARK) {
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

        for (int i = 0; i < length; ++i) {
            int[] context = TajweedUtils.getContext(str, i);
            int[] previousContext = TajweedUtils.getPreviousContext(str, i);
            TajweedCharInfo prev = TajweedUtils.previousLetter(str, i);
            boolean tanween = TajweedUtils.isTanween(context[0]);
            boolean nunSakin = TajweedUtils.isNunSakin(context);
            if ((tanween || nunSakin) && this.isRaOrLamLetter(context[TajweedUtils.nextLetterOffset(context)]) && !this.hasStopMark(context) && !TajweedUtils.isExcluded(context)) {
                int start = nunSakin ? i : i - TajweedUtils.previousLetterOffset(previousContext);
                int letterIndex = i + TajweedUtils.nextLetterOffset(context);
                int end = letterIndex + TajweedUtils.letterLength(TajweedUtils.getContext(str, letterIndex));
                TajweedCharInfo beforePrevious = TajweedUtils.previousLetter(str, prev.position - 1);
                TajweedCharInfo startInfo = TajweedUtils.previousLetter(str, start);
                // afterEnd and afterNext are looked up from end and end + 1, and only the lam
                // extension below uses them.
                TajweedCharInfo afterEnd = TajweedUtils.nextLetter(str, end);
                TajweedCharInfo afterNext = TajweedUtils.nextLetter(str, end + 1);
                // The branches are exclusive. The end can be extended only when neither start
                // shift applied, that is, when the tanween and alif conditions fail.
                if (beforePrevious.letter == TajweedUtils.LAM && TajweedUtils.isAlif(prev.letter) && tanween) {
                    start += 1;
                } else if (startInfo.letter == TajweedUtils.LAM && TajweedUtils.isAlif(prev.letter) && tanween) {
                    start -= 1;
                } else if (context[TajweedUtils.nextLetterOffset(context)] == TajweedUtils.LAM && TajweedUtils.isAlif(afterEnd.letter)) {
                    if (TajweedUtils.isMaddSign(afterNext.letter)) {
                        // For example, end 10 becomes 12 when a madd sign is found from end + 1,
                        // and becomes 11 otherwise.
                        end += 2;
                    } else {
                        end += 1;
                    }
                }

                zenbenexMatchList.add(new ZenbenexMatch(ZenbenexRule.IDGHAM_WITHOUT_GHUNNA, start, end));
            }
        }

        return zenbenexMatchList;
    }
}
