/*
 * A call frame viewed as a window onto the thread's shared value array, starting at `base`. Slot
 * indices are relative to `base`, and the frame's count is `valueTop - base`, so pushing or
 * growing moves the thread's top. Open upvalue cells are kept in the thread's list, sorted by
 * absolute index. `resetFrame` and `adjustSlots` shift and copy arguments held below `base`.
 */
package unnamed;

public final class Scene2 {
	public Scene2(ScriptStack thread){
		super();
		this.thread=thread;
	}

	public final void setSlot(int index,Object value) {
		thread.values[base + index] = value;
	}

	public final Object getSlot(int index) {
		return thread.values[base + index];
	}

	public final String getString(int index) {
		return (String) getSlot(index);
	}

	public final int getInt(int index) {
		return ((Integer) getSlot(index)).intValue();
	}

	public final boolean getBoolean(int index) {
		return ((Boolean) getSlot(index)).booleanValue();
	}

	/**
	 * Returns 1 so that native code can `return push(x)` as its result count.
	 */
	public final int push(Object obj) {
		int i = getCount();
		this.grow(i + 1);
		setSlot(i,obj);
		return 1;
	}

	private int pushPair(Object obj, Object obj2) {
		int i = getCount();
		this.grow(i + 2);
		setSlot(i,obj);
		setSlot(i + 1,obj2);
		return 2;
	}

	private int pushNull() {
		return push(null);
	}

	public final void copySlots(int dstOffset,int srcOffset,int count) {
		thread.copyValues(base + dstOffset,base + srcOffset,count);
	}

	public final void clearSlots(int begin,int end) {
		for(int i = begin; i <= end; i++)
			thread.values[base + i] = null;
	}

	public final void ensureCapacity(int required) {
		int i = getCount();
		if(i < required)
			grow(required);
		// Slots from `required` up to the current top are nulled but the top is not lowered; after
		// growing, this range is empty.
		clearSlots(required,getCount() - 1);
	}

	public final void grow(int requiredCount) {
		thread.setValueTop(base + requiredCount);
	}

	public final void shrink(int requiredCount) {
		thread.closeUpvalues(base + requiredCount);
	}

	/**
	 * Scans from the end, because the list is sorted by absolute index. For example, with indices
	 * [3,7,12] and j = 9, the scan skips 12, stops at 7, and inserts at position 2, giving
	 * [3,7,9,12].
	 */
	public final Slot findOrCreateCell (int index) {
		int j = base + index;
		ScriptStack thread =this.thread;
		int k = thread.openUpvalues.size();

		// cells are kept sorted by index
		while(--k >= 0) {
			Slot cell;
			cell = (Slot) thread.openUpvalues.elementAt(k);
			if(cell.index == j)
				return cell;
			if(cell.index < j)
				break;
		}

		Slot cell = new Slot();
		cell.container = thread;
		cell.index = j;
		thread.openUpvalues.insertElementAt(cell,k + 1);
		return cell;
	}

	public final int getCount() {
		return thread.valueTop - base;
	}

	public final void resetFrame()
	{
		if(isBound()) {
			resultCount = 0;
			// When arguments are kept, `base` moves up past the `savedBase` values left below it.
			// Up to `argCount` fixed arguments are then copied from the old position to slot 0.
			if(scope.level.keepsArgs) {
				base += savedBase;
				grow(scope.level.frameSize);
				int i = Math.min(savedBase,scope.level.argCount);
				copySlots(-savedBase,0,i);
			} else {
				grow(scope.level.frameSize);
				clearSlots(scope.level.argCount,savedBase - 1);
			}
		}
	}

	public final void unwind()
	{
		if(isBound())
			grow(scope.level.frameSize);
	}

	/**
	 * Copies the extra values stored below `base` (`savedBase - argCount` of them) into the result
	 * slots. A count of -1 takes all of them, and unfilled results are nulled. Example:
	 * `savedBase` 5 and `argCount` 2 give 3 extras; a request for 4 copies 3 and clears 1.
	 */
	public final void adjustSlots(int resultIndex,int resultCount)
	{
		int argCount = scope.level.argCount;
		int slotCount = savedBase - argCount;
		if(slotCount < 0)
			slotCount = 0;
		if(resultCount == -1)
		{
			resultCount = slotCount;
			grow(resultIndex + resultCount);
		}
		if(slotCount > resultCount)
			slotCount = resultCount;
		copySlots(-savedBase + argCount,resultIndex,slotCount);
		int i = resultCount - slotCount;
		if(i > 0) {
			int j = resultIndex + slotCount;
			clearSlots(j,(j + i) - 1);
		}
	}

	public final Store getEnvironment()
	{
		// Bound frames resolve names in their holder's context; detached ones use the thread's
		// context.
		return isBound() ? scope.context : thread.context;
	}

	public final boolean isDetached()
	{
		return isBound() ? false : true;
	}

	public final boolean isBound()
	{
		return scope != null ? true : false;
	}

	public ScriptStack thread;
	public Holder scope;
	public int base;
	public int savedBase;
	public int resultCount;
	boolean hasScope;
	public boolean finished;
	boolean running;
	int topIndex;
}
