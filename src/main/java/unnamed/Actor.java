package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base of every animated thing: a position, a SpriteSheet group (lookupValue) played step by step
 * (phase), and the images the sheet's regions are cut from. Engine.loadActor binds the sheet and
 * images; update() restarts the group and stepPhase() advances it one tick.
 */
public class Actor {
	public int posX;

	public int posY;

	public Actor nextActor;

	public boolean hidden;

	public Rect bounds = new Rect();

	public SpriteSheet spriteSheet;

	public FrameData animationData;

	public boolean loaded;

	public boolean singleImage;

	public Image image;

	public Image[] images;

	public int[] imageOffsets;

	public int lookupValue;

	public byte phase;

	public int lockStep;

	public int frameLimit;

	private int stepTicks;

	private boolean done;

	/**
	 * Restarts the current group at its first step.
	 */
	public void update() {
		this.phase = 0;
		this.lockStep = 0;
		this.frameLimit = this.spriteSheet == null ? -1 : this.spriteSheet.getPartCount(this.lookupValue) - 1;
		this.refreshFrame();
	}

	/**
	 * A refreshed step plays again, so the end is cleared.
	 */
	public void refreshFrame() {
		this.done = false;
		this.readStepTicks();
	}

	/**
	 * A step lasts as many ticks as its sheet entry gives, at least one.
	 */
	private void readStepTicks() {
		int ticks = 1;
		if (this.spriteSheet != null && this.phase <= this.frameLimit) {
			ticks = this.spriteSheet.getPartImage(this.lookupValue, this.phase);
		}
		this.stepTicks = ticks < 1 ? 1 : ticks;
	}

	/**
	 * One tick of the clock; after the last tick of the last step the end hook runs.
	 */
	public void stepPhase() {
		if (++this.lockStep < this.stepTicks) {
			return;
		}
		this.lockStep = 0;
		if (this.phase < this.frameLimit) {
			this.phase++;
			this.readStepTicks();
			return;
		}
		this.advance();
	}

	public void updateArrow() {
		this.stepPhase();
	}

	/**
	 * End of the group: by default it is marked done and plays again from its first step; done
	 * stays set until update() restarts it.
	 */
	public void advance() {
		this.done = true;
		this.phase = 0;
		this.lockStep = 0;
		this.readStepTicks();
	}

	public boolean isDone() {
		return this.done;
	}

	/**
	 * Applies the bound images if they are not loaded yet and takes the step count of the current
	 * group; the current step is kept.
	 */
	public void refresh() {
		if (this.animationData != null) {
			this.animationData.apply(this);
		}
		this.frameLimit = this.spriteSheet == null ? -1 : this.spriteSheet.getPartCount(this.lookupValue) - 1;
		this.refreshFrame();
	}

	public void draw(Graphics g, int camX, int camY) {
		this.drawSprite(g, camX, camY);
	}

	/**
	 * Draws the current step at the position relative to the camera; nothing without a sheet,
	 * images or steps.
	 */
	public void drawSprite(Graphics g, int camX, int camY) {
		if (this.spriteSheet == null || this.phase > this.frameLimit) {
			return;
		}
		// FrameData never marks a single image loaded, so the images themselves are checked.
		if (this.singleImage ? this.image == null : this.images == null) {
			return;
		}
		this.spriteSheet.draw(g, this.lookupValue, this.phase, this.posX - camX, this.posY - camY, this);
	}

	/**
	 * Body box of the current step, relative to the position.
	 */
	public Rect getBounds(Rect rect) {
		if (this.spriteSheet == null || this.phase > this.frameLimit) {
			rect.clear();
			return rect;
		}
		return this.spriteSheet.getBaseBox(this.lookupValue, this.phase, rect);
	}

	/**
	 * Attack box of the current step, relative to the position; cleared when the step has none.
	 */
	public Rect fillBounds(Rect rect) {
		if (this.spriteSheet == null || this.phase > this.frameLimit) {
			rect.clear();
			return rect;
		}
		return this.spriteSheet.getBoxA(this.lookupValue, this.phase, rect);
	}

	/**
	 * Drops the images; a later Engine.loadActor or refresh applies them again.
	 */
	public void despawn() {
		this.loaded = false;
		this.image = null;
		this.images = null;
		this.imageOffsets = null;
	}
}
