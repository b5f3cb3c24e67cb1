/*
 * Extends BaseItem with a label and is built through static factories. of() uses the private
 * three-argument constructor, and ofFlagged() uses the public one, which hands flag to BaseItem.
 * LabeledItem keeps no flag field of its own.
 */
package app.download;

public class LabeledItem extends BaseItem {
    private static final long serialVersionUID = 1L;
    private String label;
    public String getLabel() { return label; }
    private LabeledItem(String zipName, String dbVersion, String label) {
        super(zipName, dbVersion);
        this.label = label;
    }

    public LabeledItem(String zipName, String dbVersion, String label, boolean flag) {
        super(zipName, dbVersion, flag);
        this.label = label;
    }
    public static LabeledItem of(String zipName, String dbVersion, String label){
        return new LabeledItem(zipName, dbVersion, label);
    }

    public static LabeledItem ofFlagged(String zipName, String dbVersion, String label,boolean flag){
        return new LabeledItem(zipName, dbVersion, label, flag);
    }
}
