/*
 * Finds IQLAB spans at a tanween, including EXTRA_TANWEEN, at a nun sakin, or at a char equal to
 * 1614, 1615 or 1616. The context must hold both IQLAB_MARK and BA and must not be excluded. The
 * start is computed as in the nun and tanween rules, with a lam and alif shift for tanween, and
 * the end follows the next letter's marks.
 */
package rules;

import arabic.TajweedCharInfo;
import arabic.TajweedUtils;
import zenbenex.ZenbenexDetector;
import zenbenex.ZenbenexMatch;
import zenbenex.ZenbenexRule;

import java.util.ArrayList;
import java.util.List;

public class IqlabRule implements ZenbenexDetector {

    /**
     * Reads slots 1 to 5, so the context needs at least six slots. When slot 0 is 1614, 1615 or
     * 1616, IQLAB_MARK must be in slot 1, or in slot 2 after a space in slot 1. For any other slot
     * 0 it may be anywhere in slots 1 to 5. BA must also appear somewhere in slots 1 to 5. For
     * example, the context {1614, ' ', IQLAB_MARK, BA, ...} passes both checks.
     */
    private boolean isIqlabContext(int[] context) {
        boolean hasIqlabMark = false;
        if (context[0] == 1615 || context[0] == 1614 || context[0] == 1616) {
            if (context[1] == TajweedUtils.IQLAB_MARK || context[1] == ' ' && context[2] == TajweedUtils.IQLAB_MARK) {
                hasIqlabMark = true;
            }
        } else {
            for (int i = 1; i < 6; ++i) {
                if (context[i] == TajweedUtils.IQLAB_MARK) {
                    hasIqlabMark = true;
                    break;
                }
            }
        }

        boolean hasBa = false;

        for (int index = 1; index < 6; ++index) {
            if (context[index] == TajweedUtils.BA) {
                hasBa = true;
                break;
            }
        }

        return hasIqlabMark && hasBa;
    }


    @Override
    public List<ZenbenexMatch> findMatches(String str) {
        List<ZenbenexMatch> zenbenexMatchList = new ArrayList<>();
        int length = str.length();

        for (int index = 0; index < length; ++index) {
            int[] context = TajweedUtils.getContext(str, index);
            int[] previousContext = TajweedUtils.getPreviousContext(str, index);
            TajweedCharInfo prev = TajweedUtils.previousLetter(str, index);
            // EXTRA_TANWEEN counts as tanween here, so it also enables the start shifts below.
            boolean tanween = TajweedUtils.isTanween(context[0]) || context[0] == TajweedUtils.EXTRA_TANWEEN;
            boolean nunSakin = TajweedUtils.isNunSakin(context);
            if ((tanween || nunSakin || context[0] == 1615 || context[0] == 1614
                    || context[0] == 1616) && this.isIqlabContext(context)
                    && !TajweedUtils.isExcluded(context)) {
                // When slot 0 is one of the three numbers, nunSakin is false. The start then steps
                // back by previousLetterOffset, just as it does for tanween.
                int start = nunSakin ? index : index - TajweedUtils.previousLetterOffset(previousContext);
                int letterIndex = index + TajweedUtils.nextLetterOffset(context);
                int end = letterIndex + TajweedUtils.letterLength(TajweedUtils.getContext(str, letterIndex));
                TajweedCharInfo beforePrevious = TajweedUtils.previousLetter(str, prev.position - 1);
                TajweedCharInfo startInfo = TajweedUtils.previousLetter(str, start);
                // A lam before prev moves the start one forward; otherwise a lam before the start
                // moves it one back. Both need tanween and an alif as prev.
                if (beforePrevious.letter == TajweedUtils.LAM && TajweedUtils.isAlif(prev.letter)
                        && tanween) {
                    start += 1;
                } else if (startInfo.letter == TajweedUtils.LAM
                        && TajweedUtils.isAlif(prev.letter) && tanween) {
                    start -= 1;
                }

                zenbenexMatchList.add(new ZenbenexMatch(ZenbenexRule.IQLAB, start, end));
            }
        }

        return zenbenexMatchList;
    }
}
