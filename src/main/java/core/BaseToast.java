/*
 * Declares an abstract Node subtype that adds no members of its own.
 */
package core;

public abstract class BaseToast extends Node {
}
