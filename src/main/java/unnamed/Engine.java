package unnamed;

import java.io.DataInputStream;

/**
 * Animation resources by animation id: each id has a SpriteSheet (regions, cells, groups) and a
 * FrameData (the images the regions are cut from). Loaded once and shared by every actor bound to
 * the id.
 */
public final class Engine {
	private static Engine instance;

	public ResourceArchive pack = new ResourceArchive("/anim.idx", "/anim.pkg");

	public ArrayUtil frameTable = new ArrayUtil();

	private ArrayUtil sheetTable = new ArrayUtil();

	public static void init() {
		instance = new Engine();
	}

	public static Engine getInstance() {
		if (instance == null) {
			init();
		}
		return instance;
	}

	/**
	 * Format: entry "anim<id>.dat" of /anim.idx + /anim.pkg holds the FrameData record
	 * (FrameData.read) followed by the SpriteSheet record (SpriteSheet(DataInputStream), which
	 * closes the stream). A missing entry loads nothing.
	 */
	public void loadResource(short id) {
		if (this.sheetTable.get(id) != null) {
			return;
		}
		DataInputStream in = this.pack.openEntry("anim" + id + ".dat");
		if (in == null) {
			return;
		}
		try {
			FrameData frameData = new FrameData();
			frameData.read(in);
			SpriteSheet sheet = new SpriteSheet(in);
			this.frameTable.put(id, frameData);
			this.sheetTable.put(id, sheet);
		} catch (Exception e) {
		}
	}

	public SpriteSheet getSheet(short id) {
		this.loadResource(id);
		return (SpriteSheet) this.sheetTable.get(id);
	}

	/**
	 * Binds the id's sheet and images to the actor; the actor keeps its group and step until it is
	 * restarted.
	 */
	public void loadActor(short id, Actor actor) {
		SpriteSheet sheet = this.getSheet(id);
		FrameData frameData = (FrameData) this.frameTable.get(id);
		// Images of another id must be applied afresh.
		if (actor.animationData != frameData || actor.spriteSheet != sheet) {
			actor.loaded = false;
		}
		actor.spriteSheet = sheet;
		actor.animationData = frameData;
		if (frameData != null && sheet != null) {
			frameData.apply(actor);
		}
	}

	public void remove(int id) {
		this.frameTable.remove((short) id);
		this.sheetTable.remove((short) id);
	}

	/**
	 * Releases the id that holds this sheet or frame data.
	 */
	public void remove(Object resource) {
		if (resource == null) {
			return;
		}
		for (int i = 0; i < this.sheetTable.size; i++) {
			if (this.sheetTable.valueAt(i) == resource || this.frameTable.get(this.sheetTable.keyAt(i)) == resource) {
				this.remove(this.sheetTable.keyAt(i));
				return;
			}
		}
	}
}
