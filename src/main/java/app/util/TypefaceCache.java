/*
 * Loads typefaces from the assets' fonts folder by file name and keeps each in a static Hashtable
 * for the life of the process, so later requests skip the asset read.
 */
package app.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public abstract class TypefaceCache
{

	private static final Hashtable<String, Typeface> typefaceCache = new Hashtable<>();

	public static Typeface loadTypeface(String typefaceName, Context ctx) {
		Typeface typeface = typefaceCache.get(typefaceName);
		// Only successful loads are cached. Any exception leaves typeface null, so null is
		// returned and the next call for that name tries again.
		if(typeface == null) try {
			typeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/" + typefaceName);
			typefaceCache.put(typefaceName, typeface);
		}catch(NullPointerException e){
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
			return null;
		}
		return typeface;
	}
}
