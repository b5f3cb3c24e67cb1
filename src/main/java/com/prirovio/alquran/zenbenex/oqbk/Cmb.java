package com.prirovio.alquran.zenbenex.oqbk;

import java.util.List;

/**
 * One tajweed rule: the ZenbenexMatch spans of an aya's text where the rule applies.
 */
public interface Cmb {
    List tjR(String str);
}
