/*
 * Finds IDGHAM_MIMI spans wherever TajweedUtils.isMeemSakin holds and the next letter is another
 * MEEM, with no stop between them and no exclusion. Each span starts at the first meem. It ends
 * after the second meem's marks, measured by reading a fresh context at that meem's index.
 */
package rules;

import arabic.TajweedUtils;
import zenbenex.ZenbenexDetector;
import zenbenex.ZenbenexMatch;
import zenbenex.ZenbenexRule;

import java.util.ArrayList;
import java.util.List;

public class IdghamMimiRule implements ZenbenexDetector {

    private boolean isMeemLetter(int letter) {
        return letter == TajweedUtils.MEEM;
    }

    /**
     * Walks the context from slot 1. A vowel mark, a 0 slot or END_MARK returns true at once. A
     * pause mark ends the walk early, but only after those checks fail for that slot. If the walk
     * decides nothing, the result is true only when nextLetterOffset is 0.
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
            if (TajweedUtils.isMeemSakin(context) && this.isMeemLetter(context[TajweedUtils.nextLetterOffset(context)]) && !this.hasStopMark(context) && !TajweedUtils.isExcluded(context)) {
                // The next letter's index is the offset added to the current index, for example 7
                // + 2 = 9.
                int example = TajweedUtils.nextLetterOffset(context) + index;
                int end = example + TajweedUtils.letterLength(TajweedUtils.getContext(str, example));
                zenbenexMatchList.add(new ZenbenexMatch(ZenbenexRule.IDGHAM_MIMI, index, end));
            }
        }

        return zenbenexMatchList;
    }
}
