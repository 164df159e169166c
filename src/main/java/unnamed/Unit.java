/*
 * Runs one creature on the map: its level-based stats, damage taken from player attacks and
 * arrows, its death and loot, its AI-driven movement, its drawing and its save record. The
 * inherited slot field acts as current health and extra as its maximum. The state field drives the
 * flow: a hit moves the unit to 4, and a killing blow moves it to 7, or to 5 from 3. When that
 * animation's last frame plays, advance() sets the moving bit, and the next paint() runs the death
 * script and drops loot. Each unit sits on one of three GameData layers, chosen by its type's
 * canSwim and then ignoresGravity flags. The placing, adding and removing methods all make that
 * same choice, so a unit is removed from the layer it was added to. writeState and readState must
 * read and write fields in the same order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * State codes used here: 1 is set when a move direction is chosen, 2 is the idle reset, 4 plays a
 * hit reaction from part 4, and 7 and 5 are dying.
 */
public final class Unit extends Actor3 {
  /**
   * Set when an arrow with id 76, 84 or 86 lands the killing blow, and cleared when engage()
   * kills. dropLoot() then raises the gold by the player's equipMove percent.
   */
  private boolean rewardPending;
  public int slot2;
  
  public String label;
  
  /**
   * Loaded from actor 94 once per unit. While effectPlaying is true, it replaces the unit's
   * sprite, and paint, onHit and engage all ignore the unit.
   */
  private Actor effect = new Actor();
  public boolean effectPlaying;

  // Ten entries per stat tier, read by setLevel().
  private static int[] unitStats = 
  {
      2500, 1, 20, 1, 25, 1, 500, 0, 0, 0,
      0, 180000, 0, 280, 0, 100, 4000, 0, 0, 0,
      0, 250000, 50, 250, 0, 200, 7000, 0, 0, 0,
      0, 600000, 800, 0, 500, 1, 10000, 0, 0, 0,
      1000000, 0, 850, 0, 800, 1, 20000, 0, 0, 0,
      0, 25000, 0, 50, 0, 25, 500, 0, 0, 0,
      400, 100, 25, 6, 6, 4, 14, 6, 5, 600,
      600, 100, 30, 10, 4, 6, 22, 8, 5, 600,
      1000, 900, 40, 12, 16, 4, 80, 10, 0, 0,
      0, 5000, 30, 40, 50, 0, 7, 10, 0, 0,
      0, 200000, 0, 400, 0, 250, 0, 0, 0, 0,
      0, 2000, 0, 0, 0, 0, 0, 0, 0, 0,
      500, 1200, 250, 0, 18, 3, 20, 7, 8, 0,
      0, 500, 1200, 250, 0, 18, 3, 20, 7, 8,
      0, 0
  };
  
  /**
   * Its canSwim and ignoresGravity flags pick the layer this unit lives on. Its weight picks the
   * stat row in setLevel().
   */
  public CharacterDef type;
  
  /**
   * Multiplies each per-level column in setLevel(). It is saved as a single signed byte, so only 0
   * to 127 survives a save and load.
   */
  public int level;
  
  /**
   * All four script slots are saved in order 0 to 3 and read back in that order. itemSlot1 is the
   * script run when the unit dies.
   */
  private ScriptPlayer itemSlot0;
  private ScriptPlayer itemSlot1;
  private ScriptPlayer itemSlot2;
  public ScriptPlayer itemSlot3;
  public ScriptPlayer heldItem;
  
  public boolean passive;
  public boolean engaged;
  /**
   * Half of this value is subtracted from every hit before the random spread is applied.
   */
  public int defense;
  /**
   * Used as the experience granted in dropLoot(). setLevel() fills it from columns 6 and 7.
   */
  private int attackCooldown;
  public int healthPercent = 100;
  public long lastActionTime;
  public boolean invisible;
  public int rewardGold;
  public boolean chasing;
  public int moveCounter;
  public int attackRange;
  public int bonusType;
  public int bonusPercent;
  public int mana;
  public boolean removed;
  /**
   * Home position, with x in the high 16 bits and y in the low 16. respawn() and writeState()
   * unpack both halves as unsigned, so only coordinates from 0 to 65535 come back unchanged.
   */
  public int packedPosition;
  /**
   * When true, the unit skips the state-4 hit reaction in onHit and engage.
   */
  public boolean immobile;
  
  /**
   * Drawn and advanced every frame, and dropped once done, even while the unit itself is hidden or
   * disabled.
   */
  public Actor hitEffect;
  public int turnCount;
  /**
   * Applied each paint() while health is above zero. engage() copies it from the player's
   * spiritBuff. Tasks of type 2 or 3 are cleared once they become disabled.
   */
  public StatusEffect aiTask;
  public StatusEffect pendingTask;
  public int baseDamage;
  // Set by script op 88 and op 64 (the shown mini-game); nothing in this build reads them.
  public short status;
  public MiniGame parent;

  // Bits: 0 flipped, 1 alert, 2 attackable, 4 moving, 5 hostile, 6 frozen, 7 waiting.
  private int flags;

  /**
   * Each setter ORs its bit in to set it, and ANDs with an 8-bit mask missing only that bit to
   * clear it. Bit 3 is never used.
   */
  private void setWaiting(boolean value) {
    if (value)
      this.flags |= 0x80;
    else {
      this.flags &= 0x7F;
    }
  }

  public final void setFrozen(boolean value) {
    if (value)
      this.flags |= 0x40;
    else {
      this.flags &= 0xBF;
    }
  }

  public final boolean isFrozen() {
    return ((this.flags >> 6 & 1) == 1);
  }

  public final void setHostile(boolean value) {
    if (value)
      this.flags |= 0x20;
    else {
      this.flags &= 0xDF;
    }
  }

  public final boolean isHostile() {
    return ((this.flags >> 5 & 1) == 1);
  }

  private void setMoving(boolean value) {
    if (value)
      this.flags |= 0x10;
    else {
      this.flags &= 0xEF;
    }
  }

  public final boolean isMoving() {
    return ((this.flags >> 4 & 1) == 1);
  }

  public final void setFlipped(boolean value) {
    if (value)
      this.flags |= 1;
    else {
      this.flags &= 0xFE;
    }
  }

  private boolean isFlipped() {
    return ((this.flags & 1) == 1);
  }

  public final void setAlert(boolean value) {
    if (value)
      this.flags |= 2;
    else {
      this.flags &= 0xFD;
    }
  }

  private boolean isAlert() {
    return ((this.flags >> 1 & 1) == 1);
  }

  public final void setAttackable(boolean value) {
    if (value)
      this.flags |= 4;
    else {
      this.flags &= 0xFB;
    }
  }

  public final boolean isAttackable() {
    return ((this.flags >> 2 & 1) == 1);
  }

  /**
   * When active2 is false, only a player whose equipped[2] item has this template id can damage
   * the unit. It is saved only in that case.
   */
  public short cueId;
  /**
   * Becomes GameData.script when a hit or attack is refused because the matching equipment is
   * missing.
   */
  public ScriptPlayer deathDrop;

  /**
   * Image 201, treated as a strip of four equal-width frames that drawMarker() picks from.
   */
  private Image sprite2;
  
  /**
   * When false, hits need the equipment named by cueId. When true, targetId may limit which arrows
   * count.
   */
  public boolean active2 = true;
  
  /**
   * -1 means no limit. Otherwise an arrow must carry this id and the unit must be engaged, and
   * engage() protects the unit below 30% health.
   */
  public int targetId = -1;
  
  /**
   * update() is called right after loading the effect, so it starts from its first frame when
   * draw() first plays it.
   */
  public Unit() {
    this.sprite2 = ImageCache.getInstance().getImage((short)201);
    Engine.getInstance().loadActor((short) 94, this.effect);
    this.effect.update();
    setHostile(true);
  }
  
  /**
   * Sets current and maximum health together, so the percent becomes 100; setHealth(500) gives
   * slot = extra = 500. A value of zero or less zeroes only the current health, which avoids
   * dividing by a zero maximum.
   */
  public final void setHealth(int value) {
    if (value <= 0) {
      this.slot = 0;
      this.healthPercent = 0;
    } else {
      this.slot = value;
      this.extra = value;
      this.healthPercent = this.slot * 100 / this.extra;
    } 
  }
  
  /**
   * extra must be nonzero here. For example, slot 120 with extra 400 gives 30. Overkill damage
   * leaves slot negative, which maps to 0.
   */
  private void updateHealthPercent() {
    if (this.slot < 0) {
      this.healthPercent = 0;
    } else {
      this.healthPercent = this.slot * 100 / this.extra;
    } 
  }
  
  /**
   * Index 2 also records the current position as the home point for respawn() and saves. Any other
   * index stores nothing.
   */
  public final void setItemSlot(ScriptPlayer value, int idx) {
    switch (idx) {
      case 0:
        this.itemSlot0 = value;
        break;
      case 1:
        this.itemSlot1 = value;
        break;
      case 2:
        this.itemSlot2 = value;
        this.packedPosition = this.posX << 16 | this.posY & 0xFFFF;
        break;
      case 3:
        this.itemSlot3 = value;
        break;
    } 
  }
  
  public final ScriptPlayer getItem(int idx) {
    return this.itemSlot0;
  }
  
  /**
   * Sets the home point that respawn() returns to and that writeState() saves for units with
   * actions.
   */
  public final void setPackedPosition(int x, int y) {
    this.packedPosition = x << 16 | y & 0xFFFF;
  }
  
  /**
   * Makes the same layer choice as dispatchMove().
   */
  public final void dispatchAttack(int x, int y) {
    if (this.type.canSwim)
      GameData.currentMenu.place(this, x, y); 
    else if (this.type.ignoresGravity)
      GameData.nextMenu.place(this, x, y); 
    else
      GameData.previousMenu.place(this, x, y); 
  }
  
  /**
   * Selects the type's animation part for the current state. paint() and advance() read it through
   * world.
   */
  public final void prepare() {
    this.world = this.type.getPart(this.state);
  }
  
  /**
   * Draws in a fixed order: hit effect, one-shot effect, sprite, marker, AI task overlay, and the
   * help sprite above the head. Passive units that are not engaged vanish while a menu is open.
   */
  public final void draw(Graphics g, int x2, int y2) {
    if (GameData.stage.hasMenuOpen && this.passive && !this.engaged)
      return; 
    if (this.hitEffect != null) {
      this.hitEffect.draw(g, x2, y2);
      this.hitEffect.stepPhase();
      if (this.hitEffect.isDone()) {
        this.hitEffect = null;
      }
    } 
    if (this.hidden)
      return; 
    if (!this.enabled)
      return;
    
    // While the effect runs, the unit's own sprite is not drawn. On the frame the effect finishes,
    // update() rewinds it for reuse and the normal sprite is drawn in that same frame.
    if (this.effectPlaying) {
      this.effect.posX = this.posX;
      this.effect.posY = this.posY;
      this.effect.drawSprite(g, x2, y2);
      if (!this.effect.isDone()) {
        this.effect.stepPhase();
        return;
      } 
      this.effectPlaying = false;
      this.effect.update();
    } 
    
    drawSprite(g, x2, y2);
    drawMarker(g, x2, y2);

    if (this.aiTask != null) {
      this.aiTask.render(g, this);
    }
    // The help sprite appears only for engaged units that are not dying, while no script is
    // running or the current one has finished.
    if ((this.state != 7) && ((GameData.script == null) || (GameData.script.isFinished())))
    {
      if ((!GameData.stage.hasMenuOpen) && (this.engaged)) {
        // targetMarked simply reflects whether the player has anything in equipped[2].
        if (GameData.player.equipped[2] == null) {
          ItemManager.getInstance().targetMarked = false;
        } else {
          ItemManager.getInstance().targetMarked = true;
        } 
        getBounds(this.bounds);
        GameData.stage.helpSprite.posX = this.posX;
        // Sits the help sprite on top of the unit: its feet position minus the bounds height.
        GameData.stage.helpSprite.posY = this.posY - this.bounds.height();
        GameData.stage.helpSprite.drawSprite(g, x2, y2);
      } 
    }
  }
  
  /**
   * Frame priority is attackable (frame 2), then flipped (frame 1), then alert (frame 0), then
   * frame 3 only for types with walk frames. Otherwise nothing is drawn. For a 64-pixel-wide
   * image, frameW is 16, so the attackable frame reads from source x 32. The marker is centred on
   * posX just above the bounds.
   */
  private void drawMarker(Graphics g, int x, int y) {
    if (this.passive)
      return; 
    int frameW = this.sprite2.getWidth() >> 2;
    int frameH = this.sprite2.getHeight();
    Rect hBox = ItemManager.getInstance().scratchMap;
    getBounds(hBox);
    int adjX = this.posX - x;
    int adjY = this.posY - y;

    if ((flags >> 2 & 1) == 1) {
      ImageUtil.drawClipped(g, this.sprite2, adjX - (frameW >> 1), adjY - hBox.height() - frameH, frameW << 1, 0, frameW, frameH);
    } else if ((flags & 1) == 1) {
      ImageUtil.drawClipped(g, this.sprite2, adjX - (frameW >> 1), adjY - hBox.height() - frameH, frameW, 0, frameW, frameH);
    } else if ((flags >> 1 & 1) == 1) {
      ImageUtil.drawClipped(g, this.sprite2, adjX - (frameW >> 1), adjY - hBox.height() - frameH, 0, 0, frameW, frameH);
    } else if (this.type.hasWalkFrames) {
      ImageUtil.drawClipped(g, this.sprite2, adjX - (frameW >> 1), adjY - hBox.height() - frameH, frameW * 3, 0, frameW, frameH);
    }
  }

  /**
   * Clears the moving and waiting bits, so paint() no longer takes the death branch. The position
   * is restored from packedPosition before the unit is re-added to its layer.
   */
  public final void respawn() {
    this.aiTask = null;
    this.selected = false;
    this.state = 2;
    this.slot = this.extra;
    this.healthPercent = 100;
    this.engaged = false;
    this.posX = this.packedPosition >> 16 & 0xFFFF;
    this.posY = this.packedPosition & 0xFFFF;
    setMoving(false);
    setWaiting(false);
    reset();
    if (this.type.canSwim) {
      GameData.currentMenu.add(this);
    } else if (this.type.ignoresGravity) {
      GameData.nextMenu.add(this);
    } else {
      GameData.previousMenu.add(this);
    } 
  }
  
  /**
   * Experience is attackCooldown, doubled by flag A. Gold is type.moveSpeed. With flag B and
   * rewardPending together, 100 gold and equipMove 20 give 100 * 220 / 100 = 220. Flag B alone
   * doubles the gold, and rewardPending alone gives 100 + 20 = 120.
   */
  private void dropLoot() {
    Player2 player = GameData.player;
    int expReward = this.attackCooldown;
    if (ShopScreen.boughtFlagA)
      expReward <<= 1; 
    player.addExp(expReward);
    
    int goldReward = this.type.moveSpeed;
    if (ShopScreen.boughtFlagB && this.rewardPending) {
      goldReward = goldReward * (GameData.player.equipMove + 200) / 100;
    } else if (ShopScreen.boughtFlagB) {
      goldReward <<= 1;
    } else if (this.rewardPending) {
      goldReward += goldReward * GameData.player.equipMove / 100;
    } 
    
    // Splits gold into effects of at most 400, each with an id of amount plus 1000. For example,
    // 950 gives 1400, 1400 and then 1150.
    while (goldReward > 400) {
      GameData.map.addEffect((short)1400, this.posX, this.posY, 96, 80);
      goldReward -= 400;
    } 
    if (goldReward > 0) {
      GameData.map.addEffect((short)(goldReward + 1000), this.posX, this.posY, 96, 80);
    }
    
    // hitboxes is read as triples: [j] is an item id and [j+2] a chance percent compared with a
    // roll from 0 to 100. Ids 80 and 81 raise player counters and queue a text message. Any other
    // id spawns that item's effect at the item's sprite coordinates.
    int i = this.type.hitboxes.length;
    for (int j = 0; j < i; j += 3) {
      if (GameData.randomRange(0, 100) <= this.type.hitboxes[j + 2])
        if (this.type.hitboxes[j] == 80) {
          player.stamina++;
          GameData.stage.queueMessage((new StringBuffer(String.valueOf(TextTable.getInstance().getText((short)24)))).append(TextTable.getInstance().getText((short)39)).append(this.type.jumpHeight).append('个').toString().toCharArray());
        } else if (this.type.hitboxes[j] == 81) {
          player.tempStat++;
          GameData.stage.queueMessage((new StringBuffer(String.valueOf(TextTable.getInstance().getText((short)24)))).append(TextTable.getInstance().getText((short)40)).append(this.type.jumpHeight).append('个').toString().toCharArray());
        } else {
          ShopItem item = GameData.getItem(this.type.hitboxes[j]);
          GameData.map.addEffect(this.type.hitboxes[j], this.posX, this.posY, item.spriteX, item.spriteY);
        }  
    } 
  }
  
  /**
   * While ItemManager.savedFlag is set, an idle unit with no leader searches for an overlap. Once
   * found, the leader is kept until the flag clears.
   */
  public final void updateHover() {
    if (ItemManager.savedFlag && this.leader == null && this.state == 2) {
      this.leader = ItemManager.getInstance().findOverlap(this);
    } else if (!ItemManager.savedFlag) {
      this.leader = null;
    } 
  }
  
  public final void paint() {
    if (GameData.stage.dialogVisible);
    
    if (!this.enabled)
      return; 
    if (this.savedSprite != null)
      return; 
    if (this.effectPlaying)
      return; 
    // The moving bit is set by advance() once a death animation ends. This path runs the death
    // script once, refreshes boss coordinates and drops loot. The caller is expected to stop
    // calling it because the waiting bit is set.
    if (isMoving()) {
      setWaiting(true);
      // Types with flipped set publish their position as BOSSX and BOSSY before the temporaries
      // are refreshed.
      if (this.type.flipped) {
        GameData.setValue("BOSSX", this.posX);
        GameData.setValue("BOSSY", this.posY);
        ItemManager.getInstance().refreshTemps();
      } 
      
      // When finalscript is 1, the death script is skipped but loot still drops.
      boolean finalScript = (GameData.getValue("finalscript") == 1);
      if (this.itemSlot1 != null && !finalScript) {
        this.itemSlot1.reset();
        this.itemSlot1.run();
        // A script that does not finish in one run is handed to GameData.script to continue.
        if (!this.itemSlot1.isFinished()) {
          GameData.script = this.itemSlot1;
        }
        dropLoot();
        return;
      } 
      dropLoot();
      return;
    } 
    // Ends the engagement that engage() started once a type 2 or 3 task has run out.
    if (this.aiTask != null && 
      !this.aiTask.enabled && (this.aiTask.type == 2 || this.aiTask.type == 3)) {
      this.aiTask = null;
      ItemManager.getInstance().targetMarked = false;
      this.engaged = false;
    } 
    // From here on, AI and movement pause while the stage is frozen or a menu is open. The death
    // branch above still runs during these pauses.
    if (GameData.stage.frozen || GameData.stage.hasMenuOpen)
      return;

    updateHover();
    if (this.slot > 0 && this.aiTask != null)
    {
      this.aiTask.apply(this);
    }
    if (this.selected) {
      return;
    }
    // type.update runs in two cases. It runs for passive units once the stage has started, is not
    // blocked, and the unit is not in state 3, 4, 5 or 7. It runs for non-passive units that
    // ignore gravity or cannot climb.
    if ((GameData.stage.startTime != 0L && !GameData.stage.blocked &&
      this.state != 4 && this.state != 7 &&
      this.state != 3 && this.state != 5 && this.passive) || (
      
      !this.passive && this.type.ignoresGravity) || (!
      this.passive && !
      this.type.canClimb)) {
      this.type.update(this);
    }
    
    // This tests the inherited moving field, not the moving bit; while it is set, stepToward() is
    // the only movement this frame.
    if (this.moving) {
      stepToward(this.type.canSwim, this.type.ignoresGravity);
      return;
    } 


    // Repeats the steps of stepMove(): apply the part, compute the target into drawX/drawY, check
    // it against the area box, then place or move.
    Unit i = this;
    i.world.apply(i);
    if ((i.speed != 0 || i.isReady())) {
      i.offsetFrom(i, i.direction, i.speed);
      if (i.solid) {
        i.drawX = i.posX;
        i.drawY = i.posY;
      } 
      // The area box starts at baseWidth/baseHeight and extends by offsetX/offsetY, and all zeros
      // means no limit. With baseWidth 32 and offsetX 64, drawX must lie strictly between 32 and
      // 96. Otherwise the move is dropped and the unit idles.
      if ((i.posX != i.drawX || i.posY != i.drawY) && (i.type.baseWidth != 0 || i.type.baseHeight != 0 || i.type.offsetX != 0 || i.type.offsetY != 0) && (i.drawX <= i.type.baseWidth || i.drawX >= i.type.baseWidth + i.type.offsetX || i.drawY <= i.type.baseHeight || i.drawY >= i.type.baseHeight + i.type.offsetY)) {
        i.drawX = i.posX;
        i.drawY = i.posY;
        i.state = 2;
        i.reset();
      } 
      // Grounded types skip the occupancy check and are placed straight onto their layer. Other
      // types need a free spot and go through map.moveActor.
      if (i.type.grounded || ItemManager.getInstance().isFreeFor(i, i.drawX, i.drawY)) {
        if (i.type.grounded) {
          if (i.type.canSwim) {
            GameData.currentMenu.place(i, i.drawX, i.drawY); return;
          } 
          if (i.type.ignoresGravity) {
            GameData.nextMenu.place(i, i.drawX, i.drawY); return;
          } 
          GameData.previousMenu.place(i, i.drawX, i.drawY);
          return;
        } 
        GameData.map.moveActor(i, i.direction, i.posX, i.posY, i.drawX, i.drawY, this.type.canSwim, this.type.ignoresGravity);
      } 
    } 
  }

  /**
   * Fires the stage command for a frame/phase pair only when the phase changes, so each phase
   * triggers it once.
   */
  public final void updateArrow() {
    byte previousPhase = this.phase;
    stepPhase();
    int eventId;
    if (this.phase != previousPhase && (eventId = this.world.findIndex(this.frame, this.phase)) >= 0) {
      GameData.stage.runCommand(eventId);
    }
  }

  public final void onHit(Arrow hit) {
    if (this.removed) {
      return;
    }
    if (!this.active2) {
      return;
    }
    if (this.effectPlaying) {
      return;
    }
    if (this.state == 7) {
      return;
    }
    if (!this.active2) {
      SkillEffect equipment;
      if ((equipment = GameData.player.equipped[2]) == null || equipment.getTemplateId() != this.cueId) {
        if (this.deathDrop != null) {
          GameData.script = this.deathDrop;
        }
        return;
      }
    } else if (this.targetId != -1) {
      if (hit.info.id != this.targetId) {
        return;
      }
      if (!this.engaged) {
        return;
      }
    }
    int power;
    // Bit 31 of the doubled value marks a critical hit and the low 24 bits hold its size. The
    // spread from -50..50 / 500 is ±10%: a base of 200 with a roll of 25 gives 210. A result of
    // exactly 0 is not raised to 1.
    if ((power = 2 * hit.counter) == 0) {
      return;
    }
    boolean critical = ((power >> 31 & 1) == 1);
    int base = (power & 16777215) - (this.defense >> 1);
    int damage;
    if ((damage = base + base * GameData.randomRange(-50, 50) / 500) < 0) {
      damage = 1;
    }
    if (critical) {
      damage <<= 1;
      GameData.stage.addSlot(this, damage, true);
    } else {
      GameData.stage.addSlot(this, damage, false);
    }
    this.slot -= damage;
    updateHealthPercent();
    if (this.slot <= 0) {
      if (hit.info.id == 76 || hit.info.id == 84 || hit.info.id == 86) {
        this.rewardPending = true;
      }
      // State 3 goes to state 5 instead of 7; advance() treats both as dying and sets the
      // moving bit when the animation ends.
      if (this.state == 3) {
        this.state = 5;
        reset();
        return;
      }
      this.state = 7;
      reset();
      return;
    }
    // The hit reaction needs a non-empty part 4 and is not restarted while the unit is in state 3
    // or 4.
    if (!this.immobile && !this.type.canSwim) {
      if (this.state != 4 && this.state != 3) {
        if (this.type.getPart(4) == null || this.type.getPart(4).isEmpty()) {
          return;
        }
        this.state = 4;
        this.chasing = false;
        this.moveCounter = 0;
        reset();
      }
    }
  }

  /**
   * Runs the AI task only while the unit still has health.
   */
  private void applyTask() {
    if (this.slot <= 0) {
      return;
    }
    if (this.aiTask != null) {
      this.aiTask.apply(this);
    }
  }

  /**
   * Applies the same area-box rule as the inline check in paint().
   */
  private void checkArea() {
    if (this.posX == this.drawX && this.posY == this.drawY) {
      return;
    }
    if (this.type.baseWidth == 0 && this.type.baseHeight == 0 && this.type.offsetX == 0 && this.type.offsetY == 0) {
      return;
    }
    if (this.drawX <= this.type.baseWidth || this.drawX >= this.type.baseWidth + this.type.offsetX || this.drawY <= this.type.baseHeight || this.drawY >= this.type.baseHeight + this.type.offsetY) {
      this.drawX = this.posX;
      this.drawY = this.posY;
      this.state = 2;
      reset();
    }
  }

  /**
   * Same movement sequence as the tail of paint(). The grounded path places the unit through
   * dispatchMove().
   */
  private void stepMove() {
    this.world.apply(this);
    if (this.speed == 0 && !isReady()) {
      return;
    }
    offsetFrom(this, this.direction, this.speed);
    if (this.solid) {
      this.drawX = this.posX;
      this.drawY = this.posY;
    }
    checkArea();
    if (!this.type.grounded && !ItemManager.getInstance().isFreeFor(this, this.drawX, this.drawY)) {
      return;
    }
    if (this.type.grounded) {
      dispatchMove(this.drawX, this.drawY);
      return;
    }
    GameData.map.moveActor(this, this.direction, this.posX, this.posY, this.drawX, this.drawY, this.type.canSwim, this.type.ignoresGravity);
  }

  /**
   * Must match the layer the unit was added to, so type flags should not change while it is
   * placed.
   */
  public final void detach() {
    if (this.type.canSwim) {
      GameData.currentMenu.remove(this);
    } else if (this.type.ignoresGravity) {
      GameData.nextMenu.remove(this);
    } else {
      GameData.previousMenu.remove(this);
    }
  }

  // Tries the current direction first, then the untried ones in random order.
  public final void pickDirection() {
    int dir = this.direction;
    int tried = 0;
    int remaining = 4;
    for (int attempt = 0; attempt < 4; attempt++) {
      if (canMoveTo(dir)) {
        this.direction = dir;
        this.state = 1;
        reset();
        return;
      }
      // tried is a bitmask of directions already refused. pick selects the pick-th untried
      // direction in ascending order. If direction 2 fails, the free directions are 0, 1 and 3,
      // and a pick of 2 chooses 1. If all four fail, direction and state stay unchanged.
      tried |= 1 << dir;
      remaining--;
      if (remaining == 0) {
        return;
      }
      int pick = GameData.randomRange(1, remaining);
      int free = 0;
      for (int d = 0; d < 4; d++) {
        if ((tried & 1 << d) == 0 && ++free == pick) {
          dir = d;
        }
      }
    }
  }

  /**
   * Part 1 gives the step length for a direction, and 0 means blocked. offsetFrom writes the
   * target into drawX/drawY, which is checked on 16-pixel tiles, so x 100 is tile 6.
   */
  private boolean canMoveTo(int dir) {
    int distance;
    if ((distance = this.type.getPart(1).evaluate(dir)) == 0) {
      return false;
    }
    offsetFrom(this, dir, distance);
    if (!GameData.map.isWalkable(this.drawX >> 4, this.drawY >> 4)) {
      return false;
    }
    if (this.type.grounded) {
      return true;
    }
    return ItemManager.getInstance().isFreeFor(this, this.drawX, this.drawY);
  }
  
  /**
   * On the last frame, dying states only set the moving bit and return without the base advance.
   * State 4 returns to idle. Any other state loops through update().
   */
  public final void advance() {
    if (this.frame < this.world.stride - 1) {
      this.frame++;
      this.lookupValue = this.world.lookup(this.direction, this.frame);
      update();
      this.world.apply(this);
      return;
    } 
    this.world.apply(this);
    if (this.state == 7 || this.state == 5) {
      setMoving(true);
      this.chasing = false;
      return;
    } 
    if (this.state == 4) {
      this.state = 2;
      reset();
    } else {
      update();
    } 
    // The last frame has played: the unit is at its target, which ends AI actions that wait for it.
    super.advance();
  }
  
  /**
   * The row is type.weight; the columns hold base and per-level pairs for health, counter, defense
   * and attackCooldown, then a level threshold and a bonus. Weight 6 at level 5 gives health 400 +
   * 5*100 = 900, counter 55, defense 26, and attackCooldown 44. Because 5 meets the threshold of
   * 5, health gains 600 * 5, making 3900.
   */
  public final void setLevel() {
    int level = unitStats.length / 10;
    if (this.type.weight < unitStats.length / 10 && this.type.weight >= 0)
      level = this.type.weight; 
    level *= 10;
    
    this.slot = unitStats[level] + this.level * unitStats[level + 1];
    this.extra = this.slot;
    this.counter = unitStats[level + 2] + this.level * unitStats[level + 3];
    this.defense = unitStats[level + 4] + this.level * unitStats[level + 5];
    this.attackCooldown = unitStats[level + 6] + this.level * unitStats[level + 7];
    
    if (this.level - unitStats[level + 8] >= 0) {
      this.slot += unitStats[level + 9] * this.level;
      this.extra = this.slot; 
    } 
    this.healthPercent = 100;
  }

  /**
   * Pathfinding runs in tile coordinates. A result of 10 means no step, and the unit keeps its
   * state.
   */
  public final void moveTo(int x, int y) {
    int dir;
    if ((dir = GameData.map.pathDirection(this, this.posX >> 4, this.posY >> 4, x >> 4, y >> 4, this.type.grounded)) != 10)
    {
      this.direction = dir;
      this.state = 1;
      reset();
    }
  }

  public final void dispatchMove(int x, int y) {
    if (this.type.canSwim)
      GameData.currentMenu.place(this, x, y); 
    else if (this.type.ignoresGravity)
      GameData.nextMenu.place(this, x, y); 
    else
      GameData.previousMenu.place(this, x, y); 
  }
  
  /**
   * Snaps to the target on an axis once it is closer than one speed step. It turns along x first
   * and then y: 3 for rising x, 2 for falling x, 1 for rising y, 0 for falling y. notifyMoved
   * fires only on a real turn.
   */
  public final void chaseTo(int x, int y) {
    int dx = x - this.posX;
    int dy = y - this.posY;
    if (dx == 0 && dy == 0) {
      if (this.state != 2) {
        this.state = 2;
        reset();
      } 
      return;
    } 
    if (Math.abs(dx) < this.speed && dx != 0) {
      this.drawX = x;
      this.drawY = this.posY;
      dispatchMove(this.drawX, this.drawY);
    } 
    if (Math.abs(dy) < this.speed && dy != 0) {
      this.drawY = y;
      this.drawX = this.posX;
      dispatchMove(this.drawX, this.drawY);
    } 
    if (dx != 0) {
      int dir;
      if (this.posX < x) {
        dir = 3;
      } else {
        dir = 2;
      } 
      if (dir != this.direction) {
        this.direction = dir;
        notifyMoved();
      } 
      return;
    } 
    if (dy != 0) {
      int dir;
      if (this.posY < y) {
        dir = 1;
      } else {
        dir = 0;
      } 
      if (dir != this.direction) {
        this.direction = dir;
        notifyMoved();
      } 
      return;
    } 
  }
  
  /**
   * Pairs 0 with 1 and 2 with 3, the same axis pairs chaseTo() uses.
   */
  private void faceOpposite(Actor3 other) {
    if (other.direction == 0 || other.direction == 2) {
      this.direction = other.direction + 1;
    } else {
      this.direction = other.direction - 1;
    }
  }

  public final void engage(Player2 player, boolean isQuickAttack) {
    if (this.removed) {
      return;
    }
    
    if (this.effectPlaying) {
      return;
    }

    if (this.state != 7 && this.state != 5) {
      GameScreen stage = GameData.stage;
      if (!this.active2) {
        SkillEffect equipment;
        if ((equipment = player.equipped[2]) == null || equipment.getTemplateId() != this.cueId) {
          if (this.deathDrop != null) {
            GameData.script = this.deathDrop;
          }
          return;
        }
      } else if (this.targetId != -1) {
        // A protected target below 30% health takes no damage while not in full screen. The
        // message shows once, as autoSave is set the first time.
        boolean lowHealth = (((this.healthPercent < 30) ? 1 : 0) != 0);
        if (!GameScreen.fullScreen && lowHealth) {
          if (!stage.autoSave) {
            stage.autoSave = true;
            char[] message = TextTable.getInstance().getText((short)171);
            int[] wraps = {51, 4, 4};
            int[] colors = {16777215, 16711680, 16777215};
            stage.messageBox.showTextLines(message, wraps, colors);
          }
          ItemManager.getInstance().targetMarked = true;
          this.engaged = true;
          return;
        }
      } 
      int damage;
      // A quick attack always deals a flat 20, with no defense or spread.
      if (isQuickAttack) {
        GameData.stage.addSlot(this, 20, false);
        this.slot -= 20;
      } else {
        if ((damage = player.rollDamage()) == 0) {
          return;
        }
        // Non-flipped types with a part 3 pick up a copy of the player's spirit buff as their AI
        // task.
        if (!this.type.flipped && 
          player.spiritBuff != null && this.type
          .getPart(3) != null) {
          this.aiTask = player.spiritBuff.copy();
          if (this.aiTask != null && (this.aiTask.type == 2 || this.aiTask.type == 3)) {
            ItemManager.getInstance().targetMarked = true;
            this.engaged = true;
          } 
        } 
        boolean critical = ((damage >> 31 & 1) == 1);
        damage &= 16777215;
        damage -= this.defense >> 1;
        if ((damage = damage + damage * GameData.randomRange(-50, 50) / 500) < 0)
          damage = 1; 
        // Criticals multiply by 1.5 when buffDefense is 0, so 100 becomes 150, and double
        // otherwise.
        if (critical) {
          if (player.buffDefense == 0) {
            damage = damage * 3 >> 1;
          } else {
            damage <<= 1;
          } 
          GameData.stage.addSlot(this, damage, true);
        } else {
          GameData.stage.addSlot(this, damage, false);
        } 
        this.slot -= damage;
      } 
      // Health is floored at 1 while autoSave is set, or for a protected target outside full
      // screen, so such units cannot die here.
      if ((stage.autoSave || (this.active2 && this.targetId != -1 && !
        GameScreen.fullScreen)) && 
        this.slot <= 0) {
        this.slot = 1;
      }
      updateHealthPercent();
      if (!this.engaged && !GameData.stage.hasMenuOpen) {
        GameData.player.checkMonsterAggro(this);
      } 
      if (this.slot <= 0) {
        this.rewardPending = false;
        // A type without a death part (7) cannot die and stays at 1 health.
        if (this.type.getPart(7) == null) {
          this.slot = 1;
          return;
        } 
        if (this.state == 3) {
          this.state = 5;
        } else {
          this.state = 7;
        } 
        reset();
        return;
      } 
      // The hit reaction also turns the unit to face the player.
      if (!this.immobile && !this.type.canSwim && this.state != 4 && this.state != 5 && this.state != 3) {
        if (this.type.getPart(4) != null && this.type.getPart(4).isEmpty()) {
          return;
        }
        if (this.type.getPart(4) == null) {
          return;
        }
        this.state = 4;
        faceOpposite(player);
        this.chasing = false;
        this.moveCounter = 0;
        reset();
      } 
    } 
  }

  /**
   * Only bonus type 6 raises damage. A counter of 55 with a 20% bonus gives 55 + 11 = 66.
   */
  public final int getDamage() {
    int dmg = this.counter;
    if (this.bonusType == 6 && this.bonusPercent > 0) {
      dmg += dmg * this.bonusPercent / 100;
    }
    return dmg;
  }
  
  /**
   * Passive units, climbers and units without actions save their live position. Others save their
   * home point. The cueId and deathDrop pair is written only when active2 is false, matching
   * readState.
   */
  public final void writeState(DataOutputStream out) throws IOException {
    out.writeShort(this.type.id);
    out.writeByte(this.level);
    if (this.passive || this.type.canClimb || this.type.actions == null || this.type.actions.length == 0) {
      out.writeShort(this.posX);
      out.writeShort(this.posY);
    } else {
      out.writeShort(this.packedPosition >> 16 & 0xFFFF);
      out.writeShort(this.packedPosition & 0xFFFF);
    } 
    out.writeByte(this.direction);
    out.writeUTF(this.tag);
    out.writeBoolean(this.passive);
    out.writeBoolean(this.enabled);
    out.writeBoolean(isHostile());
    ItemManager.writeBlock(out, this.itemSlot0);
    ItemManager.writeBlock(out, this.itemSlot1);
    ItemManager.writeBlock(out, this.itemSlot2);
    ItemManager.writeBlock(out, this.itemSlot3);
    out.writeBoolean(this.active2);
    if (!this.active2) {
      out.writeShort(this.cueId);
      ItemManager.writeBlock(out, this.deathDrop);
    } 
    out.writeShort(this.targetId);
    out.writeBoolean(this.engaged);
  }
  
  /**
   * setLevel() must follow reading type and level. It recomputes all stats, so a loaded unit
   * starts at full health. The loaded position also becomes the home point.
   */
  public final void readState(DataInputStream in) throws IOException {
    short typeId = in.readShort();
    this.type = ItemManager.getInstance().loadById(typeId);
    this.level = in.readByte();
    this.posX = in.readShort();
    this.posY = in.readShort();
    this.direction = in.readByte();
    this.tag = in.readUTF();
    this.passive = in.readBoolean();
    this.enabled = in.readBoolean();
    setHostile(in.readBoolean());
    this.state = 2;
    reset();
    setLevel();
    this.packedPosition = this.posX << 16 | this.posY & 0xFFFF;
    this.itemSlot0 = ItemManager.readBlock(in);
    this.itemSlot1 = ItemManager.readBlock(in);
    this.itemSlot2 = ItemManager.readBlock(in);
    this.itemSlot3 = ItemManager.readBlock(in);
    this.active2 = in.readBoolean();
    if (!this.active2) {
      this.cueId = in.readShort();
      this.deathDrop = ItemManager.readBlock(in);
    } 
    this.targetId = in.readShort();
    this.engaged = in.readBoolean();
  }
  
  /**
   * Frame data is released only when no other unit's type uses a frame with the same name,
   * compared by reference. Otherwise only this unit's type is cleared. The count comes from
   * itemsByName but indexes items, so both must stay the same length.
   */
  public final void despawn() {
    if (this.type == null)
      return; 
    // A type drawn with animation 1 keeps its type and sprite on despawn.
    if (this.type.getPart(1).code == 1)
      return; 
    ItemManager manager = ItemManager.getInstance();
    int count = manager.itemsByName.size();
    for (int i2 = 0; i2 < count; i2++) {
      Unit other;
      if ((other = manager.items[i2]) != this && 
        other.type != null && ((FrameData)Engine.getInstance().frameTable.get(other.type.getPart(1).code)).name == ((FrameData)Engine.getInstance().frameTable.get(this.type.getPart(1).code)).name) {
        this.type = null;
        return;
      } 
    } 
    Engine.getInstance().remove((int) this.type.getPart(1).code);
    this.type = null;
    if (this.spriteSheet != null) {
      Engine.getInstance().remove(this.spriteSheet);
      Engine.getInstance().remove(this.animationData);
    } 
  }
}
