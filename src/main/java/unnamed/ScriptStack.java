/*
 * Keeps a growable array of value slots and a growable array of reusable call frames for a script
 * interpreter, plus a list of open upvalue slots sorted by index. pushCall and popCall change
 * callDepth through setCallDepth, which grows the frame array going up and drops frame scopes
 * going down. setValueTop does the same for values and nulls the slots above the new top. Frames
 * are made lazily by currentCall and reused by later pushes. closeUpvalues reads
 * values[slot.index], so it has to run before setValueTop clears those slots, or closed upvalues
 * would capture nulls.
 */
package unnamed;

import java.util.Vector;

/**
 * The ScriptStack class holds the call frames and values used while executing functions.
 */
public final class ScriptStack {
	public Store context;
	public ScriptStack parent;
	public String label = "";

    /**
     * Slot entries in ascending index order, which findUpvalue keeps when it inserts;
     * closeUpvalues relies on that order to stop early.
     */
    public Vector openUpvalues;
    /**
     * ensureValueCapacity throws "Stack overflow" for any requested top above this, before
     * growing.
     */
    private static int MAX_VALUE_SLOTS = 1000;
	private static int DEFAULT_CAPACITY = 10;
	/**
	 * Depth limit checked before growth, so depth 101 throws even when the array has room.
	 */
	private static final int MAX_CALL_DEPTH = 100;
	private static final int INITIAL_CAPACITY = 10;

    public Object[] values;
    /**
     * Slots at or above valueTop are kept null by setValueTop.
     */
    public int valueTop;

	/**
	 * Entries stay allocated after a pop; only their scope reference is cleared.
	 */
	private Scene2[] callFrames;
    private int callDepth;

    public Engine2 engine;
    private int flags;
	public boolean finished;

    /**
     * Builds a new, empty stack that shares engine and context; no values, frames or upvalues are
     * carried over.
     */
    public final ScriptStack copy() {
        ScriptStack stack;
		stack = new ScriptStack(engine, context);

		return stack;
	}

    public ScriptStack() {}

    public ScriptStack(Engine2 engine, Store context) {
        this.engine = engine;
        this.context = context;
        this.values = new Object[10];

        this.callFrames = new Scene2[10];
        this.openUpvalues = new Vector();
    }

    /**
     * The returned frame is the object reused at this depth, so a later push at the same depth
     * overwrites every field shown here.
     */
    public final Scene2 pushCall(Holder scope, int base, int topIndex, int savedBase, boolean hasScope, boolean finished) {
        this.setCallDepth(this.callDepth + 1);

        Scene2 call;
		call = this.currentCall();
		call.base = base;
		call.topIndex = topIndex;
        call.savedBase = savedBase;
        call.hasScope = hasScope;
        call.finished = finished;
        call.scope = scope;
		return call;
	}

	public final void popCall() {
		if (this.isEmpty()) {
			throw new RuntimeException("Stack underflow");
        } else {
			this.setCallDepth(this.callDepth - 1);
        }
    }

	private void popIfTop(Scene2 call) {
		if (this.isEmpty()) {
			throw new RuntimeException("Stack underflow");
        } else if (this.currentCall() == call) {
			this.setCallDepth(this.callDepth - 1);
        }    
    }

    /**
     * Doubles the length until it is strictly greater than needed. For example, length 10 with
     * needed 10 gives 20.
     */
    private final void ensureCallCapacity(int needed) {
		if (needed > MAX_CALL_DEPTH) {
			throw new RuntimeException("Stack overflow");
        }
        int oldLength;
		int newLength;
        newLength = oldLength = this.callFrames.length;
		while (newLength <= needed) {
            newLength <<= 1;
        }
        if (newLength > oldLength) {
            Scene2[] grown = new Scene2[newLength];
			System.arraycopy(this.callFrames, 0, grown, 0, oldLength);

			this.callFrames = grown;
        }
    }

	/**
	 * Growing only makes room, since currentCall creates frames lazily; shrinking releases the
	 * scopes of the frames being popped.
	 */
	private void setCallDepth(int depth) {
        if (depth > this.callDepth) {
            this.ensureCallCapacity(depth);
        } else {
			this.clearCalls(depth, this.callDepth - 1);
        }
        this.callDepth = depth;
    }

	/**
	 * Drops scope references so popped frames don't keep scopes reachable while the frame objects
	 * wait to be reused.
	 */
	private void clearCalls(int from, int to) {
		while (from <= to) {
            Scene2 call;
			if ((call = this.callFrames[from]) != null) {
				call.scope = null;
            }
            ++from;
        }
    }

    /**
     * Same doubling as the frame array. For example, top 700 from length 10 goes 20, 40, 80, 160,
     * 320, 640, 1280.
     */
    private final void ensureValueCapacity(int needed) {
        if (needed > MAX_VALUE_SLOTS) {
			throw new RuntimeException("Stack overflow");
        }
        int oldLength;
		int newLength;
        newLength = oldLength = this.values.length;

		while (newLength <= needed) {
            newLength <<= 1;
        }
        if (newLength > oldLength) {
            Object[] grown = new Object[newLength];
			System.arraycopy(this.values, 0, grown, 0, oldLength);

			this.values = grown;
        }
    }

    /**
     * No nulling is needed when growing: new arrays start null, and every shrink nulls the slots
     * it gives up, so slots above valueTop are always null.
     */
    public final void setValueTop(int top) {
        if (this.valueTop < top) {
            this.ensureValueCapacity(top);
        } else {
			this.clearValues(top, this.valueTop - 1);
        }
        this.valueTop = top;
    }

    /**
     * System.arraycopy acts as if through a temporary copy, so overlapping moves in either
     * direction keep the source intact.
     */
    public final void copyValues(int from, int to, int count) {
        if (count > 0 && from != to) {
            System.arraycopy(this.values, from, this.values, to, count);
		}
	}

	private void clearValues(int from, int to) {
		while (from <= to) {
			this.values[from] = null;
            ++from;
        }
    }

    /**
     * Walks from the highest index down. Each slot at or above level takes its current value, is
     * marked closed by a null container and is removed. For example, open indices [2,5,7] with
     * level 5 close 7 and 5 and then stop at 2.
     */
    public final void closeUpvalues(int level) {
        int size = this.openUpvalues.size();
		while (--size >= 0) {
            Slot slot;
			if ((slot = (Slot) this.openUpvalues.elementAt(size)).index < level) {
				return;
			}
            slot.value = this.values[slot.index];
            slot.container = null;
			this.openUpvalues.removeElementAt(size);
		}
    }

    /**
     * Returns the existing slot so all closures over one index share it. Otherwise it inserts
     * after the last smaller index. For example, [2,7] with index 5 breaks at size 0, inserts at 1
     * and gives [2,5,7]. If every index is larger, size ends at -1 and the insert is at 0.
     */
    public final Slot findUpvalue(int index) {
        int size = this.openUpvalues.size();
		while (--size >= 0) {
            Slot slot;
			if ((slot = (Slot) this.openUpvalues.elementAt(size)).index == index) {
				return slot;
			}
            if (slot.index < index) {
				break;
			}
		}
        Slot slot;
		slot = new Slot();
		slot.container = this;
		slot.index = index;
        this.openUpvalues.insertElementAt(slot, size + 1);
        return slot;
    }

    /**
     * Returns null when empty; otherwise it creates the top frame on first use, which is how
     * pushCall obtains frames.
     */
    public final Scene2 currentCall() {
        if (this.isEmpty()) {
			return null;
        }
		Scene2 call;
        if ((call = this.callFrames[this.callDepth - 1]) == null) {
            call = new Scene2(this);
			this.callFrames[this.callDepth - 1] = call;
		}
		return call;
	}

	public final int getValueTop() {
		return this.valueTop;
	}

	/**
	 * Level 0 is the top frame and callDepth-1 is the bottom one.
	 */
	public final Scene2 getCall(int level) {
		Assert.require(level >= 0, "Level must be non-negative");
        int index;
		Assert.require((index = this.callDepth - level - 1) >= 0, "Level too high");
		return this.callFrames[index];
	}

    /**
     * If target is not on the stack, every frame is popped.
     */
    public final void unwindTo(Scene2 target) {
		Scene2 call;
        while ((call = this.currentCall()) != null && call != target) {
            this.popCall();
        }
    }

    public final boolean isEmpty() {
        if (this.callDepth == 0)
            return true;
        return false;
    }
}
