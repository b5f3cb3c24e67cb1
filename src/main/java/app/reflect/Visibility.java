/*
 * Four visibility levels; any use of ordinal() sees them in this declaration order.
 */
package app.reflect;

public enum Visibility {
   PUBLIC,
   PROTECTED,
   INTERNAL,
   PRIVATE
}
