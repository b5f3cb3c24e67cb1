/*
 * Holds one detected span tagged with its rule. The limit field starts equal to end, and start,
 * end and limit all stay mutable after construction.
 */
package zenbenex;

public class ZenbenexMatch {
    public final ZenbenexRule rule;
    public int start;
    public int end;
    public int limit;

    public ZenbenexMatch(ZenbenexRule rule, int start, int end) {
        this.start = start;
        this.end = end;
        limit = end;
        this.rule = rule;
    }

}
