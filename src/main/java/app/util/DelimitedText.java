/*
 * Holds a string and two delimiter characters, and returns the text between the last opening and
 * the last closing delimiter.
 */
package app.util;

public class DelimitedText {

	private String text;
	private char openChar;
	private char closeChar;

	public DelimitedText(String text, char openChar, char closeChar) {
		this.text = text;
		this.openChar = openChar;
		this.closeChar = closeChar;
	}

	public String getBetween() {
		int end = this.text.lastIndexOf(this.closeChar);
		int start = this.text.lastIndexOf(this.openChar);
		// For example, "a(b)(cd)" with '(' and ')' gives "cd". If openChar is absent, start is -1
		// and the text from index 0 is returned. If closeChar is absent or comes before the last
		// openChar, substring throws StringIndexOutOfBoundsException.
		String result = this.text.substring(start + 1, end);
		return result;
	}
}
