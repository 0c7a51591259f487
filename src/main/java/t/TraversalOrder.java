/*
 * Has one constant, so every walk using it is top-down.
 */
package t;

/** A file tree walk's order: each directory before its contents. */
public enum TraversalOrder {
    TOP_DOWN
}
