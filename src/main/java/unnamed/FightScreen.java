/*
 * Runs a 320×240 vertical-scrolling shooter minigame: a boss fight when constructed with
 * encounterType 0, otherwise a round that ends once enough falling fires have been destroyed. Each
 * render call applies the held key, advances the simulation through updateFight unless a dialog or
 * shop is busy, then draws background, boss, shots, player and HUD. Shots are int[5] records in
 * two fixed pools, minionShots for hostile shots and bossShots for the player's upward shots, each
 * tracked by a first/last index pair that addShot grows and removeDeadShots compacts. When the
 * fight ends, updateFight sets a game flag, pops this layer and releases the images.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Shot layout (int[5]):
 * [0] x << 16 | y
 * [1] hit points in the low 20 bits, negative = homing towards the player
 * [2] dx, [3] dy
 * [4] active << 24 | type << 16 | animation frame << 8 | hostile flag
 */
public final class FightScreen {
    /**
     * Counts fires whose type-6 destruction animation finished in drawShots; a non-boss fight ends
     * when it reaches maxDeaths.
     */
    private int deathCount;
    private Image healthIcon;
    private Image decorImage;
    /**
     * Drawn at the player position; its bounds, offset by playerX/playerY, are the area that
     * hostile shots test against in checkHit.
     */
    private Actor worldLayer = new Actor();
    /**
     * Drawn at targetX/targetY; its bounds become attackBox, the area the player's shots damage,
     * and setBossState swaps its lookupValue by phase.
     */
    private Actor playerSprite = new Actor();
    private Actor enemySprite = new Actor();
    /**
     * Only loadCommonAssets loads this, so it holds the sprite sheet for shot types 4 to 6 in
     * non-boss fights only.
     */
    private Actor fire = new Actor();
    private Image spikeImage;
    private Image spareImage;
    private Image altSpikeImage;
    private Image wallImage;
    private Image backImage;
    private Image frontImage;
    private Rect playerBounds = new Rect();
    private Rect attackBox = new Rect();
    private Rect bossBox = new Rect();
    /**
     * Scroll offsets advance by groundSpeed and skySpeed on every drawn frame and wrap to 0 once
     * they reach 120.
     */
    private int groundScroll;
    private int skyScroll;
    private int groundSpeed = 40;
    private int skySpeed = 20;
    /**
     * Boss sprite state, changed only through setBossState: 0 by default, 1 after the boss is hit,
     * 2 while the beam attack plays.
     */
    private int phase = 0;
    private char[] titleText;
    private Rect playerRect = new Rect();
    private int playerX = 160;
    private int playerY = 190;
    private int seed;
    /**
     * Read once at construction; subtracted from damageLimit, so it lowers every hit the player
     * takes.
     */
    private int playerAttack = GameData.player.defense;
    private int bossHp = 2000000;
    private int bossMaxHp = bossHp;
    /**
     * Half of this is subtracted from seed for each player shot that lands on the boss.
     */
    private int attackPower = 100;
    /**
     * Damage per hit before playerAttack is subtracted: 800 in the boss fight, set to 80 in the
     * constructor otherwise.
     */
    private int damageLimit = 800;
    private int bossHpPercent = 100;
    /**
     * Boss position; bossLeft and bossRight keep targetX between 150 and 170 once it moves, and
     * charge and burst shots start 52 pixels above targetY.
     */
    private int targetX = 160;
    private int targetY = 130;
    /**
     * Set by startCharge and never cleared in this class, so the charge origin is captured once
     * per fight.
     */
    private boolean chargeStarted;
    private int chargeX;
    private int chargeY;
    private int spareCounter;
    /**
     * Held until clearKey, so movePlayer repeats the same 10-pixel step on every render while a
     * key stays pending.
     */
    private int pendingKey;
    /**
     * Half the wall image width; it narrows the player's horizontal range and the fallers' spawn
     * range.
     */
    private int halfWidth;
    private int wallHeight;
    private boolean isBossFight;
    private int maxDeaths = 15;
    private int healthPercent = 100;
    /**
     * Starts at 1, so the first player volley is added when frame reaches 2, because updateFight
     * only adds shots on even frames.
     */
    private int frame = 1;
    /**
     * Only starting values; updateFight recomputes these and rewrites each template's position
     * before every addShot, so the packing here is never read.
     */
    private int attackLeftX = (playerX << 16) - 20;
    private int attackRightX = (playerX << 16) + 20;
    private int attackLowY = playerY - 20;
    private int attackY = playerY - 10;
    /**
     * Player shot templates: active, type 1, not hostile, moving 30 pixels up per step. Field [1]
     * keeps the initial playerY and only its non-negative sign is read, so these shots travel in a
     * straight line.
     */
    private int[] attackLeftShot = {attackLeftX | attackY, playerY, 0, -30, 16842752};
    private int[] attackMidShot = {playerX << 16 | attackLowY, playerY, 0, -30, 16842752};
    private int[] attackRightShot = {attackRightX | attackY, playerY, 0, -30, 16842752};
    /**
     * Falling fire template: 1000 hit points, 5 pixels down per step, type 4, hostile.
     */
    private int[] spawnShot = {0, 1000, 0, 5, 17039361};
    /**
     * Despite the name, this pool receives the player's non-hostile shots, while minionShots
     * receives every hostile shot.
     */
    private int[][] bossShots = new int[50][5];
    /**
     * Inclusive index ranges of the live part of each pool; addShot writes back the first values
     * it was given, so both stay 0 in the shown calls.
     */
    private int bossFirst;
    private int bossLast;
    private int[][] minionShots = new int[200][5];
    private int minionFirst;
    private int minionLast;

    public FightScreen(int encounterType) {
        this.titleText = "Yêu Tiên".toCharArray();
        MusicPlayer.getInstance().playSong("fight.mid");
        this.seed = GameData.player.rollDamage();
        // A critical roll (bit 31 set) is masked to its low 24 bits so seed is never negative. It is both
        // the damage the player deals to shot hit points and the base of the damage dealt to the
        // boss.
        if (this.seed < 0) {
            this.seed &= 0xffffff;
        }

        // Type 0 selects the boss fight and keeps damageLimit at 800; any other value gives the
        // fire round.
        if (encounterType == 0) {
            this.isBossFight = true;
            loadAllAssets();
            return;
        }

        this.damageLimit = 80;
        loadCommonAssets();
        // Seeds playerRect before the first frame; checkHit refreshes it from worldLayer before
        // each use.
        this.worldLayer.getBounds(this.playerRect);
    }

    /**
     * Adds five falling fires at random positions across the top half, each starting its animation
     * at a random frame so the fires do not flicker in step.
     */
    private void spawnFallers() {
        for (int k = 0; k < 5; k++) {
            // Packs x into the high 16 bits and y into the low 16 bits; x stays between halfWidth
            // + 2 and 320 - halfWidth so fires spawn between the walls.
            this.spawnShot[0] = GameData.randomRange(this.halfWidth + 2, 320 - this.halfWidth) << 16 | GameData.randomRange(0, 120);
            this.spawnShot[4] &= ~0xff00;
            this.spawnShot[4] |= GameData.randomRange(0, this.fire.frameLimit) << 8;
            addShot(this.minionShots, this.spawnShot, this.minionFirst, this.minionLast);
        }
    }

    // The boss beam hurts the player while it is shown.
    private void checkPlayerHit() {
        if (!this.isBossFight) {
            return;
        }

        // The beam only hurts while the boss is in state 2 and its sprite's phase counter reads
        // 16, the same frame on which drawActors paints the beam.
        if (this.phase == 2 && this.playerSprite.phase == 16) {
            // The hit strip is 6 pixels wide and 240 tall, starting at targetY; it is tested again
            // on every frame, so standing in the beam takes damage each frame.
            this.bossBox.set(this.targetX - 3, this.targetY, this.targetX + 3, this.targetY + 240);
            if (this.bossBox.intersects(this.playerRect) && !GameData.player.invulnerable) {
                int dmg;
                // Example: with damageLimit 800 and a defense of 50, each hit removes 750 from
                // slot; with a defense of 800 or more nothing is removed.
                if ((dmg = this.damageLimit - this.playerAttack) > 0) {
                    GameData.player.slot -= dmg;
                }

                this.healthPercent = GameData.player.slot * 100 / GameData.player.extra;
                if (GameData.player.slot <= 0) {
                    // hp at or below zero opens the stage dialog's revive offer (page 109). updateFight
                    // also stops advancing once hp is not positive.
                    GameData.stage.messageBox.pageIndex = 109;
                    GameData.stage.messageBox.showChoice(TextTable.getInstance().getText((short) 132));
                }
            }
        }
    }

    private void drawBossHud(Graphics g) {
        if (!this.isBossFight) {
            return;
        }

        // The boss HP bar is 260 pixels wide, so at bossHpPercent 37 the fill is 260 * 37 / 100 =
        // 96 pixels.
        drawBar(g, 30, 210, 260, 5, this.bossHpPercent);
        BitmapFont.getInstance().drawOutlined(g, this.titleText, 30, 190, 15343360, 0);
    }

    private void drawPlayerHud(Graphics g) {
        drawBar(g, 20, 20, 100, 5, this.healthPercent);
        g.drawImage(this.healthIcon, 20, 13, 24);
    }

    private void drawDeathCount(Graphics g) {
        if (this.isBossFight) {
            return;
        }

        g.setColor(16711680);
        // Shown only in the fire round, where deathCount drives the exit condition.
        BitmapFont.getInstance().drawAligned(g, (new StringBuffer()).append("Số lần chết:").append(this.deathCount).toString(), 20, 50, 0);
    }

    /**
     * Loads what the fire round needs: the player layer, wall and background images, the fire
     * actor, the shot image and the health icon. The boss sprites and spike image stay unloaded,
     * which is enough because only boss code creates spike shots.
     */
    private void loadCommonAssets() {
        ImageCache ix = ImageCache.getInstance();

        // An exception stops loading at that step and is ignored, so fields after it keep their
        // previous values.
        try {
            Engine.getInstance().loadActor((short) 1, this.worldLayer);
            this.worldLayer.lookupValue = 49;
            this.worldLayer.update();
            this.wallImage = ix.getImage((short) 195);
            this.backImage = ix.getImage((short) 194);
            this.frontImage = ix.getImage((short) 196);
            this.fire = new Actor();
            Engine.getInstance().loadActor((short) 16, this.fire);
            this.fire.update();
            this.decorImage = ix.getImage((short) 197);
            this.healthIcon = ix.getImage((short) 238);
            // halfWidth and wallHeight are needed before the first drawScrollingBackground, which
            // splits the wall image in two halves.
            this.halfWidth = this.wallImage.getWidth() >> 1;
            this.wallHeight = this.wallImage.getHeight();
        } catch (Exception ignored) {
        }
    }

    /**
     * Loads the boss fight assets, including both boss sprites and the spike image, but not the
     * fire actor, since fire shots are only spawned in the fire round.
     */
    private void loadAllAssets() {
        ImageCache ix = ImageCache.getInstance();

        try {
            Engine.getInstance().loadActor((short) 1, this.worldLayer);
            this.worldLayer.lookupValue = 49;
            this.worldLayer.update();
            Engine.getInstance().loadActor((short) 105, this.playerSprite);
            this.playerSprite.lookupValue = 0;
            this.playerSprite.update();
            Engine.getInstance().loadActor((short) 42, this.enemySprite);
            this.enemySprite.lookupValue = 1;
            this.enemySprite.update();
            this.wallImage = ix.getImage((short) 195);
            this.backImage = ix.getImage((short) 194);
            this.frontImage = ix.getImage((short) 196);
            this.spikeImage = ix.getImage((short) 207);
            // Both spike types draw the same image. releaseImages unloads it once, through
            // spikeImage.
            this.altSpikeImage = this.spikeImage;
            this.decorImage = ix.getImage((short) 197);
            this.healthIcon = ix.getImage((short) 238);
            this.halfWidth = this.wallImage.getWidth() >> 1;
            this.wallHeight = this.wallImage.getHeight();
        } catch (Exception ignored) {
        }
    }

    /**
     * Keys go first to an active message box, then to a busy shop; only when neither takes them do
     * they become the pending movement key.
     */
    public final void handleKey(int key) {
        if (GameData.stage.messageBox.isActive()) {
            GameData.stage.messageBox.dispatchKey(key);
            return;
        }

        if (GameData.shop != null && GameData.shop.isBusy()) {
            GameData.shop.handleKeyCode(key);
            return;
        }

        this.pendingKey = key;
    }

    public final void clearKey() {
        this.pendingKey = 0;
    }

    /**
     * Emits one of 15 radial shots from the captured charge point; slot is reduced to 0 to 15 and
     * entry 15 is null, which addShot ignores. Example: slot 19 gives 19 & 15 = 3, a shot moving
     * (6, 0) each step.
     */
    private void fireChargeShot(int slot) {
        // Each shot has zero hit points, so checkHit cannot destroy it, and its type 3 draws
        // altSpikeImage.
        int[][] shots = new int[][]{{this.chargeX << 16 | this.chargeY & '\uffff', 0, 0, 7, 16973825}, {this.chargeX << 16 | this.chargeY & '\uffff', 0, 5, 5, 16973825}, {this.chargeX << 16 | this.chargeY & '\uffff', 0, 6, 3, 16973825}, {this.chargeX << 16 | this.chargeY & '\uffff', 0, 6, 0, 16973825}, {this.chargeX << 16 | this.chargeY & '\uffff', 0, 6, -3, 16973825}, {this.chargeX << 16 | this.chargeY & '\uffff', 0, 5, -5, 16973825}, {this.chargeX << 16 | this.chargeY & '\uffff', 0, 3, -6, 16973825}, {this.chargeX << 16 | this.chargeY & '\uffff', 0, 0, -7, 16973825}, {this.chargeX << 16 | this.chargeY & '\uffff', 0, -3, -6, 16973825}, {this.chargeX << 16 | this.chargeY & '\uffff', 0, -5, -5, 16973825}, {this.chargeX << 16 | this.chargeY & '\uffff', 0, -6, -3, 16973825}, {this.chargeX << 16 | this.chargeY & '\uffff', 0, -7, 0, 16973825}, {this.chargeX << 16 | this.chargeY & '\uffff', 0, -6, 3, 16973825}, {this.chargeX << 16 | this.chargeY & '\uffff', 0, -5, 5, 16973825}, {this.chargeX << 16 | this.chargeY & '\uffff', 0, -3, 6, 16973825}, null};
        addShot(this.minionShots, shots[slot & 15], this.minionFirst, this.minionLast);
    }

    /**
     * Run when the fight ends; altSpikeImage shares spikeImage, so it is not unloaded separately.
     */
    private void releaseImages() {
        ImageCache ix = ImageCache.getInstance();
        ix.unloadImage(this.wallImage);
        ix.unloadImage(this.backImage);
        ix.unloadImage(this.decorImage);
        ix.unloadImage(this.spikeImage);
        ix.unloadImage(this.frontImage);
        ix.unloadImage(this.healthIcon);
        this.playerSprite.despawn();
        this.enemySprite.despawn();
        this.fire.despawn();
    }

    /**
     * Returns early when the state is unchanged, so repeated hits do not restart the hit
     * animation; otherwise it selects the sprite variant and restarts it with update.
     */
    private void setBossState(int state) {
        if (this.phase == state) {
            return;
        }

        switch (state) {
            case 0:
                this.playerSprite.lookupValue = 0;
                break;
            case 1:
                this.playerSprite.lookupValue = 2;
                break;
            case 2:
                this.playerSprite.lookupValue = 3;
                break;
            default:
                break;
        }

        this.phase = state;
        this.playerSprite.update();
    }

    /**
     * Handles one shot position. A hostile shot (flag set) is tested against the player's area. A
     * player shot first tests the boss attack box, then every live hostile shot in minionShots.
     * Returns true when the shot should be removed.
     */
    private boolean checkHit(int x, int y, boolean attackerIsPlayer) {
        if (attackerIsPlayer) {
            this.worldLayer.getBounds(this.playerRect);
            this.playerRect.offset(this.playerX, this.playerY);
            boolean hit;
            if (this.isBossFight) {
                hit = this.playerRect.contains(x, y);
            } else {
                // In the fire round the point is moved up 16 pixels before testing, e.g. a shot at
                // y 206 is tested at y 190.
                hit = this.playerRect.contains(x, y - 16);
            }

            if (hit && !GameData.player.invulnerable) {
                int dmg;
                if ((dmg = this.damageLimit - this.playerAttack) > 0) {
                    GameData.player.slot -= dmg;
                }

                this.healthPercent = GameData.player.slot * 100 / GameData.player.extra;
                if (GameData.player.slot <= 0) {
                    GameData.stage.messageBox.pageIndex = 109;
                    GameData.stage.messageBox.showChoice(TextTable.getInstance().getText((short) 132));
                }
            }

            return hit;
        }

        // The boss box counts first, so one player shot damages the boss and does not also hit a
        // nearby hostile shot.
        if (!this.attackBox.isEmpty() && this.attackBox.contains(x, y)) {
            int dmg;
            // Example: seed 300 and attackPower 100 give 300 - 50 = 250 damage; a seed under 50
            // deals 0.
            if ((dmg = this.seed - (this.attackPower >> 1)) < 0) {
                dmg = 0;
            }

            this.bossHp -= dmg;
            if (this.bossHp < 0) {
                this.bossHp = 0;
            }

            // bossHp * 100 stays within int range for a maximum of 2,000,000; after one 250 hit
            // the percentage is 1,999,750 * 100 / 2,000,000 = 99 with integer division.
            this.bossHpPercent = this.bossHp * 100 / this.bossMaxHp;
            // The beam state is not interrupted by hits; otherwise the boss switches to its hit
            // animation.
            if (this.phase != 2) {
                setBossState(1);
            }

            return true;
        }

        if (rangeSize(this.minionShots, this.minionFirst, this.minionLast) == 0) {
            return false;
        }

        for (int i = this.minionFirst; i <= this.minionLast; ++i) {
            if (!isInactive(this.minionShots[i])) {
                int entX = this.minionShots[i][0] >> 16 & '\uffff';
                int entY = this.minionShots[i][0] & '\uffff';
                // Only shots with nonzero hit points can be shot down, so zero-HP burst and charge
                // shots pass through player fire.
                int entLife = this.minionShots[i][1] & 1048575;
                int effectType = this.minionShots[i][4] >> 16 & 255;
                // Nearness is a box test: both axis distances must be under 10 pixels.
                if (entLife != 0 && isNear(x, y, entX, entY)) {
                    int left;
                    if ((left = entLife - this.seed) < 0) {
                        left = 0;
                    }

                    // Keeps the top 4 bits, including the sign that marks homing shots, and
                    // replaces the hit points with the remainder.
                    this.minionShots[i][1] &= 0xf0000000;
                    this.minionShots[i][1] |= left;
                    // In the fire round a hit fire switches to type 5 with frame 0, a short flash
                    // after which drawShots turns it back into type 4.
                    if (effectType == 4 && !this.isBossFight) {
                        this.minionShots[i][4] &= ~0xff0000;
                        this.minionShots[i][4] |= 0x50000;
                        this.minionShots[i][4] &= ~0xff00;
                    }

                    // A fire with no hit points left becomes type 6, the destruction animation,
                    // and stops moving; drawShots counts it in deathCount when that animation
                    // ends.
                    if (left <= 0) {
                        this.minionShots[i][4] &= ~0xff0000;
                        this.minionShots[i][4] |= 0x60000;
                        this.minionShots[i][4] &= ~0xff00;
                        this.minionShots[i][2] = 0;
                        this.minionShots[i][3] = 0;
                    }

                    return true;
                }
            }
        }

        return false;
    }

    private static boolean isNear(int ax, int ay, int bx, int by) {
        return Math.abs(ax - bx) < 10 && Math.abs(ay - by) < 10;
    }

    /**
     * Draws a black frame 11 pixels tall, an inner 7-pixel band, a fill of width * percent / 100
     * pixels and a 1-pixel white line along the top edge.
     */
    private static void drawBar(Graphics g, int x, int y, int width, int height, int percent) {
        g.setColor(0);
        g.fillRect(x - 2, y - 3, width + 4, 11);
        g.setColor(5973119);
        g.fillRect(x - 1, y - 1, width + 2, 7);
        g.setColor(15343360);
        g.fillRect(x, y, width * percent / 100, 5);
        g.setColor(16777215);
        g.fillRect(x - 2, y - 3, width + 4, 1);
    }

    // Deactivates every shot that hit its target.
    private void updateBullets(int[][] shots, int first, int last) {
        // Only the shot that hit is deactivated; a fire hit by a player shot stays active and just
        // loses hit points inside checkHit.
        if (rangeSize(shots, first, last) == 0) {
            return;
        }

        for (int k = first; k <= last; ++k) {
            if (!isInactive(shots[k])) {
                int x = shots[k][0] >> 16 & '\uffff';
                int y = shots[k][0] & '\uffff';
                boolean hostile = (shots[k][4] & 255) == 1;
                if (checkHit(x, y, hostile)) {
                    shots[k][4] &= 16777215;
                }
            }
        }
    }

    /**
     * Draws the boss and, in state 2, the beam; in state 1 draws the second sprite at one of three
     * offsets chosen by frame; then advances the boss animation and returns to state 0 once a
     * non-default animation ends.
     */
    private void drawActors(Graphics g) {
        if (!this.isBossFight) {
            return;
        }

        this.playerSprite.draw(g, -this.targetX, -this.targetY);
        if (this.phase == 2) {
            // The beam starts 52 pixels above targetY, the same height that burst and charge shots
            // spawn from, and is painted as four nested bands narrowing from 24 to 18 pixels.
            int yClip = this.targetY - 52;
            int aimX = this.targetX - 8;
            if (this.playerSprite.phase == 16) {
                g.setColor(14622755);
                g.fillRect(aimX - 3, yClip, 24, 240);
                g.setColor(16479777);
                g.fillRect(aimX - 2, yClip, 22, 240);
                g.setColor(16764771);
                g.fillRect(aimX - 1, yClip, 20, 240);
                g.setColor(16777215);
                g.fillRect(aimX, yClip, 18, 240);
            }
        }

        if (this.phase == 1) {
            // frame is folded into a 17-step cycle; for steps 5, 6 and 12 the second sprite is not
            // drawn at all.
            int s = this.frame > 17 ? this.frame % 17 : this.frame;
            if (s < 5) {
                this.enemySprite.draw(g, -this.targetX, -this.targetY + 50);
            }

            if (s >= 7 && s < 12) {
                this.enemySprite.draw(g, -this.targetX - 30, -this.targetY + 30);
            }

            if (s > 12) {
                this.enemySprite.draw(g, -this.targetX + 30, -this.targetY + 30);
            }

            if (this.enemySprite.isDone()) {
                this.enemySprite.update();
            } else {
                this.enemySprite.stepPhase();
            }
        }

        // A finished animation in state 1 or 2 reverts to state 0; in state 0 it restarts, so the
        // default animation loops.
        if (this.playerSprite.isDone()) {
            if (this.phase != 0) {
                setBossState(0);
                return;
            }

            this.playerSprite.update();
            return;
        }

        this.playerSprite.stepPhase();
    }

    /**
     * Right and left use the negative game-key codes -4 and -3 or keypad codes 54 and 52, down and
     * up use -2 and -1 or 56 and 50; each step is 10 pixels, keeping x between the walls and y
     * between 10 and 230.
     */
    private void movePlayer() {
        switch (this.pendingKey) {
            case -4:
            case 54:
                if (this.playerX < 310 - this.halfWidth) {
                    this.playerX += 10;
                }
                break;
            case -3:
            case 52:
                if (this.playerX > 10 + this.halfWidth) {
                    this.playerX -= 10;
                }
                break;
            case -2:
            case 56:
                if (this.playerY < 230) {
                    this.playerY += 10;
                }
                break;
            case -1:
            case 50:
                if (this.playerY > 10) {
                    this.playerY -= 10;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Tiles the background image down from skyScroll and up from it, alternating plain draws with
     * ImageUtil transform 2 copies, then tiles the wall halves and front image the same way from
     * groundScroll, and finally advances both scroll offsets.
     */
    private void drawScrollingBackground(Graphics g) {
        int sky = this.backImage.getHeight();
        // The clip is reset to the full screen because the ImageUtil helpers called below may
        // narrow it.
        g.setClip(0, 0, 320, 240);
        int frontW = this.frontImage.getWidth();
        int frontH = this.frontImage.getHeight();

        int parity = 0;
        int y;
        for (y = this.skyScroll; y < 240; y += sky) {
            if ((parity & 1) == 1) {
                // Anchor 17 is HCENTER | TOP, so downward tiles hang below y; the upward loop uses
                // 33, HCENTER | BOTTOM, so its tiles end at y.
                g.drawImage(this.backImage, 160, y, 17);
            } else {
                ImageUtil.drawImageRegion(g, this.backImage, 0, 0, this.backImage.getWidth(), this.backImage.getHeight(), 2, 160, y, 17);
            }

            ++parity;
        }

        parity = 1;

        // Starts with parity 1 so the first upward tile uses the opposite variant from the first
        // downward tile, keeping the alternation continuous across skyScroll.
        for (y = this.skyScroll; y >= 0; y -= sky) {
            if ((parity & 1) == 1) {
                g.drawImage(this.backImage, 160, y, 33);
            } else {
                ImageUtil.drawImageRegion(g, this.backImage, 0, 0, this.backImage.getWidth(), this.backImage.getHeight(), 2, 160, y, 33);
            }

            ++parity;
        }

        parity = 0;

        for (y = this.groundScroll; y < 240; y += sky) {
            if ((parity & 1) == 1) {
                ImageUtil.drawClipped(g, this.wallImage, 0, y, 0, 0, this.halfWidth, this.wallHeight);
                // The wall image is split: its left half is drawn at the left screen edge and its
                // right half at 320 - halfWidth.
                ImageUtil.drawClipped(g, this.wallImage, 320 - this.halfWidth, y, this.halfWidth, 0, this.halfWidth, this.wallHeight);
                g.drawImage(this.frontImage, 0, y, 0);
            } else {
                ImageUtil.drawClipped(g, this.wallImage, 320 - this.halfWidth, y, this.halfWidth, 0, this.halfWidth, this.wallHeight);
                ImageUtil.drawImageRegion(g, this.wallImage, this.halfWidth, 0, this.halfWidth, this.wallHeight, 2, 0, y, 0);
                ImageUtil.drawImageRegion(g, this.frontImage, 0, 0, frontW, frontH, 2, 320, y, 24);
            }

            ++parity;
        }

        parity = 1;

        for (y = this.groundScroll; y >= 0; y -= sky) {
            if ((parity & 1) == 1) {
                ImageUtil.drawClipped(g, this.wallImage, 0, y - this.wallHeight, 0, 0, this.halfWidth, this.wallHeight);
                ImageUtil.drawClipped(g, this.wallImage, 320 - this.halfWidth, y - this.wallHeight, this.halfWidth, 0, this.halfWidth, this.wallHeight);
                g.drawImage(this.frontImage, 0, y - this.wallHeight, 0);
            } else {
                ImageUtil.drawClipped(g, this.wallImage, 320 - this.halfWidth, y - this.wallHeight, this.halfWidth, 0, this.halfWidth, this.wallHeight);
                ImageUtil.drawImageRegion(g, this.wallImage, this.halfWidth, 0, this.halfWidth, this.wallHeight, 2, 0, y - this.wallHeight, 0);
                ImageUtil.drawImageRegion(g, this.frontImage, 0, 0, frontW, frontH, 2, 320, y - this.wallHeight, 24);
            }

            ++parity;
        }

        // Example: groundScroll steps 0, 40, 80, then 120 wraps to 0; skyScroll steps by 20 and
        // wraps after 100.
        this.groundScroll += this.groundSpeed;
        this.skyScroll += this.skySpeed;
        if (this.groundScroll >= 120) {
            this.groundScroll = 0;
        }

        if (this.skyScroll >= 120) {
            this.skyScroll = 0;
        }
    }

    /**
     * Movement is applied before the dialog check, so a pending key moves the player even while a
     * message box or shop is open.
     */
    public final void render(Graphics g) {
        movePlayer();
        // The simulation pauses while a dialog or shop is up, but the scene is still redrawn
        // beneath it.
        if (!GameData.stage.messageBox.isActive() && !GameData.shop.isBusy()) {
            updateFight();
        }

        drawScrollingBackground(g);
        drawActors(g);
        drawShots(g, this.minionShots, this.minionFirst, this.minionLast);
        drawShots(g, this.bossShots, this.bossFirst, this.bossLast);
        drawPlayer(g);
        drawDeathCount(g);
        drawBossHud(g);
        drawPlayerHud(g);
        // Dialog and shop are drawn last so they cover the fight; a message box opened from inside
        // the shop is painted again on top of the shop.
        if (GameData.stage.messageBox.isActive()) {
            GameData.stage.messageBox.handleKeyInput();
            GameData.stage.messageBox.paint(g);
        }

        if (GameData.shop.isBusy()) {
            GameData.shop.render(g);
            if (GameData.stage.messageBox.isActive()) {
                GameData.stage.messageBox.handleKeyInput();
                GameData.stage.messageBox.paint(g);
            }
        }
    }

    private void moveDown() {
        if (this.playerY < 230) {
            this.playerY += 10;
        }
    }

    private void moveLeft() {
        if (this.playerX > 10 + this.halfWidth) {
            this.playerX -= 10;
        }
    }

    private void moveRight() {
        if (this.playerX < 310 - this.halfWidth) {
            this.playerX += 10;
        }
    }

    private void moveUp() {
        if (this.playerY > 10) {
            this.playerY -= 10;
        }
    }

    /**
     * Draws the player layer and, while invulnerable with no dialog or shop open, an overlay
     * animation; during that time this screen advances GameCanvas.tickCount itself.
     */
    private void drawPlayer(Graphics g) {
        this.worldLayer.draw(g, -this.playerX, -this.playerY);
        if (GameData.player.invulnerable && !GameData.shop.isBusy() && !GameData.stage.messageBox.isActive()) {
            ++GameCanvas.tickCount;
            GameData.player.mountAnimB.phase = 0;
            GameData.player.mountAnimB.lockStep = 0;
            GameData.player.mountAnimB.draw(g, -this.playerX, -this.playerY);
            GameData.player.mountAnimB.updateArrow();
            // Invulnerability ends once tickCount - invulnStart reaches invulnDuration; the start
            // and duration are reset so the check does not fire again.
            if (GameCanvas.tickCount - GameData.player.invulnStart >= GameData.player.invulnDuration) {
                GameData.player.invulnerable = false;
                GameData.player.invulnStart = 0;
                GameData.player.invulnDuration = 0;
            }
        }
    }

    /**
     * Fire round: 5 fallers every 32 frames, since (frame & 31) < 2 with an even frame only holds
     * when frame & 31 is 0. The boss waits until frame 30, then mixes bursts, one charge, beams
     * and sideways drift.
     */
    private void spawnAttacks() {
        if (!this.isBossFight) {
            if ((this.frame & 31) < 2 && (this.frame & 1) == 0) {
                spawnFallers();
            }
            return;
        }

        if (this.frame < 30) {
            return;
        }

        // Holds on even frames whose low five bits are 0 to 10, so six bursts of seven shots come
        // in each 32-frame window.
        if ((this.frame & 31) < 12 && (this.frame & 1) == 0) {
            spawnBurst();
        }

        // Bit 64 is clear at frame 30, so the charge point is captured on the first active boss
        // frame.
        if ((this.frame & 64) == 0 && !this.chargeStarted) {
            startCharge();
        }

        // Every 100th frame starts the beam, unless the boss is already in state 2.
        if (this.frame % 100 == 0) {
            setBossState(2);
        }

        // Charge shots fire during the first 64 frames of each 256-frame cycle, one per frame
        // using frame & 31 as the slot.
        if (this.chargeStarted && (this.frame & 255) < 64) {
            fireChargeShot(this.frame & 31);
        }

        // In each 50-frame cycle the boss drifts left 5 pixels per frame for 10 frames, right for
        // the next 10, and holds still for the remaining 30.
        if (this.frame % 50 < 10) {
            bossLeft();
            return;
        }

        if (this.frame % 50 < 20) {
            bossRight();
        }
    }

    private void bossLeft() {
        this.targetX -= 5;
        if (this.targetX < 150) {
            this.targetX = 150;
        }
    }

    private void bossRight() {
        this.targetX += 5;
        if (this.targetX > 170) {
            this.targetX = 170;
        }
    }

    /**
     * One simulation step: refresh the health percentage, handle a defeated boss, add the player's
     * volley, spawn enemy attacks, move, collide, compact, and test the end condition.
     */
    private void updateFight() {
        this.healthPercent = GameData.player.slot * 100 / GameData.player.extra;
        // The fight stops advancing while hp is not positive, leaving the revive dialog opened by
        // the hit code in charge.
        if (GameData.player.slot <= 0) {
            return;
        }

        // The boss is defeated once bossHp reaches 0; the exit steps run before any new shots are
        // added.
        if (this.isBossFight && this.bossHp <= 0) {
            GameData.setValue("Qua cửa trò chơi", 1);
            GameCanvas.popLayer();
            ((GameScreen) GameData.stage).paused = false;
            if (GameData.stage.menu != null) {
                GameData.stage.menu.onEvent(0, null);
            }
            releaseImages();
            return;
        }

        // The player fires three shots on every even frame: one 20 pixels above the player and two
        // 10 pixels above, 10 pixels to either side.
        if ((this.frame & 1) == 0) {
            this.attackLeftX = this.playerX - 10 << 16;
            this.attackRightX = this.playerX + 10 << 16;
            this.attackLowY = this.playerY - 20;
            this.attackY = this.playerY - 10;
            this.attackLeftShot[0] = this.attackLeftX | this.attackY;
            this.attackRightShot[0] = this.attackRightX | this.attackY;
            this.attackMidShot[0] = this.playerX << 16 | this.attackLowY;
            addShot(this.bossShots, this.attackLeftShot, this.bossFirst, this.bossLast);
            addShot(this.bossShots, this.attackMidShot, this.bossFirst, this.bossLast);
            addShot(this.bossShots, this.attackRightShot, this.bossFirst, this.bossLast);
        }

        spawnAttacks();
        ++this.frame;
        moveShots(this.minionShots, this.minionFirst, this.minionLast);
        moveShots(this.bossShots, this.bossFirst, this.bossLast);
        // attackBox is only filled in the boss fight, from the boss sprite's bounds, and is then
        // moved to the boss position.
        if (this.isBossFight) {
            this.playerSprite.getBounds(this.attackBox);
        }

        this.worldLayer.getBounds(this.playerBounds);
        if (!this.attackBox.isEmpty()) {
            this.attackBox.offset(this.targetX, this.targetY);
        }

        // Collisions run after movement, so hits are judged at this frame's new positions.
        updateBullets(this.minionShots, this.minionFirst, this.minionLast);
        updateBullets(this.bossShots, this.bossFirst, this.bossLast);
        checkPlayerHit();
        // Compaction runs after the hit checks, so shots deactivated this frame leave the pools
        // before they are next drawn.
        removeDeadShots();
        // Exit path for the fire round: once maxDeaths fires have been destroyed, the same flag,
        // layer pop and cleanup as a boss defeat run.
        if (this.isBossFight && this.bossHp < 0 || !this.isBossFight && this.deathCount >= this.maxDeaths) {
            GameData.setValue("Qua cửa trò chơi", 1);
            GameCanvas.popLayer();
            ((GameScreen) GameData.stage).paused = false;
            if (GameData.stage.menu != null) {
                GameData.stage.menu.onEvent(0, null);
            }
            releaseImages();
        }
    }

    private void startCharge() {
        this.chargeStarted = true;
        this.chargeX = this.targetX;
        this.chargeY = this.targetY - 52;
    }

    private void spawnBurst() {
        int i = this.targetX << 16 | this.targetY - 52;
        // Seven hostile type-2 shots with zero hit points, all moving 20 pixels down per step and
        // spreading sideways by -20 to 20.
        int[][] shots1 = new int[][]{{i, 0, 5, 20, 16908289}, {i, 0, -5, 20, 16908289}, {i, 0, 0, 20, 16908289}, {i, 0, 20, 20, 16908289}, {i, 0, -20, 20, 16908289}, {i, 0, 10, 20, 16908289}, {i, 0, -10, 20, 16908289}};

        for (int k = 0; k < shots1.length; ++k) {
            addShot(this.minionShots, shots1[k], this.minionFirst, this.minionLast);
        }
    }

    private void moveShot(int[] shots) {
        if (isInactive(shots)) {
            return;
        }

        int x = shots[0] >> 16 & '\uffff';
        int y = shots[0] & '\uffff';
        int xm = shots[2];
        int ym = shots[3];
        if (shots[1] >= 0) {
            shots[0] = x + xm << 16 | y + ym & '\uffff';
            return;
        }

        // Homing shots close in on the player.
        if (Math.abs(x - this.playerX) <= xm) {
            x = this.playerX;
        } else if (x > this.playerX) {
            x -= xm;
        } else if (x < this.playerX) {
            x += xm;
        }

        if (Math.abs(y - this.playerY) <= ym) {
            y = this.playerY;
        } else if (y > this.playerY) {
            y -= ym;
        } else if (y < this.playerY) {
            y += ym;
        }

        shots[0] = x << 16 | y & '\uffff';
    }

    /**
     * The active flag is the top byte of field [4]; clearing it with & 0xFFFFFF is how every path
     * in this class removes a shot.
     */
    private static boolean isInactive(int[] shot) {
        return shot[4] >>> 24 == 0;
    }

    /**
     * Moves every active shot in the range. Non-negative field [1] means straight motion by (dx,
     * dy); negative means homing, where dx and dy become per-axis step sizes towards the player.
     */
    private void moveShots(int[][] shots, int first, int last) {
        if (rangeSize(shots, first, last) == 0) {
            return;
        }

        for (int k = first; k <= last; ++k) {
            int[] ship = shots[k];
            if (!isInactive(ship)) {
                int x = ship[0] >> 16 & '\uffff';
                int y = ship[0] & '\uffff';
                int xm = ship[2];
                int ym = ship[3];
                if (ship[1] >= 0) {
                    x += xm;
                    y += ym;
                } else {
                    // Example for homing: x 100, playerX 160, step 5 gives 105; once the gap is at
                    // most 5, x snaps onto playerX.
                    if (Math.abs(x - this.playerX) <= xm) {
                        x = this.playerX;
                    } else if (x > this.playerX) {
                        x -= xm;
                    } else if (x < this.playerX) {
                        x += xm;
                    }

                    if (Math.abs(y - this.playerY) <= ym) {
                        y = this.playerY;
                    } else if (y > this.playerY) {
                        y -= ym;
                    } else if (y < this.playerY) {
                        y += ym;
                    }
                }

                // Coordinates are repacked with y masked to 16 bits, so a shot moving above the
                // top edge wraps to a large y, e.g. y 5 with dy -30 becomes 65,511, and
                // isOutOfBounds then removes it.
                ship[0] = x << 16 | y & '\uffff';
            }
        }
    }

    /**
     * A shot is on screen only while x is in 0 to 319 and y in 0 to 239 after unpacking both as
     * 16-bit unsigned values.
     */
    private static boolean isOutOfBounds(int[] shot) {
        int x = shot[0] >> 16 & '\uffff';
        int y = shot[0] & '\uffff';
        return !(x >= 0 && x < 320 && y >= 0 && y < 240);
    }

    // Compacts both shot lists by moving the last entry into each dead slot.
    private void removeDeadShots() {
        int k;
        for (k = this.bossFirst; k <= this.bossLast; ++k) {
            if (isInactive(this.bossShots[k]) || isOutOfBounds(this.bossShots[k])) {
                // Copying the last entry into the dead slot and stepping k back makes the moved
                // entry be checked too; an entry dropped past last is deactivated so it is not
                // treated as live.
                if (k < this.bossLast) {
                    System.arraycopy(this.bossShots[this.bossLast], 0, this.bossShots[k], 0, this.bossShots[k].length);
                    this.bossShots[this.bossLast][4] &= 16777215;
                    --this.bossLast;
                    --k;
                } else {
                    // The final slot is only deactivated, not dropped from the range; rangeSize
                    // and the loops skip inactive entries.
                    this.bossShots[this.bossLast][4] &= 16777215;
                }
            }
        }

        for (k = this.minionFirst; k <= this.minionLast; ++k) {
            if (isInactive(this.minionShots[k]) || isOutOfBounds(this.minionShots[k])) {
                if (k < this.minionLast) {
                    System.arraycopy(this.minionShots[this.minionLast], 0, this.minionShots[k], 0, this.minionShots[k].length);
                    this.minionShots[this.minionLast][4] &= 16777215;
                    --this.minionLast;
                    --k;
                } else {
                    this.minionShots[this.minionLast][4] &= 16777215;
                }
            }
        }
    }

    /**
     * Counts entries from first to last inclusive; when first equals last the single slot counts
     * only if active, so an emptied pool reports 0.
     */
    private static int rangeSize(int[][] arr, int first, int last) {
        if (first < last) {
            return last - first + 1;
        }

        if (first == last) {
            if (isInactive(arr[first])) {
                return 0;
            }
            return 1;
        }

        return arr.length - 1 - first + 1 + last;
    }

    /**
     * Puts a new shot into the pool's first slot when the range is one inactive slot, otherwise
     * appends it after end, writing only while that index is below length - 1 (198 for
     * minionShots, 48 for bossShots).
     */
    private void addShot(int[][] activeArr, int[] newBullet, int start, int end) {
        if (newBullet == null) {
            return;
        }

        boolean isEnemyBullet = (newBullet[4] & 255) == 1;
        if (start == end && activeArr[start][4] >> 24 == 0) {
            System.arraycopy(newBullet, 0, activeArr[start], 0, newBullet.length);
        } else {
            ++end;
            if (end < activeArr.length - 1) {
                System.arraycopy(newBullet, 0, activeArr[end], 0, newBullet.length);
            }
        }

        // The new shot's hostile flag, not the array passed in, picks which range fields are
        // updated; in the shown calls hostile shots always go to minionShots and the player's
        // shots to bossShots.
        if (isEnemyBullet) {
            this.minionFirst = start;
            this.minionLast = end;
            return;
        }

        this.bossFirst = start;
        this.bossLast = end;
    }

    /**
     * Draws each active shot by type, 0 and 1 as decorImage, 2 and 3 as spike images, 4 to 6 from
     * the fire sheet, and advances the animation state of fire types while drawing.
     */
    private void drawShots(Graphics g, int[][] shots, int first, int last) {
        if (rangeSize(shots, first, last) == 0) {
            return;
        }

        for (int k = first; k <= last; ++k) {
            int[] shot = shots[k];
            if (shot != null && !isInactive(shot)) {
                int xm = shot[0] >> 16 & '\uffff';
                int ym = shot[0] & '\uffff';
                int type = shot[4] >> 16 & 255;
                int frame = shot[4] >> 8 & 255;
                Image img = this.decorImage;
                if (type != 0 && type != 1) {
                    if (type == 2) {
                        img = this.spikeImage;
                    } else if (type == 3) {
                        img = this.altSpikeImage;
                    } else {
                        // Type 4 cycles through animation frames 0 to 3 of sprite sequence 1 for
                        // as long as the fire lives.
                        if (type == 4) {
                            this.fire.spriteSheet.draw(g, 1, frame, xm, ym, this.fire);
                            if (++frame > 3) {
                                frame = 0;
                            }

                            shot[4] &= ~0xff00;
                            shot[4] |= frame << 8;
                            continue;
                        }

                        // Type 5 shows frames 0 and 1, then reverts to type 4 with frame 0, ending
                        // the hit flash.
                        if (type == 5) {
                            this.fire.spriteSheet.draw(g, 13, frame, xm, ym, this.fire);
                            if (++frame > 1) {
                                shot[4] &= ~0xff00;
                                shot[4] &= ~0xff0000;
                                shot[4] |= 0x40000;
                                continue;
                            }

                            shot[4] &= ~0xff00;
                            shot[4] |= frame << 8;
                            continue;
                        }

                        // Type 6 plays frames 0 to 14; after the last one the fire counts toward
                        // deathCount, loses its active flag and hit points, and is compacted away
                        // on the next removeDeadShots.
                        if (type == 6) {
                            this.fire.spriteSheet.draw(g, 17, frame, xm, ym, this.fire);
                            if (++frame > 14) {
                                ++this.deathCount;
                                shot[4] &= ~0xff00;
                                shot[4] &= ~0xff0000;
                                shot[4] |= 0x40000;
                                shot[4] &= 16777215;
                                shot[1] = 0;
                                continue;
                            }

                            shot[4] &= ~0xff00;
                            shot[4] |= frame << 8;
                            continue;
                        }
                    }
                }

                // Anchor 17 is HCENTER | TOP, so a static shot image hangs centred below its
                // packed position.
                g.drawImage(img, xm, ym, 17);
            }
        }
    }

    private void drawShot(Graphics g, int[] shot) {
        if (shot == null) {
            return;
        }

        if (isInactive(shot)) {
            return;
        }

        int xm = shot[0] >> 16 & '\uffff';
        int ym = shot[0] & '\uffff';
        int type = shot[4] >> 16 & 255;
        int frame = shot[4] >> 8 & 255;
        Image img = this.decorImage;
        if (type != 0 && type != 1) {
            if (type == 2) {
                img = this.spikeImage;
            } else if (type == 3) {
                img = this.altSpikeImage;
            } else {
                if (type == 4) {
                    this.fire.spriteSheet.draw(g, 1, frame, xm, ym, this.fire);
                    if (++frame > 3) {
                        frame = 0;
                    }

                    shot[4] &= ~0xff00;
                    shot[4] |= frame << 8;
                    return;
                }

                if (type == 5) {
                    this.fire.spriteSheet.draw(g, 13, frame, xm, ym, this.fire);
                    if (++frame > 1) {
                        shot[4] &= ~0xff00;
                        shot[4] &= ~0xff0000;
                        shot[4] |= 0x40000;
                        return;
                    }

                    shot[4] &= ~0xff00;
                    shot[4] |= frame << 8;
                    return;
                }

                if (type == 6) {
                    this.fire.spriteSheet.draw(g, 17, frame, xm, ym, this.fire);
                    if (++frame > 14) {
                        ++this.deathCount;
                        shot[4] &= ~0xff00;
                        shot[4] &= ~0xff0000;
                        shot[4] |= 0x40000;
                        shot[4] &= 16777215;
                        shot[1] = 0;
                        return;
                    }

                    shot[4] &= ~0xff00;
                    shot[4] |= frame << 8;
                    return;
                }
            }
        }

        g.drawImage(img, xm, ym, 17);
    }
}
