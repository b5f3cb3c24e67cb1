/*
 * A compat text view whose typeface can be switched by a font name, looked up through
 * TypefaceCache with the context saved at construction.
 */
package com.prirovio.alquran.arabic;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.util.TypefaceCache;

public class TextViewArabicWord extends AppCompatTextView {
    private final Context context;

    public TextViewArabicWord(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void applyFont(String font) {
        Typeface tf = TypefaceCache.loadTypeface(font, context);
        // A failed lookup leaves the current typeface in place.
        if (tf != null) setTypeface(tf);
    }
}
