/*
 * Lists the eight rules the detectors report. Each constant carries a label string that spells its
 * name in camel case.
 */
package zenbenex;

public enum ZenbenexRule {
    GHUNNA("Ghunna"),
    IDGHAM_WITHOUT_GHUNNA("IdghamWithoutGhunna"),
    IDGHAM_WITH_GHUNNA("IdghamWithGhunna"),
    IDGHAM_MIMI("IdghamMimi"),
    IQLAB("Iqlab"),
    IKHFA("Ikhfa"),
    IKHFA_SYAFAWI("IkhfaSyafawi"),
    QALQALAH("Qalqalah");

    public final String label;

    ZenbenexRule(String label) {
        this.label = label;
    }
}
