/*
 * An Android input filter that allows an edit only when the whole resulting text parses as an int
 * within the two bounds, given in either order.
 */
package app.util;

import android.text.InputFilter;
import android.text.Spanned;

public class NumberRangeFilter implements InputFilter
{
	private int minValue;
    private int maxValue;
   
    public NumberRangeFilter(int minValue,int maxValue)
	{
    	this.minValue=minValue;
      	this.maxValue=maxValue;
    }
  
    private boolean isInRange(int minValue,int maxValue,int valueToCheck)
	{
      	// Bounds may be reversed. Equal bounds take the else branch and accept only that one
      	// value.
      	if (maxValue > minValue)
		  return((valueToCheck>= minValue) && (valueToCheck <= maxValue));
      	else
		  return((valueToCheck >= maxValue) && (valueToCheck <= minValue));
    }

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
	{
		// Under InputFilter, null keeps the edit and "" discards it. For example, with bounds 1
		// and 12, typing 3 after "1" builds "13", which is out of range, so the 3 is dropped.
		CharSequence filter = "";
        try
		{
			// The text after the edit is checked; empty, non-numeric or int-overflowing text is
			// rejected.
			String result = dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length());
			int valueToCheck=Integer.parseInt(result);
			if (isInRange(minValue,maxValue,valueToCheck))
			filter = null; 
        }catch(NumberFormatException e){
			e.printStackTrace();
        }
        return filter; 
	}
}
