/*
 * Moves one projectile Actor3 each tick using its ObjectInfo. setInfo takes the start speeds and
 * the frame decoder (world) from the info. moveTo places the arrow at a start point. paint is the
 * per-tick step: it swaps to the alternate frames once tryLockOn has set targetSet, stops the
 * arrow when it leaves the 320x240 view, and homes on the player for solid arrows. Other arrows
 * step by direction-signed speeds, and every arrow stops after info.cost ticks. The moving2 flag
 * gates all of this, and each callback is fired once and then cleared.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Arrow extends Actor3
{

    /**
     * The arrow starts on the horizontal direction table and in motion.
     */
    public Arrow()
    {
        horizontal = true;
        moving2 = true;
    }

    /**
     * Speeds come from entries 0 and 2 of the main decoder, which also becomes world, so frame
     * stepping uses the main sequence until paint swaps in altFrames.
     */
    public final void setInfo(ObjectInfo i)
    {
        info = i;
        speedX = i.frames.evaluate(0);
        speedY = i.frames.evaluate(2);
        world = i.frames;
    }

    public final void moveTo(Actor enemy)
    {
        // A flipped arrow starts at the view centre (160,120) shifted by the camera and raised 50
        // pixels; with the camera at 0,0 it starts at (160,70).
        if(info.flipped)
        {
            int posX = 160 + GameData.stage.camX;
            int posY = 120 + GameData.stage.camY - 50;
            GameData.currentMenu.place(this, posX, posY);
            return;
        }
        if(info.locked)
        {
            int posX = GameData.player.posX;
            int posY = GameData.player.posY;
            posY += 2;
            GameData.currentMenu.place(this, posX, posY);
            return;
        }
        GameData.currentMenu.place(this, enemy.posX, enemy.posY);
        // Direction 1 means +speedX,+speedY in both direction tables.
        if(!info.blocking && info.visible)
            direction = 1;
    }

    public final int getRange()
    {
        return 2 * counter;
    }

    public final void draw(Graphics g, int camX, int camY)
    {
        ObjectInfo i = info;
        // Bit 1 is the same flag ObjectInfo.hasFlag tests; camera offsets are subtracted so the
        // red line is drawn in screen coordinates.
        boolean flag = (i.flags & 1) == 1;
        if(flag)
        {
            Actor3 selected = ItemManager.getInstance().selection[0];
            g.setColor(0xff0000);
            g.drawLine(posX - camX, posY - camY, selected.posX - camX, selected.posY - camY);
        }
        drawSprite(g, camX, camY);
    }

    /**
     * frameLimit is the last part index for the current lookup value; a sheet entry with 5 parts
     * gives 4.
     */
    public final void update()
    {
        phase = 0;
        lockStep = 0;
        frameLimit = spriteSheet.getPartCount(lookupValue) - 1;
        refreshFrame();
    }

    /**
     * Moves the arrow one step toward the player. For the first 1000 ms, the speed on the shorter
     * axis is scaled by the distance ratio so the path runs straight: speedX 6, dx 10, dy 20 gives
     * speedX 3. Each axis then moves one speed step, or snaps onto the player when within one
     * step.
     */
    private void steerTowardPlayer()
    {
        int enemyx = GameData.player.posX;
        int enemyy = GameData.player.posY;
        int vx = speedX;
        int vy = speedY;
        int dx = Math.abs(enemyx - posX);
        int dy = Math.abs(enemyy - posY);
        if(GameCanvas.lastUpdateTime - startTick < 1000L)
        {
            // Each division runs only when its divisor is the larger distance, so the divisor is
            // never zero.
            if(dx < dy)
                speedX = speedX * Math.abs(enemyx - posX) / Math.abs(enemyy - posY);
            if(dy < dx)
                speedY = speedY * Math.abs(enemyy - posY) / Math.abs(enemyx - posX);
        }
        int px = enemyx;
        if(dx > speedX)
            px = posX + (enemyx > posX ? speedX : -speedX);
        int py = enemyy;
        if(dy > speedY)
            py = posY + (enemyy > posY ? speedY : -speedY);
        if(px != enemyx || py != enemyy)
        {
            speedX = vx;
            speedY = vy;
            GameData.currentMenu.place(this, px, py);
        } else
        {
            // Arrival needs both axes on the player. Without a script the player takes the hit.
            // With a script, the callback gets the pre-move vertical distance and is then dropped.
            if(GameData.script == null)
                GameData.player.takeHit(this);
            else
            if(callback != null)
            {
                callback.onEvent(dy, tag);
                callback = null;
            }
            moving2 = false;
        }
    }

    public final boolean tryLockOn()
    {
        // Only visible arrows lock on, and only once. The player's buffEffect is replaced by a
        // copy of the hitbox unless an enabled one is already set. Every path returns false.
        if(!info.visible)
            return false;
        if(targetSet)
            return false;
        if(GameData.player.buffEffect == null || !GameData.player.buffEffect.enabled)
            GameData.player.buffEffect = info.hitbox.copy();
        targetSet = true;
        if(info.flipped || info.locked)
            return false;
        else
            GameData.currentMenu.place(this, GameData.player.posX, GameData.player.posY);
        return false;
    }

    public final void advance()
    {
        // Once world is the alternate sequence, advancing ends the movement instead of stepping
        // frames.
        if(world == info.altFrames)
        {
            moving2 = false;
            return;
        }
        // Mid-sequence frames recompute the lookup for the current direction, then apply. The last
        // frame applies, refreshes, and hands control to the base class.
        if(frame < world.stride - 1)
        {
            frame++;
            lookupValue = world.lookup(direction, frame);
            update();
            world.apply(this);
            return;
        } else
        {
            world.apply(this);
            update();
            super.advance();
            return;
        }
    }

    public final void updateArrow()
    {
        // A stage command runs only when stepPhase changed the phase and world has an index for
        // this frame and phase.
        byte previous = (byte)phase;
        stepPhase();
        if(phase != previous)
        {
            int id;
            if((id = world.findIndex(frame, phase)) >= 0)
                GameData.stage.runCommand(id);
        }
    }

    public final void paint()
    {
        System.out.println("arrow logic");
        // Once moving2 is cleared, nothing in paint runs again.
        if(!moving2)
            return;
        // On the first tick after lock-on with a non-empty alternate sequence, the arrow enters
        // state 7 and restarts on altFrames, skipping movement. State 7 keeps this from repeating.
        if(targetSet && state != 7)
        {
            boolean shouldDie = info.altFrames != null && !info.altFrames.isEmpty();
            if(shouldDie)
            {
                state = 7;
                world = info.altFrames;
                reset();
                return;
            }
        }
        int plyx = posX - GameData.stage.camX;
        int plyy = posY - GameData.stage.camY;
        // Flipped and hidden arrows may leave the view. Others stop and report their screen y to
        // the callback.
        if(info.visible && !info.flipped && (plyx < 0 || plyx > 320 || plyy < 0 || plyy > 240))
        {
            moving2 = false;
            if(callback != null)
            {
                callback.onEvent(plyy, tag);
                callback = null;
            }
            return;
        }
        // Speeds are reordered per direction before either movement branch reads them.
        clampSpeed();
        int mx = 0;
        int my = 0;
        if(info.solid)
            steerTowardPlayer();
        else
        {
            // Horizontal table: 0 is (+x,-y), 1 and 3 are (+x,+y), 2 is (-x,+y). Any other
            // direction leaves the offsets at 0, so the arrow stays put.
            if(horizontal)
                switch(direction)
                {
                case 0: // '\0'
                    mx = 0 + speedX;
                    my = 0 - speedY;
                    break;

                case 1: // '\001'
                    mx = 0 + speedX;
                    my = 0 + speedY;
                    break;

                case 2: // '\002'
                    mx = 0 - speedX;
                    my = 0 + speedY;
                    break;

                case 3: // '\003'
                    mx = 0 + speedX;
                    my = 0 + speedY;
                    break;
                }
            else
                switch(direction)
                {
                case 0: // '\0'
                    mx = 0 - speedX;
                    my = 0 - speedY;
                    break;

                case 1: // '\001'
                    mx = 0 + speedX;
                    my = 0 + speedY;
                    break;

                case 2: // '\002'
                    mx = 0 - speedX;
                    my = 0 + speedY;
                    break;

                case 3: // '\003'
                    mx = 0 + speedX;
                    my = 0 - speedY;
                    break;
                }
            drawX = posX + mx;
            drawY = posY + my;
            GameData.currentMenu.place(this, drawX, drawY);
        }
        // Movement ends info.cost play ticks after the arrow started; hidden arrows with ids
        // 41..43 or 15..17 also clear menu or battle flags.
        if(GameCanvas.playTicks - startTick >= info.cost && moving2)
        {
            if(!info.visible)
            {
                if(info.id >= 41 && info.id <= 43)
                {
                    GameData.stage.runCommand(0);
                    GameData.stage.hasMenuOpen = false;
                }
                if(info.id >= 15 && info.id <= 17)
                    GameData.stage.battleActive = false;
            }
            moving2 = false;
            GameScreen stage;
            // Only arrow id 15, when an exit is requested during intro step 20, sends the intro
            // back to step 3 and drops the battle scene.
            if(info.id == 15 && (stage = GameData.stage).exitRequested2 && stage.introStep == 20)
            {
                stage.introStep = 3;
                stage.clearScreen();
                stage.battleScene = null;
            }
            if(callback != null)
            {
                callback.onEvent(plyy, tag);
                callback = null;
            }
        }
    }

    /**
     * Runs the clamp and movement part of paint alone, without the lock-on, view-bounds and
     * timeout checks.
     */
    private void moveFree()
    {
        clampSpeed();
        int mx = 0;
        int my = 0;
        if(info.solid)
        {
            int mapx = GameData.player.posX;
            int mapy = GameData.player.posY;
            int vx = speedX;
            int vy = speedY;
            int dx = Math.abs(mapx - posX);
            int dy = Math.abs(mapy - posY);
            if(GameCanvas.lastUpdateTime - startTick < 1000L)
            {
                if(dx < dy)
                    speedX = speedX * Math.abs(mapx - posX) / Math.abs(mapy - posY);
                if(dy < dx)
                    speedY = speedY * Math.abs(mapy - posY) / Math.abs(mapx - posX);
            }
            int px = mapx;
            if(dx > speedX)
                px = posX + (mapx > posX ? speedX : -speedX);
            int py = mapy;
            if(dy > speedY)
                py = posY + (mapy > posY ? speedY : -speedY);
            if(px != mapx || py != mapy)
            {
                speedX = vx;
                speedY = vy;
                GameData.currentMenu.place(this, px, py);
            } else
            {
                if(GameData.script == null)
                    GameData.player.takeHit(this);
                else
                if(callback != null)
                {
                    callback.onEvent(dy, tag);
                    callback = null;
                }
                moving2 = false;
            }
        } else
        {
            if(horizontal)
                switch(direction)
                {
                case 0: // '\0'
                    mx = 0 + speedX;
                    my = 0 - speedY;
                    break;

                case 1: // '\001'
                    mx = 0 + speedX;
                    my = 0 + speedY;
                    break;

                case 2: // '\002'
                    mx = 0 - speedX;
                    my = 0 + speedY;
                    break;

                case 3: // '\003'
                    mx = 0 + speedX;
                    my = 0 + speedY;
                    break;
                }
            else
                switch(direction)
                {
                case 0: // '\0'
                    mx = 0 - speedX;
                    my = 0 - speedY;
                    break;

                case 1: // '\001'
                    mx = 0 + speedX;
                    my = 0 + speedY;
                    break;

                case 2: // '\002'
                    mx = 0 - speedX;
                    my = 0 + speedY;
                    break;

                case 3: // '\003'
                    mx = 0 + speedX;
                    my = 0 - speedY;
                    break;
                }
            drawX = posX + mx;
            drawY = posY + my;
            GameData.currentMenu.place(this, drawX, drawY);
        }
    }

    /**
     * For horizontal arrows, directions 0 and 1 put the smaller speed on X and the larger on Y,
     * while 2 and 3 reverse that. With vx 5 and vy 2, direction 0 gives (2,5). Other directions,
     * or diagonal arrows, keep the speeds as they are.
     */
    private void clampSpeed()
    {
        int vx = speedX;
        int vy = speedY;
        if(horizontal)
            switch(direction)
            {
            case 0: // '\0'
            case 1: // '\001'
                speedX = vx <= vy ? vx : vy;
                speedY = vx < vy ? vy : vx;
                break;

            case 2: // '\002'
            case 3: // '\003'
                speedX = vx < vy ? vy : vx;
                speedY = vx <= vy ? vx : vy;
                break;
            }
        // Solid arrows copy a zero speed from the other axis, so homing moves on both axes; (0,4)
        // becomes (4,4), and (0,0) stays (0,0).
        if(info.solid)
        {
            speedX = speedX != 0 ? speedX : speedY;
            speedY = speedY != 0 ? speedY : speedX;
        }
    }

    public final void faceTarget()
    {
        // Aiming applies only to visible, non-solid, blocking arrows.
        if(!info.visible || info.solid || !info.blocking)
            return;
        int relax = GameData.player.posX - posX;
        int relay = GameData.player.posY - posY;
        int absx = Math.abs(relax);
        int absy = Math.abs(relay);
        // Distances are floored at 1 so the ratio divisions below never divide by zero.
        if(absx == 0)
            absx++;
        if(absy == 0)
            absy++;
        horizontal = true;
        // Equal non-zero speeds switch the arrow to the diagonal table. Two zero speeds leave
        // nothing to scale, so it returns.
        if(speedX == speedY)
        {
            if(speedX == 0)
                return;
            horizontal = false;
        }
        if(horizontal)
        {
            clampSpeed();
            // Direction 0 rescales speedX from speedY by absx/absy and signs it toward the player.
            // With absx 30, absy 10 and speedY 4 it gives 12, made -12 when the player is left or
            // level. Direction 2 does the same for speedY, and other directions keep their speeds.
            switch(direction)
            {
            case 0: // '\0'
                speedX = absx * speedY / absy;
                speedX = GameData.player.posX - posX <= 0 ? -speedX : speedX;
                break;

            case 1: // '\001'
            default:
                break;

            case 2: // '\002'
                speedY = absy * speedX / absx;
                speedY = GameData.player.posY - posY <= 0 ? -speedY : speedY;
                break;
            }
            return;
        }
        // Picks the diagonal-table quadrant that points at the player. A zero offset on either
        // axis falls through to direction 1.
        if(relax < 0 && relay < 0)
            setDirection(0);
        else
        if(relax < 0 && relay > 0)
            setDirection(2);
        else
        if(relax > 0 && relay < 0)
            setDirection(3);
        else
            setDirection(1);
        // The speed on the longer axis is scaled by the distance ratio. With absx 20, absy 5 and
        // speedY 3 it gives speedX 12.
        if(absx > absy)
            speedX = absx * speedY / absy;
        else
            speedY = absy * speedX / absx;
    }

    /**
     * Reloads the actor from world's code and restarts at frame 0 of the new direction. resetAim
     * does the same but keeps the current direction.
     */
    public final void setDirection(int rot)
    {
        direction = rot;
        Engine.getInstance().loadActor(world.code, this);
        lookupValue = world.lookup(direction, 0);
        update();
    }

    public final void resetAim()
    {
        Engine.getInstance().loadActor(world.code, this);
        lookupValue = world.lookup(direction, 0);
        update();
    }

    /**
     * Set by setInfo and read by nearly every step; it must be set before moveTo or paint.
     */
    public ObjectInfo info;
    private int speedX;
    private int speedY;
    /**
     * Chooses which direction table paint and clampSpeed use; faceTarget recomputes it.
     */
    private boolean horizontal;
    /**
     * Compared against both lastUpdateTime (homing window) and playTicks (timeout).
     */
    public long startTick;
    /**
     * Cleared on arrival, on leaving the view, on timeout, or when advance reaches the alternate
     * sequence.
     */
    public boolean moving2;
    /**
     * Set once by tryLockOn; paint then swaps to the alternate frames.
     */
    public boolean targetSet;
}
