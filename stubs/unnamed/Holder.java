/*
 * STAND-IN for Holder, a function closure of the embedded script VM, which is not in the tree.
 * Only the fields the tree reads (Scene2): the prototype and the globals. Nothing creates one, as
 * the Level stand-in loads no chunk.
 */
package unnamed;

public final class Holder {
    public Level level;
    public Store context;
}
