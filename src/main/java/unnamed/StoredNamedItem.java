/*
 * Task bound to a game value named by `label`, which is read from the task's data stream after the
 * base fields. Each update it tries to start; otherwise, it starts once the value is positive, or
 * flips the matching item and stays unstarted. Reset clears the value.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class StoredNamedItem extends Task {
	public StoredNamedItem() {
		super();
	}
	public void onUpdate() {
		if(tryStart())
			return;
    	// A positive stored value forces the started flag before retrying the start.
    	if(GameData.getValue(label) > 0) {
    		started = true;
    		tryStart();
    		return;
    	}
        final Unit sitem = ItemManager.getInstance().findItem(label);
        if(sitem != null)
            sitem.setFlipped(true);
        started = false;
	}
	public void reset() {
		super.reset();
		GameData.setValue(label,0);
	}
	public void load(final DataInputStream dis)  throws IOException {
		super.load(dis);
		// The label must follow the base task data in the stream, in this order.
		label = dis.readUTF();
	}
	private String label;
}
