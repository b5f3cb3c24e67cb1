/*
 * Holds a copy of a Spanned text's characters and spans, plus a reference to a StaticLayout set
 * afterwards.
 */
package textlayout;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;

/**
 * Spanned text laid out with an ellipsis; it keeps the layout that shortened it.
 */
public class EllipsisSpannedText extends SpannableString {

    private StaticLayout layout;

    public EllipsisSpannedText(Spanned text) {
        // The SpannableString constructor copies the spans, so later changes to the source do not
        // reach this copy.
        super(text);
    }

    public void setLayout(StaticLayout layout) {
        this.layout = layout;
    }
}
