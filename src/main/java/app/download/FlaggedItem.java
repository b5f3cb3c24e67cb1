/*
 * Extends BaseItem with a label and a flag; the three-argument constructor leaves flag false,
 * while the four-argument one passes flag to BaseItem and keeps its own copy for isFlag().
 */
package app.download;

public class FlaggedItem extends BaseItem {
    private static final long serialVersionUID = 1L;
    private String label;
    private boolean flag=false;
    public String getLabel() { return label; }

    public FlaggedItem(String zipName, String dbVersion, String label) {
        super(zipName, dbVersion);
        this.label = label;

    }


    public boolean isFlag() {
        return flag;
    }

    public FlaggedItem(String zipName, String dbVersion, String label, boolean flag) {
        super(zipName, dbVersion, flag);
        this.label = label;
        this.flag = flag;
    }
}
