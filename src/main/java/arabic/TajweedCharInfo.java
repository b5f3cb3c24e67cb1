/*
 * Pairs a position in the text with the character code found there, as returned by the letter
 * lookups in TajweedUtils.
 */
package arabic;

/**
 * A character of an aya and where it stands; position -1 means there is none.
 */
public class TajweedCharInfo {
    public final int position;
    public final int letter;

    public TajweedCharInfo(int position, int letter) {
        this.position = position;
        this.letter = letter;
    }
}
