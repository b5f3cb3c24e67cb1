/*
 * Loads a named font through TypefaceCache and sets it on a text view. The three overloads run the
 * same steps for plain, AppCompat and TextViewArabic targets.
 */
package app.helpers;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.prirovio.alquran.arabic.TextViewArabic;

import app.util.TypefaceCache;

public abstract class TypefaceApplier {

    public static void applyTypeface(
            TextView target,
            String fontName,
            Context context
    ) {

        // A null or empty name returns early, leaving the view's current typeface unchanged.
        if (fontName == null ||
                fontName.length() == 0) {

            return;
        }

        Typeface face = TypefaceCache.loadTypeface(
                fontName,
                context
        );

        // If the cache returns null, the view keeps its existing typeface rather than being reset.
        if (face != null) {

            target.setTypeface(face);

        }
    }

    public static void applyAppCompatTypeface(
            AppCompatTextView target,
            String fontName,
            Context context
    ) {

        // Same guard as for plain TextView targets.
        if (fontName == null ||
                fontName.length() == 0) {

            return;
        }

        Typeface face = TypefaceCache.loadTypeface(
                fontName,
                context
        );

        if (face != null) {

            target.setTypeface(face);

        }
    }

    public static void applyArabicTypeface(
            TextViewArabic target,
            String fontName,
            Context context
    ) {

        // Same guard as the other overloads: with no name, nothing is loaded.
        if (fontName == null ||
            fontName.length() == 0) {

            return;
        }

        Typeface face = TypefaceCache.loadTypeface(
                fontName,
                context
        );

        if (face != null) {

            target.setTypeface(face);

        }
    }
}
