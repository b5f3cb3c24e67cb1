/*
 * Finds IKHFA_SYAFAWI spans where a meem sakin is followed by BA, with no stop between them and no
 * exclusion. Each span runs from the meem to the end of the ba's marks, measured from a fresh
 * context at the ba's index. The start is never adjusted.
 */
package rules;

import arabic.TajweedUtils;
import zenbenex.ZenbenexDetector;
import zenbenex.ZenbenexMatch;
import zenbenex.ZenbenexRule;

import java.util.ArrayList;
import java.util.List;

public class IkhfaSyafawiRule implements ZenbenexDetector {
    private boolean isBaLetter(int letter) {
        return letter == TajweedUtils.BA;
    }
    /**
     * Returns true on the first vowel mark, 0 slot or END_MARK after slot 0. A pause mark stops
     * the walk, and the result then rests only on nextLetterOffset being 0.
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
            int[] chars = TajweedUtils.getContext(str, index);
            if (TajweedUtils.isMeemSakin(chars)) {
                if (this.isBaLetter(chars[TajweedUtils.nextLetterOffset(chars)])) {
                    if (!this.hasStopMark(chars)) {
                        if (!TajweedUtils.isExcluded(chars)) {
                            // For example, a meem at index 4 with nextLetterOffset 2 puts the ba
                            // at 6, and the span ends at 6 plus that letter's length.
                            int letterIndex = index + TajweedUtils.nextLetterOffset(chars);
                            int end = letterIndex + TajweedUtils.letterLength(TajweedUtils.getContext(str, letterIndex));
                            zenbenexMatchList.add(new ZenbenexMatch(ZenbenexRule.IKHFA_SYAFAWI, index, end));
                        }
                    }
                }
            }
        }

        return zenbenexMatchList;
    }

}
