package unnamed;

/**
 * An interactive map object: a chest, door or sign. Its type record (MapData) gives the sheet
 * group for each state, its two scripts are run when the player examines it, and its boxes are the
 * sheet boxes of the current step: fillBounds the solid box, getBounds the trigger box.
 */
public final class Actor2 extends Actor3 {

    public MapData sourceData;

    public byte layer;

    // The script run while the object is idle (state 2), and the one for any other state.
    public ScriptPlayer normalImage;

    public ScriptPlayer altImage;

    public Actor2(String name, int x, int y) {
        this.tag = name;
        this.posX = x;
        this.posY = y;
    }

    public final void setScripts(ScriptPlayer first, ScriptPlayer second) {
        this.normalImage = first;
        this.altImage = second;
    }

    /**
     * The script for the current state: the first one while idle, the second otherwise.
     */
    public final ScriptPlayer currentImage() {
        if (this.state == 2) {
            return this.normalImage;
        }
        return this.altImage;
    }

    /**
     * Only an idle object (state 2) can be examined; every other state counts as in use.
     */
    public final boolean isVisible() {
        return this.state != 2;
    }

    /**
     * Selects the sheet group of the current state and starts it from its first step.
     */
    public final void prepare() {
        this.lookupValue = this.sourceData.getValue(this.state);
        this.update();
        this.refresh();
    }

    /**
     * The state's animation loops; each restart also tells a waiting script that it has played.
     */
    public final void advance() {
        this.update();
    }

    /**
     * Moves the object on the object layer, where chests, doors and signs are kept.
     */
    public final void setPosition(int x, int y) {
        GameData.previousMenu.place(this, x, y);
    }
}
