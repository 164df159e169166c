/*
 * STAND-IN for Slot, an upvalue cell of the embedded script VM, which is not in the tree. Fields as
 * ScriptStack and Scene2 use them: while open, the value lives at values[index] of container; once
 * closed, container is null and the value is kept here.
 */
package unnamed;

public final class Slot {
    public int index;
    public ScriptStack container;
    public Object value;

    public Slot() {
    }
}
