/*
 * STAND-IN for Engine2 (also called ScriptEngine), the core of the embedded script VM, which is not
 * in the tree. It loads and runs no bytecode: the compiled chunks /drm (RecordStore) and /dcn
 * (ShopScreen) are the code's hidden logic and are not shipped (Level.load refuses every chunk).
 * Its store is a real table, so RecordStore and ShopScreen can bind their natives in it and look
 * names up; a name no chunk defined stays nil.
 */
package unnamed;

public final class Engine2 {
    /** The global table: natives bound by RecordStore and ShopScreen. */
    private final Store store = new WeakHashTable();

    public Engine2() {
    }

    public final Store getStore() {
        return store;
    }

    /**
     * Protected call of fn with args (null = none). The result holds Boolean.TRUE at index 0 and
     * the values fn returned from index 1 on. A native (Evaluator) runs on a fresh ScriptStack
     * frame, and an exception it throws reaches the caller. Script functions are not run (this
     * stand-in interprets no bytecode), so for them, as for nil, the result is null.
     */
    public final Object[] invoke(Object fn, Object[] args) {
        if (!(fn instanceof Evaluator)) {
            return null;
        }
        int argCount = args == null ? 0 : args.length;
        ScriptStack stack = new ScriptStack(this, store);
        Scene2 frame = stack.pushCall(null, 0, 0, argCount, false, false);
        frame.grow(argCount);
        for (int i = 0; i < argCount; i++) {
            frame.setSlot(i, args[i]);
        }
        int resultCount = ((Evaluator) fn).evaluate(frame, argCount);
        // The natives push their results on top of the arguments.
        int first = frame.getCount() - resultCount;
        Object[] result = new Object[resultCount + 1];
        result[0] = Boolean.TRUE;
        for (int i = 0; i < resultCount; i++) {
            result[i + 1] = frame.getSlot(first + i);
        }
        stack.popCall();
        return result;
    }

    /**
     * Runs a loaded chunk with three arguments, as invoke does.
     */
    public final Object[] run(Holder chunk, Object arg1, Object arg2, Object arg3) {
        return invoke(chunk, new Object[] {arg1, arg2, arg3});
    }
}
