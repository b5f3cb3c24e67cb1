/*
 * Mutable triple of text, label and code strings, all set by the constructor and each replaceable
 * through its setter; code is declared after the methods but is an ordinary field.
 */
package app.prayer;

public class LabeledText {
   private String text;
   private String label;

    public String getText() {
        return text;
    }

    public String getLabel() {
        return label;
    }

    public LabeledText(String text, String label, String code) {
        this.text = text;
        this.label = label;
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setCode(String code) {
        this.code = code;
    }

    private String code;


}
