/*
 * Process-wide layout store, indexed by text.
 */
package textlayout;

import android.text.StaticLayout;
import android.util.LruCache;

/**
 * Layouts built for texts, shared between views that show the same text.
 */
public final class TextLayoutCache {
    /**
     * LruCache counts entries by default, so at most 200 layouts stay; keys compare by the
     * CharSequence's equals and hashCode.
     */
    public static final LruCache<CharSequence, StaticLayout> LAYOUT_CACHE = new LruCache<>(200);
}
