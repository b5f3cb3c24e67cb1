/*
 * Scans a string one index at a time and reports a GHUNNA match for each NUN or MEEM whose SHADDA
 * sits in context slot 1 or slot 2. A match is added only when previousLetter for that index
 * reports a position other than -1. Each match runs from the letter's index to index plus
 * TajweedUtils.letterLength of its context.
 */
package rules;

import arabic.TajweedCharInfo;
import arabic.TajweedUtils;
import zenbenex.ZenbenexDetector;
import zenbenex.ZenbenexMatch;
import zenbenex.ZenbenexRule;

import java.util.ArrayList;
import java.util.List;

public class GhunnaRule implements ZenbenexDetector {

    @Override
    public List<ZenbenexMatch> findMatches(String str) {
        List<ZenbenexMatch> zenbenexMatchList = new ArrayList<>();
        int length = str.length();

        for (int index = 0; index < length; ++index) {
            int[] context = TajweedUtils.getContext(str, index);
            if (context[0] == TajweedUtils.NUN || context[0] == TajweedUtils.MEEM) {
                if (context[1] == TajweedUtils.SHADDA || context[2] == TajweedUtils.SHADDA) {
                    int end = index + TajweedUtils.letterLength(context);
                    TajweedCharInfo prev = TajweedUtils.previousLetter(str, index);
                    if (prev.position != -1) {
                        zenbenexMatchList.add(new ZenbenexMatch(ZenbenexRule.GHUNNA, index, end));
                    }
                }
            }
        }

        return zenbenexMatchList;
    }
}
