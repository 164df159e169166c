/*
 * Moves an actor toward a target point one step per call and keeps its sprite state matched to its
 * direction. moveTo sets the target, direction and state 1, then each stepToward call computes the
 * next position into drawX/drawY through offsetFrom and passes it to one of three GameData menus
 * via place. On arrival it tells the path script and sets state back to 2. Whenever direction
 * changes, reset or notifyMoved runs attach, which re-reads lookupValue from world, before
 * world.apply, so the world sees the new value.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Actor3 extends Actor {

    public boolean finished;

    /**
     * Followed by offsetFrom only while isReady holds; a solid leader adds no shift.
     */
    public Actor3 leader;

    public boolean solid;

    public long timestamp;

    /**
     * 1 while a move started by moveTo is in progress, set back to 2 by stepToward on arrival.
     */
    public int state = 2;

    /**
     * Distance covered per stepToward call; world.apply sets it after each direction change.
     */
    public int speed;

    public boolean active;

    public boolean moving;

    /**
     * Script told onArrived when the target is reached, then cleared.
     */
    public ScriptPlayer path;

    /**
     * 0 lowers y, 1 raises y, 2 lowers x, 3 raises x, as offsetFrom and offsetBy apply it.
     */
    public int direction = 1;

    public int targetX;

    public int targetY;

    public String tag = null;

    public int extra;

    public int counter;

    public int slot;

    /**
     * Supplies code, lookup and apply, used by attach, reset and notifyMoved.
     */
    public Decoder world;

    public int frame;

    /**
     * Receives onAnimationEnd on every update call, even when finished is set.
     */
    public ScriptPlayer callback;

    public short imageId;

    public SpriteSheet savedSprite;

    public int savedFrame;

    public boolean resumeOnEnd;

    public boolean enabled = true;

    public boolean dirty;

    /**
     * Output of offsetFrom and offsetBy: a position computed from posX/posY, not yet applied.
     */
    public int drawX;

    public int drawY;

    public boolean selected;
    
    /**
     * Direction is horizontal whenever x differs and vertical only when x already matches;
     * stepToward turns to the other axis later. Example: from (10,40) to (30,20) gives direction
     * 3, and once x reaches 30 it turns to 0.
     */
    public final void moveTo(ScriptPlayer script, int x, int y) {
        this.moving = true;
        this.path = script;
        this.targetX = x;
        this.targetY = y;
        int dir;
        if (this.posX == x) {
            if (this.posY < y) {
                dir = 1;
            } else {
                dir = 0;
            }
        } else if (this.posX < x) {
            dir = 3;
        } else {
            dir = 2;
        }
        this.direction = dir;
        this.state = 1;
        // Runs after direction is set so the lookup in attach uses the new direction.
        this.reset();
    }

    /**
     * True only when ItemManager.savedFlag is set and a leader exists; offsetFrom relies on this
     * null check before reading the leader.
     */
    public final boolean isReady() {
        if (ItemManager.savedFlag && this.leader != null) {
            return true;
        }
        return false;
    }

    /**
     * The callback fires on every restart even for finished actors, before the finished check skips
     * the base restart.
     */
    public void update() {
        if (this.callback != null) {
            this.callback.onAnimationEnd(this);
        }
        if (finished) {
            return;
        }
        super.update();
    }

    /**
     * Restarts the current group without telling the waiting script, for a script that has just
     * set or restored the actor's animation.
     */
    public final void updateSprite() {
        super.update();
    }

    public void paint() {
    }

    /**
     * i and j are the remaining distances on each axis; when both are below speed the draw
     * position snaps to the target. Example: speed 4 with distances 3 and 2 snaps and arrives.
     * primary picks currentMenu, otherwise secondary picks nextMenu, otherwise previousMenu.
     */
    public final void stepToward(boolean primary, boolean secondary) {
        int i = Math.abs(this.posX - this.targetX);
        int j = Math.abs(this.posY - this.targetY);
        if (i < this.speed && j < this.speed) {
            this.drawX = this.targetX;
            this.drawY = this.targetY;
            i = 0;
            j = 0;
        }
        if (i == 0 && j == 0) {
            if (primary) {
                GameData.currentMenu.place(this, this.drawX, this.drawY);
            } else if (secondary) {
                GameData.nextMenu.place(this, this.drawX, this.drawY);
            } else {
                GameData.previousMenu.place(this, this.drawX, this.drawY);
            }
            // onArrived runs before path is cleared, so moveTo must have set path before the actor
            // reaches its target.
            this.path.onArrived();
            this.moving = false;
            this.path = null;
            this.targetX = 0;
            this.targetY = 0;
            this.state = 2;
            this.reset();
            return;
        }
        // When the remaining distance on the current axis is below speed, pos is snapped on that
        // axis and direction turns toward the target on the other axis; nothing is placed this
        // call. Example: posX 10, targetX 13, speed 4, direction 3 sets posX to 13.
        if (this.direction != 2 && this.direction != 3) {
            if (j < this.speed) {
                this.posY = this.targetY;
                this.direction = this.posX > this.targetX ? 2 : 3;
                this.notifyMoved();
                return;
            }
        } else if (i < this.speed) {
            this.posX = this.targetX;
            this.direction = this.posY > this.targetY ? 0 : 1;
            this.notifyMoved();
            return;
        }
        // Otherwise one full step of speed along direction, plus any leader shift, is placed.
        this.offsetFrom(this, this.direction, this.speed);
        if (primary) {
            GameData.currentMenu.place(this, this.drawX, this.drawY);
            return;
        }
        if (secondary) {
            GameData.nextMenu.place(this, this.drawX, this.drawY);
            return;
        }
        GameData.previousMenu.place(this, this.drawX, this.drawY);
    }

    /**
     * The leader shift uses this actor's leader direction and speed. Example: pos (50,80), dir 3,
     * distance 4, leader moving 0 at speed 2 gives draw (54,78).
     */
    public final void offsetFrom(Actor3 actor, int dir, int distance) {
        this.drawX = this.posX;
        this.drawY = this.posY;
        int i = 0;
        int j = 0;
        // Follow the leader's movement in its current direction.
        if (actor.isReady() && !actor.leader.solid) {
            int k = this.leader.speed;
            int leaderDir;
            if ((leaderDir =  this.leader.direction) == 0) {
                j = -k;
            } else if (leaderDir == 2) {
                i = -k;
            } else if (leaderDir == 3) {
                i = k;
            } else if (leaderDir == 1) {
                j = k;
            }
        }
        switch (dir) {
            case 0:
                this.drawY -= distance;
                break;
            case 1:
                this.drawY += distance;
                break;
            case 2:
                this.drawX -= distance;
                break;
            case 3:
                this.drawX += distance;
                break;
        }
        this.drawX += i;
        this.drawY += j;
    }

    /**
     * distance goes along dir and sideways along the other axis (x for 0 and 1, y for 2 and 3);
     * any other dir leaves the draw position at pos.
     */
    public final void offsetBy(int dir, int distance, int sideways) {
        this.drawX = this.posX;
        this.drawY = this.posY;
        switch (dir) {
            case 0:
                this.drawY -= distance;
                this.drawX += sideways;
                return;
            case 1:
                this.drawY += distance;
                this.drawX += sideways;
                return;
            case 2:
                this.drawX -= distance;
                this.drawY += sideways;
                return;
            case 3:
                this.drawX += distance;
                this.drawY += sideways;
                return;
            default:
                return;
        }
    }

    public final void notifyWorld() {
        this.world.apply(this);
    }

    public void prepare() {
    }

    public final void attach(boolean bind) {
        if (bind) {
            Engine.getInstance().loadActor(this.world.code, this);
        }
        // frame restarts at 0, and update also fires the callback.
        this.lookupValue = this.world.lookup(this.direction, 0);
        this.frame = 0;
        this.update();
    }

    public void draw(Graphics graphics, int x, int y) {
        this.drawSprite(graphics, x, y);
    }

    public final void reset() {
        // prepare is an empty hook here; subclasses run before binding.
        this.prepare();
        this.attach(true);
        this.refresh();
        this.world.apply(this);
    }

    public final void notifyMoved() {
        // Same as reset but skips the Engine load, prepare and refresh.
        this.attach(false);
        this.world.apply(this);
    }

}
