/*
 * Describes a Flow that can produce another Flow advanced by a given count.
 */
package flow;

public interface Step extends Flow {
    public Flow advance(int n);
}
