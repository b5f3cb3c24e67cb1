/*
 * Abstract package-private base joining Node and Handle without adding members.
 */
package app.core;

import support.Handle;
import support.Node;

abstract class Component extends Node implements Handle {

}
