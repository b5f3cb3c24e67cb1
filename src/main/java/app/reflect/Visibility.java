package app.reflect;

import app.enums.EnumEntries;
import app.enums.EnumEntriesSupport;

/**
 * Declaration order sets the ordinals, so reordering changes ordinal values.
 */
public enum Visibility {
   PUBLIC,
   PROTECTED,
   INTERNAL,
   PRIVATE;

   /**
    * Built once from values(), so it follows the declaration order.
    */
   private static final EnumEntries ENTRIES = EnumEntriesSupport.create(values());
}
