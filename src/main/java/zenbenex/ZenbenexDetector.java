/*
 * A single-method interface, so a detector can also be given as a lambda or method reference.
 */
package zenbenex;

import java.util.List;

/**
 * One tajweed rule: the ZenbenexMatch spans of an aya's text where the rule applies.
 */
public interface ZenbenexDetector {
    List<ZenbenexMatch> findMatches(String str);
}
