/*
 * Reports QALQALAH spans at dal, ba, jim, qaf or tah. The letter must have a SUKUN, HIGH_SUKUN,
 * space or pause mark in slot 1, or isSukunStop must judge it stopped, and input of 14 chars or
 * fewer is never scanned. A letter with one of those explicit signs is matched unless it starts a
 * listed letter pair, has IQLAB_MARK in slot 1, or has a pause mark with a SHADDA close behind. A
 * letter that qualifies only through isSukunStop is matched, and its span widens when slot 2 holds
 * IQLAB_MARK. Both cases need beforePrevious to have a position other than -2.
 */
package rules;

import arabic.TajweedCharInfo;
import arabic.TajweedUtils;
import zenbenex.ZenbenexDetector;
import zenbenex.ZenbenexMatch;
import zenbenex.ZenbenexRule;

import java.util.ArrayList;
import java.util.List;

public class QalqalahRule implements ZenbenexDetector {

    /**
     * True when slot 0 and the next letter form one of five pairs: dal with ta, tah with ta, ba
     * with ba, ba with meem, or qaf with kaf.
     */
    private static boolean isQalqalahPair(int[] chars) {
        if (chars[0] == TajweedUtils.DAL && chars[TajweedUtils.nextLetterOffset(chars)] == TajweedUtils.TA) {
            return true;
        } else if (chars[0] == TajweedUtils.TAH && chars[TajweedUtils.nextLetterOffset(chars)] == TajweedUtils.TA) {
            return true;
        } else if (chars[0] == TajweedUtils.BA && chars[TajweedUtils.nextLetterOffset(chars)] == TajweedUtils.BA) {
            return true;
        } else if (chars[0] == TajweedUtils.BA && chars[TajweedUtils.nextLetterOffset(chars)] == TajweedUtils.MEEM) {
            return true;
        } else {
            return chars[0] == TajweedUtils.QAF && chars[TajweedUtils.nextLetterOffset(chars)] == TajweedUtils.KAF;
        }
    }

    private static boolean isIqlabMarkAfter(int[] chars) {
        return chars[1] == TajweedUtils.IQLAB_MARK;
    }


    /**
     * Starts with the same stop walk as the other rules. If that walk is undecided and
     * nextLetterOffset is 0, slots 1 to 4 are checked: an alif or any of 1610, 1609, 1648 or 1619
     * there returns false, and otherwise the result is true. A nonzero nextLetterOffset returns
     * false.
     */
    private boolean isSukunStop(int[] chars) {
        for (int i = 1; i < chars.length; ++i) {
            if (TajweedUtils.isVowelMark(chars[i])) {
                return true;
            }
            if (chars[i] == 0 || chars[i] == TajweedUtils.END_MARK) {
                return true;
            }

            if (TajweedUtils.isPauseMark(chars[i])) {
                break;
            }
        }

        if (TajweedUtils.nextLetterOffset(chars) == 0) {
            for (int index = 1; index < 5; ++index) {
                if (TajweedUtils.isAlif(chars[index])) {
                    return false;
                }
                if (chars[index] == 1610 || chars[index] == 1609 || chars[index] == 1648 ||
                        chars[index] == 1619) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public List<ZenbenexMatch> findMatches(String str) {
        List<ZenbenexMatch> zenbenexMatchList = new ArrayList<>();
        int length = str.length();
        // Input of 14 chars or fewer returns the empty list.
        if (length > 14) {
            for (int index = 0; index < length; ++index) {
                int[] context = TajweedUtils.getContext(str, index);
                if (context[0] == TajweedUtils.DAL || context[0] == TajweedUtils.BA || context[0] == TajweedUtils.JIM || context[0] == TajweedUtils.QAF || context[0] == TajweedUtils.TAH) {
                    if (context[1] == TajweedUtils.SUKUN || context[1] == TajweedUtils.HIGH_SUKUN || context[1] == ' ' || TajweedUtils.isPauseMark(context[1])
                            || this.isSukunStop(context)) {
                        int end = index + TajweedUtils.letterLength(context);
                        TajweedCharInfo prev = TajweedUtils.previousLetter(str, index);
                        // Unlike the other rules, the search for beforePrevious starts at
                        // prev.position itself rather than one char before it.
                        TajweedCharInfo beforePrevious = TajweedUtils.previousLetter(str, prev.position);
                        if (beforePrevious.position != -2) {
                            // This branch is reached only when none of the explicit signs is in
                            // slot 1, so isSukunStop alone admitted the letter.
                            if (!(context[1] == TajweedUtils.SUKUN || context[1] == TajweedUtils.HIGH_SUKUN
                                    || context[1] == ' ' || TajweedUtils.isPauseMark(context[1]))) {
                                if (context[2] == TajweedUtils.IQLAB_MARK) {
                                    // For example, index 9 with letterLength 2 gives an end of 11,
                                    // which becomes 12 when slot 2 is IQLAB_MARK.
                                    end += 1;
                                }

                                zenbenexMatchList.add(new ZenbenexMatch(ZenbenexRule.QALQALAH, index, end));
                            } else {
                                // Explicit-stop branch. The loop ends at a 0 slot, a listed pair,
                                // IQLAB_MARK in slot 1, or a pause mark with SHADDA one or two
                                // slots later, and otherwise after adding the one match. i stays
                                // below length - 2, so i + 2 is always in range.
                                for (int i = 1; i < context.length - 2; ++i) {
                                    if (context[i] == 0) {
                                        break;
                                    }
                                    if (isQalqalahPair(context)) {
                                        break;
                                    }
                                    if (isIqlabMarkAfter(context)) {
                                        break;
                                    }

                                    if (TajweedUtils.isPauseMark(context[i]) &&
                                            (context[i + 1] == TajweedUtils.SHADDA
                                                    || context[i + 2] == TajweedUtils.SHADDA)) {
                                        break;
                                    }
                                    zenbenexMatchList.add(new ZenbenexMatch(ZenbenexRule.QALQALAH, index, end));
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        return zenbenexMatchList;
    }

}
