package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ScriptPlayer {
    /**
     * Shared archive that the constructor reads every script from except ts1.dat. It stays null
     * until initResources() runs, so that call has to come before any other script is loaded.
     */
    public static ResourceArchive resourcePack = null;

    /**
     * Opcode of the command run most recently. onEvent dispatches on it, so a completion event
     * reaches the right handler only while no later command has run.
     */
    public int opcode = 0;
    /**
     * Set by halt() when a command waits for the game, and cleared by resume() and reset(). run()
     * returns after the current command once it is set, and isFinished() reports false while it is
     * set, even when pc is past the end.
     */
    public boolean stopped;
    /**
     * Index of the next command to run, counted in commands rather than bytes. Between commands
     * the reader must sit at the start of command pc, which seek() and skipTo() rely on.
     */
    public int pc;
    /**
     * Number of commands, taken from the first 16-bit value of the data. A pc at or beyond it
     * means the script has ended.
     */
    private int codeLength;
    public String fileName;
    private byte[] scriptData;
    /**
     * Cursor over scriptData. Every handler must consume exactly its command's operand bytes,
     * because run() ignores the stored command length and relies on the cursor landing on the next
     * command.
     */
    private ByteReader reader;

    /**
     * Sub-script started by opcode 27. While it can run, run() delegates to it, and the parent
     * stays halted on opcode 27 until endSub() clears this link.
     */
    private ScriptPlayer nextScript;
    /**
     * Scratch value whose meaning depends on the waiting command: the image id (24), the animation
     * end counter (20), the packed item id and count (30), the number of actors to wait for (7),
     * the mini-game kind (86) or the changed attribute (43).
     */
    private int param;
    /**
     * Second scratch value: the arrivals counted so far (7), the animations to wait for (20), the
     * item grade (30) or the round value passed to the mini-game (86).
     */
    private int loopCount;
    /**
     * Third scratch value: the price asked in askToPay (86), the step of the equip dialogs (30) or
     * the number of monsters spawned (64).
     */
    private int state;
    /**
     * Step of the mini-game purchase flow driven by enterZone() and onZoneEvent(). spawnNpcs()
     * also resets it to 0.
     */
    private int phase;
    /**
     * Flag read from the current command. For 30 it marks items gained rather than removed and
     * stays true while an equip dialog is pending. For 20 and 51 it means the script waits until
     * the animation or the effect ends.
     */
    private boolean skipping;

    private String lastName;    // variable that receives the chosen option

    /**
     * Gives unnamed treasure chests and spawned monsters distinct names; it only grows and is shared by all players.
     */
    private static int nameCounter;

    // Call once before first script use
    public static void initResources() {
        // The archive is created only when none exists, so repeated calls keep the one shared
        // instance.
        if (resourcePack == null) {
            resourcePack = new ResourceArchive("/out.idx", "/out.pkg");
        }
    }

    /**
     * The player keeps codeLength 0, so isFinished() is true at once and run() returns without
     * reading anything. reset() and seek() need a reader and so need a player built from a script
     * name.
     */
    public ScriptPlayer() {
    }

    // Load named script
    public ScriptPlayer(String name) {
        // The name is kept because warp() applies per-scene corrections by comparing it.
        fileName = name;

        // ts1.dat is read through ImageUtil.loadResourceBytes with a leading slash, and every
        // other name comes from the shared archive. An exception while reading is swallowed, which
        // leaves scriptData as it was (null for a new player).
        try {
            if (fileName.equals("ts1.dat")) {
                scriptData = ImageUtil.loadResourceBytes("/" + fileName);
            } else {
                scriptData = resourcePack.readEntry(fileName);
            }
        } catch (Exception e) {
            // Ignore
        }

        // Reading the command count leaves the cursor on the first command, which matches pc = 0.
        reader = new ByteReader();
        reader.setData(scriptData);
        codeLength = reader.readShort();
    }

    /**
     * Only the last script of the chain decides, so a parent halted on opcode 27 still counts as
     * runnable while its sub-script can run. Example: with the parent stopped and the child at
     * command 2 of 5 and not stopped, the result is true; once the child is past its last command
     * and not stopped, the result is false.
     */
    public final boolean isRunnable() {
        ScriptPlayer s = this;
        while (s.nextScript != null) {
            s = s.nextScript;
        }
        if (!s.isFinished() && !s.stopped) {
            return true;
        }
        return false;
    }

    /**
     * Rewinds to the first command by moving to position 0 and skipping the 2-byte command count.
     * nextScript is left as it is.
     */
    public final void reset() {
        ByteReader r = reader;
        r.pos = 0;
        stopped = false;
        pc = 0;
        reader.skip(2);
    }

    // Moves a fresh script to command target, as a restored save resumes there
    public final void seek(int target) {
        // Each step reads a command's length and skips that many bytes, so the reader must already
        // be at the start of command pc. A target at or below pc changes nothing. Example: pc 0
        // with target 3 skips commands 0, 1 and 2 and ends with pc 3.
        while (pc < target) {
            reader.skip(reader.readShort());
            pc++;
        }
    }

    /**
     * Replaces fileName and scriptData by the same loading rule as the constructor, but it leaves
     * reader, pc and codeLength as they are.
     */
    private void loadScript(String name) {
        fileName = name;
        try {
            if (fileName.equals("ts1.dat")) {
                scriptData = ImageUtil.loadResourceBytes("/" + fileName);
                return;
            }
            scriptData = resourcePack.readEntry(fileName);
        } catch (Exception e) {
        }
        return;
    }

    /**
     * Only sets the flag; a run() loop that is executing notices it after the current command
     * returns.
     */
    public final void halt() {
        stopped = true;
    }

    /**
     * The walk descends only while the next script in the chain is runnable, then clears stopped
     * on the script where it halts. Example: a parent halted on opcode 27 whose child is itself
     * halted gets its own flag cleared; with a child that can still run, the walk moves on to the
     * child.
     */
    public final void resume() {
        ScriptPlayer s = this;
        while (s.nextScript != null && s.nextScript.isRunnable()) {
            s = s.nextScript;
        }
        s.stopped = false;
    }

    // Executes commands until the script ends or a command halts it
    public final void run() {
        // Nothing happens when the tail of the chain has ended or is halted.
        if (!isRunnable()) {
            return;
        }
        // If a chained/nested script is still running, tick that instead
        if (nextScript != null && nextScript.isRunnable()) {
            // The child runs its own loop. Once it reaches its end, the parent gets onEvent with
            // its stored opcode 27, which makes endSub() drop the child and resume the parent.
            nextScript.run();
            if (nextScript.isFinished()) {
                onEvent(0, null);
            }
            return;
        }

        // One iteration per command: the handler runs, pc moves past it, and the loop leaves as
        // soon as the handler has halted the script. The next run() then starts at the following
        // command.
        while (pc < codeLength) {
            try {
                // p is only another name for this.
                ScriptPlayer p = this;
                p.reader.readShort();     // command length, not needed here
                // The opcode is stored before dispatch so that onEvent can later route the
                // completion of a waiting command.
                p.opcode = p.reader.readByte();
                // An opcode without a case here has no effect and consumes no operand bytes.
                switch (p.opcode) {
                    case 2: { // CreateActor
                        ScriptPlayer self = p;
                        // The string becomes the player's tag, which the name lookups of other
                        // commands compare against.
                        String path = self.reader.readString();
                        // Only one player may exist. A second CreateActor prints an error and has
                        // no other effect, though its operand has already been read.
                        if (GameData.player != null) {
                            System.out.println("CreateActor ERROR:Actor has existed!");
                        } else {
                            Player2 actor = new Player2();
                            actor.tag = path;
                            GameData.player = actor;
                            // The player always loads role1.dat, whatever the tag is.
                            actor.setLevel("role1.dat");
                            actor.reset2();
                            actor.direction = 1;
                            actor.reset();
                            // item 0 goes into the first equipment slot
                            SkillEffect s = new SkillEffect((short) 0);
                            // Whatever already sits in slot 0 has its effects removed first, so
                            // they are not applied twice.
                            if (actor.equipped[0] != null) {
                                actor.equipped[0].tickRemove();
                            }
                            actor.equipped[0] = s;
                            s.tickEffects();
                            actor.addItem(s);
                            actor.activeSkillB = -1;
                            // Stats are recalculated before slot and mp are copied, so both start
                            // from the freshly computed extra and maxMp.
                            actor.recalcStats();
                            actor.refreshActiveBuffs();
                            actor.slot = actor.extra;
                            actor.mp = actor.maxMp;
                        }
                        break;
                    }
                    case 3: { // create an NPC: roleName, instanceName, level
                        ScriptPlayer self = p;
                        String roleName = self.reader.readString();
                        String instanceName = self.reader.readString();
                        byte level = self.reader.readByte();

                        ItemManager bp = ItemManager.getInstance();
                        // Role definitions are cached in acCache under the id parsed from the role
                        // name. Each role file is therefore loaded once, and later NPCs of that
                        // role share the same definition.
                        short roleId = ItemManager.parseRoleId(roleName);
                        CharacterDef role = (CharacterDef) bp.acCache.get(roleId);
                        if (role == null) {
                            role = new CharacterDef();
                            role.id = roleId;
                            role.load(roleName);
                            bp.acCache.put(roleId, role);
                        }
                        Unit npc = new Unit();
                        npc.type = role;
                        npc.tag = instanceName;
                        npc.level = level;
                        // Health comes from the role's extraValue and passivity from its solid
                        // flag. reset() and setLevel() run only after every field is filled, so
                        // they see the final level and state.
                        npc.setHealth(role.extraValue);
                        npc.passive = role.solid;
                        npc.state = 2;
                        npc.reset();
                        npc.setLevel();
                        bp.addItem(npc);
                        break;
                    }
                    case 4: { // set an actor's state: name, state
                        ScriptPlayer self = p;
                        String charName = self.reader.readString();
                        // The state byte is read unsigned, so a stored 0xFF gives 255, not -1.
                        int stateVal = self.reader.readRawByte() & 0xff;

                        ItemManager bp = ItemManager.getInstance();
                        // Lookup order is NPC units by name, then the player's tag, then chests,
                        // and only the first match changes. Units and the player take the value as
                        // a direction, chests as their state.
                        Unit booth = bp.findItem(charName);
                        if (booth != null) {
                            booth.direction = stateVal;
                            booth.reset();
                        } else if (charName.equals(GameData.player.tag)) {
                            GameData.player.direction = stateVal;
                            GameData.player.reset();
                        } else {
                            Actor2 b2 = bp.findText(charName);
                            if (b2 != null) {
                                b2.state = stateVal;
                                b2.prepare();
                            }
                        }
                        break;
                    }
                    case 5:
                        p.moveActor();
                        break;
                    case 6:
                        p.clearItems();
                        break;
                    case 7:
                        p.setPartyAll();
                        break;
                    case 8:
                        p.loadDialog();
                        break;
                    // Turning the block off also clears the stage's loading flag; turning it on
                    // leaves that flag alone.
                    case 9: {
                        ScriptPlayer self = p;
                        boolean enable = self.reader.readBoolean();
                        if (!enable) {
                            GameData.stage.isLoading = false;
                        }
                        GameData.stage.blocked = enable;
                        break;
                    }
                    case 10: {
                        ScriptPlayer self = p;
                        boolean paused = self.reader.readBoolean();
                        GameData.stage.busy5 = paused;
                        break;
                    }
                    case 11: {
                        ScriptPlayer self = p;
                        String mapPath = self.reader.readString();
                        // A new GameMap replaces the current one outright.
                        GameData.map = new GameMap(mapPath);
                        break;
                    }
                    // Opcodes 12 and 13 share the same conditional jump.
                    case 12:
                        p.readBranch();
                        break;
                    case 13:
                        p.readBranch();
                        break;
                    case 16:
                        // Java evaluates arguments left to right, so the variable name is read
                        // before its 32-bit value, which matches the operand order.
                        GameData.setValue(p.reader.readString(), p.reader.readInt());
                        break;
                    case 17:
                        p.addFlag();
                        break;
                    case 18:
                        p.warp();
                        break;
                    case 19:
                        p.setFlagOld();
                        break;
                    case 20:
                        p.setAllLimits();
                        break;
                    case 21:
                        p.createConnections();
                        break;
                    case 22:
                        p.linkScript();
                        break;
                    case 23:
                        p.openMap();
                        break;
                    case 24: { // show an image until closed
                        ScriptPlayer self = p;
                        self.halt();
                        GameData.stage.menu = self;
                        // The image id is kept in param so that closeImage() can unload the same
                        // image when the stage reports that it has been closed.
                        self.param = self.reader.readShort();
                        Image img = ImageCache.getInstance().getImage((short) self.param);
                        GameData.stage.setBackground(img);
                        break;
                    }
                    case 25:
                        p.unlockRecipe();
                        break;
                    case 27:
                        p.loadSub();
                        break;
                    case 28: {
                        p.showMultiText();
                        break;
                    }
                    case 29: // end of script
                        // pc becomes codeLength, and the pc++ below then makes it codeLength + 1.
                        // isFinished() compares with >=, so the script still counts as ended.
                        p.pc = p.codeLength;
                        break;
                    case 30:
                        p.startWait();
                        break;
                    case 32:
                        p.createTreasure();
                        break;
                    case 33:
                        p.startBattle();
                        break;
                    case 34:
                        p.applySkill();
                        break;
                    case 36: {
                        ScriptPlayer self = p;
                        boolean enable = self.reader.readBoolean();
                        GameData.stage.setPaused(enable);
                        break;
                    }
                    case 37:
                        p.loadMusic();
                        break;
                    case 38:
                        p.fadeScreen();
                        break;
                    case 39: { // restore the animations saved by setAllLimits
                        ScriptPlayer self = p;
                        short count = self.reader.readShort();
                        Object nullActor = null;
                        ItemManager bp = ItemManager.getInstance();
                        for (int i = 0; i < count; i++) {
                            String actorName = self.reader.readString();
                            Actor3 a = bp.findItem(actorName);
                            // A name that matches no unit falls back to the player.
                            if (a == null) {
                                a = GameData.player;
                            }
                            // Only actors that still hold a saved animation are restored.
                            // Restoring twice, or restoring an actor that setAllLimits never
                            // touched, therefore does nothing.
                            if (a.savedSprite != null) {
                                a.spriteSheet = a.savedSprite;
                                a.lookupValue = a.savedFrame;
                                a.updateSprite();
                                a.savedSprite = null;
                                a.reset();
                                a.finished = false;
                            }
                        }
                        break;
                    }
                    case 42:
                        p.beginTimeline();
                        break;
                    case 43:
                        p.setItem();
                        break;
                    case 45:
                        p.showTextLine();
                        break;
                    case 46:
                        p.setCursor();
                        break;
                    case 48:
                        p.moveTo();
                        break;
                    case 49:
                        p.setActorFlag();
                        break;
                    case 50:
                        p.setVisibleSprites();
                        break;
                    case 51:
                        p.setScreenEffect();
                        break;
                    case 52:
                        GameData.stage.switchSprite(null, true, false);
                        break;
                    case 53:
                        p.layoutSprites();
                        break;
                    case 55:
                        p.loadSpriteSheet();
                        break;
                    case 57:
                        p.clearPlayers();
                        break;
                    case 60:
                        p.setActorValue();
                        break;
                    case 61: { // BuyGoods: screenType
                        ScriptPlayer self = p;
                        self.halt();
                        // The script halts first. It resumes at once when the item is already
                        // owned; otherwise endBuyGoods() resumes it after the purchase dialog.
                        byte screenType = self.reader.readByte();
                        // Text 113 names the script variable that receives the outcome: 1 when the
                        // item is already owned, 0 while the purchase is still open.
                        String display = new String(TextTable.getInstance().getText((short) 113));
                        GameData.shop.activeDialog = self;

                        // Free/owned items auto-confirm
                        if (screenType == 0 && ShopScreen.packBought) {
                            GameData.setValue(display, 1);
                            self.resume();
                        } else if ((screenType == 10 && ShopScreen.modeUnlocked)
                                || (screenType == 9 && ShopScreen.featureUnlocked)
                                || (screenType == 14 && ShopScreen.bonusUnlocked)
                                || (screenType == 15 && ShopScreen.extraUnlocked)
                                || (screenType == 16 && ShopScreen.specialUnlocked)) {
                            GameData.setValue(display, 1);
                            self.resume();
                        } else {
                            // A screen type with no name below still gets the prefix and the
                            // question mark.
                            GameData.setValue(display, 0);
                            StringBuffer sb = new StringBuffer();
                            sb.append("Có mua ");
                            if (screenType == 0) {
                                sb.append("Kích hoạt trò chơi");
                            } else if (screenType == 9) {
                                sb.append("Long Ngâm Bảo Kiếm cấp 8");
                            } else if (screenType == 14) {
                                sb.append("Thiên Diễn Chi Phong cấp 8");
                            } else if (screenType == 15) {
                                sb.append("Thất Tinh Long Uyên Kiếm cấp 8");
                            } else if (screenType == 16) {
                                sb.append("Thượng Cổ Xích Tiêu Kiếm cấp 8");
                            } else if (screenType == 10) {
                                sb.append("Tụ Linh Châu");
                            }
                            sb.append("?");
                            // Page index 20 tags the choice box as the purchase dialog, and
                            // screenType tells the shop which item is being bought.
                            GameData.stage.messageBox.pageIndex = 20;
                            GameData.stage.messageBox.showChoice(sb.toString().toCharArray());
                            GameData.shop.screenType = screenType;
                        }
                        break;
                    }
                    case 64:
                        p.spawnNpcs();
                        break;
                    case 67: {
                        ScriptPlayer self = p;
                        // Every registered NPC loses its leader. The flag is stored in
                        // ItemManager.savedFlag and, when it is true, the player's spawn is
                        // updated.
                        boolean recruit = self.reader.readBoolean();
                        ItemManager bp = ItemManager.getInstance();
                        int cnt = bp.itemsByName.size();
                        // The loop covers itemsByName.size() entries of the items array, so the
                        // two collections must hold the same NPCs in step.
                        for (int i = 0; i < cnt; i++) {
                            bp.items[i].leader = null;
                        }
                        ItemManager.savedFlag = recruit;
                        if (recruit) {
                            GameData.player.updateSpawn();
                        }
                        break;
                    }
                    case 75:
                        p.execJump();
                        break;
                    case 76:
                        p.spawnItem();
                        break;
                    case 78:
                        p.showOptionMenu();
                        break;
                    case 79:
                        p.showSprite();
                        break;
                    case 80:
                        p.removeNpc();
                        break;
                    case 81:
                        p.waitRandom();
                        break;
                    case 82:
                        p.showTextWithByte();
                        break;
                    case 83:
                        p.setPlayerFlag();
                        break;
                    case 84:
                        p.checkVersion();
                        break;
                    case 85:
                        p.setMapId();
                        break;
                    case 86: {
                        p.enterZone();
                        break;
                    }
                    case 87: {
                        p.setBattleTrigger();
                        break;
                    }
                    case 88:
                        p.setStatus();
                        break;
                    case 89:
                        p.setNpcState();
                        break;
                    case 91:
                    {
                        // The script halts with this player as the stage's menu. endEncounter()
                        // turns the stage off again and resumes on event 91.
                        ScriptPlayer self = p;
                        self.halt();
                        GameData.stage.menu = self;
                        GameData.stage.setActive(true);
                        break;
                    }
                    case 92: {
                        ScriptPlayer self = p;
                        String text = self.reader.readString();
                        GameData.stage.showText(text);
                        break;
                    }
                    case 93: {
                        // Sets both stage flags without waiting.
                        GameData.stage.hasMenuOpen = true;
                        GameData.stage.autoPlay2 = true;
                        break;
                    }
                    case 94: {
                        ScriptPlayer self = p;
                        boolean fade = self.reader.readBoolean();
                        byte speed = self.reader.readByte();
                        int blackAndWhite = self.reader.readInt();
                        GameData.stage.setBackdrop(fade, speed, blackAndWhite);
                        break;
                    }
                    case 95:
                        p.printText();
                        break;
                    case 96:
                        p.showDialog();
                        break;
                    case 97:
                        p.showMessage();
                        break;
                    case 98: {
                        p.execItemUse();
                        break;
                    }
                    case 99: {
                        p.execNested();
                        break;
                    }
                    case 100: {
                        p.loadActorState();
                        break;
                    }
                    case 101: {
                        p.endScene();
                        break;
                    }
                }
            } catch (Exception ex) {
                // VM swallows per-opcode errors
            }
            // The increment after the handler is why skipTo() leaves pc one short of its target.
            pc++;
            if (stopped) {
                return;
            }
        }
    }

    /**
     * A halted script is never finished, even with pc past the end. isRunnable() and the
     * sub-script check in run() therefore wait until it is resumed.
     */
    public final boolean isFinished() {
        if (pc >= codeLength && !stopped) {
            return true;
        }
        return false;
    }

    /**
     * Unconditional jump to a command index; the label is also printed to standard output.
     */
    private void execJump() {
        short label = reader.readShort();
        skipTo(label);
        System.out.println("Jump " + label);
    }

    /**
     * Operands are two shorts for drawX2 and drawY2, a count byte, then that many item ids stored
     * as the player's effectIds. askToPay() lists those ids as possible rewards, and
     * endScene(false) clears them.
     */
    private void loadActorState() {
        short a = reader.readShort();
        short b = reader.readShort();
        byte count = reader.readByte();
        short[] ids = new short[count];
        for (int i = 0; i < count; i++) {
            ids[i] = reader.readShort();
        }
        GameData.player.effectIds = ids;
        GameData.player.drawX2 = a;
        GameData.player.drawY2 = b;
    }

    /**
     * Reads the same operands as opcode 94 and passes them to setBackdrop.
     */
    private void applyCamera() {
        boolean fade = reader.readBoolean();
        byte radix = reader.readByte();
        int blackAndWhite = reader.readInt();
        GameData.stage.setBackdrop(fade, radix, blackAndWhite);
    }

    /**
     * Same operand and effect as opcode 92.
     */
    private void showText() {
        String text = reader.readString();
        GameData.stage.showText(text);
    }

    /**
     * With false, the stored effectIds are dropped and the script continues. With true, the script
     * halts as the stage's menu, drawPending() runs, and event 101 resumes it through
     * continueRun().
     */
    private void endScene() {
        boolean battleable = reader.readBoolean();
        if (!battleable) {
            GameData.player.effectIds = null;
        } else {
            GameData.stage.menu = this;
            halt();
            GameData.player.drawPending();
        }
    }

    private void continueRun() {
        resume();
    }

    /**
     * Passes a flag and a text to stage.setTarget, and the script continues without waiting.
     */
    private void showDialog() {
        boolean flag = reader.readBoolean();
        String text = reader.readString();
        GameData.stage.setTarget(flag, text);
    }

    // Executes a single command
    private void executeOp() {
        reader.readShort();
        this.opcode = reader.readByte();
        switch (opcode) {
            case 2: { // CreateActor
                String path = reader.readString();
                if (GameData.player != null) {
                    System.out.println("CreateActor ERROR:Actor has existed!");
                } else {
                    Player2 actor = new Player2();
                    actor.tag = path;
                    GameData.player = actor;
                    actor.setLevel("role1.dat");
                    actor.reset2();
                    actor.direction = 1;
                    actor.reset();
                    // item 0 goes into the first equipment slot
                    SkillEffect s = new SkillEffect((short) 0);
                    if (actor.equipped[0] != null) {
                        actor.equipped[0].tickRemove();
                    }
                    actor.equipped[0] = s;
                    s.tickEffects();
                    actor.addItem(s);
                    actor.activeSkillB = -1;
                    actor.recalcStats();
                    actor.refreshActiveBuffs();
                    actor.slot = actor.extra;
                    actor.mp = actor.maxMp;
                }
                break;
            }
            case 3: { // create an NPC: roleName, instanceName, level
                String roleName = reader.readString();
                String instanceName = reader.readString();
                byte level = reader.readByte();

                ItemManager bp = ItemManager.getInstance();
                short roleId = ItemManager.parseRoleId(roleName);
                CharacterDef role = (CharacterDef) bp.acCache.get(roleId);
                if (role == null) {
                    role = new CharacterDef();
                    role.id = roleId;
                    role.load(roleName);
                    bp.acCache.put(roleId, role);
                }
                Unit npc = new Unit();
                npc.type = role;
                npc.tag = instanceName;
                npc.level = level;
                npc.setHealth(role.extraValue);
                npc.passive = role.solid;
                npc.state = 2;
                npc.reset();
                npc.setLevel();
                bp.addItem(npc);
                break;
            }
            case 4: { // set an actor's state: name, state
                String charName = reader.readString();
                int stateVal = reader.readRawByte() & 0xff;

                ItemManager bp = ItemManager.getInstance();
                Unit booth = bp.findItem(charName);
                if (booth != null) {
                    booth.direction = stateVal;
                    booth.reset();
                } else if (charName.equals(GameData.player.tag)) {
                    GameData.player.direction = stateVal;
                    GameData.player.reset();
                } else {
                    Actor2 b2 = bp.findText(charName);
                    if (b2 != null) {
                        b2.state = stateVal;
                        b2.prepare();
                    }
                }
                break;
            }
            case 5: { // move an actor: name, x, y, hostile
                String charName = reader.readString();
                short sx = reader.readShort();
                short sy = reader.readShort();
                boolean blocking = reader.readBoolean();

                ItemManager bp = ItemManager.getInstance();
                Unit booth = bp.findItem(charName);
                if (booth != null) {
                    // A unit is first sent towards the point and then has its packed position set.
                    // The blocking flag only applies to units that are already hostile.
                    booth.dispatchMove(sx, sy);
                    booth.setPackedPosition(sx, sy);
                    if (booth.isHostile()) {
                        booth.setHostile(blocking);
                    }
                } else if (charName.equals(GameData.player.tag)) {
                    // The camera follows the player after the player moves.
                    GameData.player.moveTo(sx, sy);
                    GameData.stage.followPlayer();
                } else {
                    Actor2 b2 = bp.findText(charName);
                    if (b2 != null) {
                        b2.setPosition(sx, sy);
                    }
                }
                break;
            }
            case 6:
                clearItems();
                break;
            case 7:
                setPartyAll();
                break;
            case 8:
                loadDialog();
                break;
            case 9: {
                boolean enable = reader.readBoolean();
                if (!enable) {
                    GameData.stage.isLoading = false;
                }
                GameData.stage.blocked = enable;
                break;
            }
            case 10: {
                boolean paused = reader.readBoolean();
                GameData.stage.busy5 = paused;
                break;
            }
            case 11: {
                String mapPath = reader.readString();
                GameData.map = new GameMap(mapPath);
                break;
            }
            case 12:
                readBranch();
                break;
            case 13:
                readBranch();
                break;
            case 16:
                // Reads the variable name first and then its int value.
                setValueFromScript();
                break;
            case 17:
                addFlag();
                break;
            case 18:
                warp();
                break;
            case 19:
                setFlagOld();
                break;
            case 20:
                setAllLimits();
                break;
            case 21:
                createConnections();
                break;
            case 22:
                linkScript();
                break;
            case 23:
                openMap();
                break;
            case 24: { // show an image until closed
                this.halt();
                GameData.stage.menu = this;
                this.param = this.reader.readShort();
                Image img = ImageCache.getInstance().getImage((short) this.param);
                GameData.stage.setBackground(img);
                break;
            }
            case 25:
                unlockRecipe();
                break;
            // Opcodes 14 and 15 have no effect and read no operands.
            case 14:
                break;
            case 15:
                break;
            case 27:
                loadSub();
                break;
            case 28: {
                showMultiText();
                break;
            }
            case 29: // end of script
                pc = codeLength;
                break;
            case 30:
                startWait();
                break;
            case 63:
                break;
            case 32:
                createTreasure();
                break;
            case 33:
                startBattle();
                break;
            case 34:
                applySkill();
                break;
            case 36: {
                boolean enable = reader.readBoolean();
                GameData.stage.setPaused(enable);
                break;
            }
            case 37:
                loadMusic();
                break;
            case 38:
                fadeScreen();
                break;
            case 39: { // restore the animations saved by setAllLimits
                short count = reader.readShort();
                Object nullActor = null;
                ItemManager bp = ItemManager.getInstance();
                for (int i = 0; i < count; i++) {
                    String actorName = reader.readString();
                    Actor3 a = bp.findItem(actorName);
                    if (a == null) {
                        a = GameData.player;
                    }
                    if (a.savedSprite != null) {
                        a.spriteSheet = a.savedSprite;
                        a.lookupValue = a.savedFrame;
                        a.updateSprite();
                        a.savedSprite = null;
                        a.reset();
                        a.finished = false;
                    }
                }
                break;
            }
            case 42:
                beginTimeline();
                break;
            case 43:
                setItem();
                break;
            case 66:
                break;
            case 45:
                showTextLine();
                break;
            case 46:
                setCursor();
                break;
            case 48:
                moveTo();
                break;
            case 49:
                setActorFlag();
                break;
            case 50:
                setVisibleSprites();
                break;
            case 51:
                setScreenEffect();
                break;
            case 52:
                clearScreen();
                break;
            case 53:
                layoutSprites();
                break;
            case 55:
                loadSpriteSheet();
                break;
            case 57:
                clearPlayers();
                break;
            case 60:
                setActorValue();
                break;
            case 61: { // BuyGoods: screenType
                this.halt();
                byte screenType = this.reader.readByte();
                String display = new String(TextTable.getInstance().getText((short) 113));
                GameData.shop.activeDialog = this;

                // Free/owned items auto-confirm
                if (screenType == 0 && ShopScreen.packBought) {
                    GameData.setValue(display, 1);
                    this.resume();
                } else if ((screenType == 10 && ShopScreen.modeUnlocked)
                        || (screenType == 9 && ShopScreen.featureUnlocked)
                        || (screenType == 14 && ShopScreen.bonusUnlocked)
                        || (screenType == 15 && ShopScreen.extraUnlocked)
                        || (screenType == 16 && ShopScreen.specialUnlocked)) {
                    GameData.setValue(display, 1);
                    this.resume();
                } else {
                    GameData.setValue(display, 0);
                    StringBuffer sb = new StringBuffer();
                    sb.append("Có mua ");
                    if (screenType == 0) {
                        sb.append("Kích hoạt trò chơi");
                    } else if (screenType == 9) {
                        sb.append("Long Ngâm Bảo Kiếm cấp 8");
                    } else if (screenType == 14) {
                        sb.append("Thiên Diễn Chi Phong cấp 8");
                    } else if (screenType == 15) {
                        sb.append("Thất Tinh Long Uyên Kiếm cấp 8");
                    } else if (screenType == 16) {
                        sb.append("Thượng Cổ Xích Tiêu Kiếm cấp 8");
                    } else if (screenType == 10) {
                        sb.append("Tụ Linh Châu");
                    }
                    sb.append("?");
                    GameData.stage.messageBox.pageIndex = 20;
                    GameData.stage.messageBox.showChoice(sb.toString().toCharArray());
                    GameData.shop.screenType = screenType;
                }
                break;
            }
            case 64:
                spawnNpcs();
                break;
            case 67: {
                boolean recruit = reader.readBoolean();
                ItemManager bp = ItemManager.getInstance();
                int cnt = bp.itemsByName.size();
                for (int i = 0; i < cnt; i++) {
                    bp.items[i].leader = null;
                }
                ItemManager.savedFlag = recruit;
                if (recruit) {
                    GameData.player.updateSpawn();
                }
                break;
            }
            case 75:
                execJump();
                break;
            case 76:
                spawnItem();
                break;
            case 78:
                showOptionMenu();
                break;
            case 79:
                showSprite();
                break;
            case 80:
                removeNpc();
                break;
            case 81:
                waitRandom();
                break;
            case 82:
                showTextWithByte();
                break;
            case 83:
                setPlayerFlag();
                break;
            case 84:
                checkVersion();
                break;
            case 85:
                setMapId();
                break;
            case 86:
                enterZone();
                break;
            case 87:
                setBattleTrigger();
                break;
            case 88:
                setStatus();
                break;
            case 89:
                setNpcState();
                break;
            case 90:
                break;
            case 91:
            {
                this.halt();
                GameData.stage.menu = this;
                GameData.stage.setActive(true);
                break;
            }
            case 92: {
                String text = reader.readString();
                GameData.stage.showText(text);
                break;
            }
            case 93: {
                GameData.stage.hasMenuOpen = true;
                GameData.stage.autoPlay2 = true;
                break;
            }
            case 94: {
                boolean fade = reader.readBoolean();
                byte speed = reader.readByte();
                int blackAndWhite = reader.readInt();
                GameData.stage.setBackdrop(fade, speed, blackAndWhite);
                break;
            }
            case 95:
                printText();
                break;
            case 96:
                showDialog();
                break;
            case 97:
                showMessage();
                break;
            case 98: {
                execItemUse();
                break;
            }
            case 99: {
                execNested();
                break;
            }
            case 100: {
                loadActorState();
                break;
            }
            case 101: {
                endScene();
                break;
            }
        }
    }

    private void execNested() {
        // Only mode 0 does anything: it shows the stage's message box and halts, and event 99
        // resumes the script through finishStep(). Any other mode continues at once.
        byte mode = reader.readByte();
        switch (mode) {
            case 0: {
                GameData.stage.menu = this;
                GameData.stage.showMessageBox();
                halt();
                break;
            }
            default:
                break;
        }
    }

    private void finishStep() {
        resume();
    }

    /**
     * Operands are a mission id and a sub-command. Sub-command 0 marks the mission as no longer
     * shown and as built, announces its title together with the game title, and advances the stage
     * step and the active missions. Other values do nothing, and the script never waits here.
     */
    private void execItemUse() {
        short mid = reader.readShort();
        short sub = reader.readShort();
        Task m = MissionManager.getInstance().getMission(mid);
        switch (sub) {
            case 0: {
                m.showing = false;
                m.built = true;
                GameData.stage.messageBox.showText((new String(m.title) + " " + new String(GameData.stage.gameTitle)).toCharArray());
                GameData.stage.nextStep();
                MissionManager.getInstance().updateActive();
                break;
            }
            default:
                break;
        }
    }

    private void showMessage() {
        // The flag is read before the message id, which matches the operand order, and both go to
        // stage.setFlag.
        boolean type = reader.readBoolean();
        short messageId = reader.readShort();
        GameData.stage.setFlag(messageId, type);
    }

    private final void printText() {
        String text = reader.readString();
        GameData.stage.showMessage(text.toCharArray());
    }

    /**
     * Opcode 86 halts with this player as the stage's menu, stores the mini-game kind in param and
     * its round value in loopCount, and resets the paid variable to 0. With a current profile and
     * a kind other than 1, the first three entries counted by the stage are free and later ones go
     * through askToPay(). Without a profile, or for kind 1, the game starts without counting.
     */
    private void enterZone() {
        halt();
        param = reader.readByte();
        loopCount = reader.readByte();
        GameScreen stage = GameData.stage;
        stage.menu = this;
        // The variable records whether the current entry was paid for; onZoneEvent() sets it to 1
        // after a payment.
        GameData.setValue("Qua cửa trò chơi", 0);
        phase = 0;
        if (stage.currentProfile != null && param != 1) {
            // Example: with getCount() at 2, the game starts and the count becomes 3, so the next
            // entry asks for payment.
            if (stage.getCount() < 3) {
                startMiniGame();
                GameData.stage.incrementCount();
                return;
            }
            askToPay();
            return;
        }
        startMiniGame();
    }

    // Offers to pay for another round and lists the rewards it can bring
    private void askToPay() {
        // Page index 110 and the price kept in state let onZoneEvent() handle the answer in phase
        // 1.
        GameData.stage.messageBox.pageIndex = 110;
        state = 10000;
        StringBuffer buffer = new StringBuffer();
        buffer.append("Bạn đã sử dụng hết số lần miễn phí, cần trả ");
        buffer.append(10000);
        buffer.append("Tiền mở ra, có hay không mở ra");
        buffer.append("(có thể đạt được");
        Hashtable rewards = new Hashtable();
        // Rewards come from the effectIds loaded by opcode 100. Any negative id puts the same
        // fixed entry with amount 2000, replacing rather than adding, so it appears once however
        // many negative ids there are. Item ids are grouped by title and counted. Example: ids {4,
        // 4, -1} with item 4 titled A give A*2 and the fixed entry *2000.
        int length = GameData.player.effectIds.length;
        for (int i = 0; i < length; i++) {
            if (GameData.player.effectIds[i] < 0) {
                rewards.put("Tiền", new Integer(2000));
            } else {
                String itemName = new String(GameData.getItem(GameData.player.effectIds[i]).title);
                if (rewards.containsKey(itemName)) {
                    int amount = ((Integer) rewards.get(itemName)).intValue() + 1;
                    rewards.put(itemName, new Integer(amount));
                } else {
                    rewards.put(itemName, new Integer(1));
                }
            }
        }
        // Hashtable enumeration order is not defined, so the listed rewards can appear in any
        // order.
        Enumeration keys = rewards.keys();
        while (keys.hasMoreElements()) {
            buffer.append(" ");
            String itemName = (String) keys.nextElement();
            buffer.append(itemName).append("*").append(((Integer) rewards.get(itemName)).intValue());
        }
        buffer.append(")");
        GameData.stage.messageBox.showChoice(buffer.toString().toCharArray());
        phase = 1;
    }

    /**
     * Sets phase 6 so that the next event counts as the end of a round. Kinds 0, 1 and 2 open a
     * MiniGame screen with loopCount and pause the stage; any other kind opens nothing.
     */
    private void startMiniGame() {
        phase = 6;
        switch (param) {
            case 0:
                ScreenManager.show(new MiniGame(0, loopCount));
                GameData.stage.paused = true;
                return;
            case 1:
                ScreenManager.show(new MiniGame(1, loopCount));
                GameData.stage.paused = true;
                return;
            case 2:
                ScreenManager.show(new MiniGame(2, loopCount));
                GameData.stage.paused = true;
                break;
            default:
                break;
        }
    }

    /**
     * Handles event 86 according to phase, and nothing happens while the shop reports it is busy.
     * Phase 6 ends a round: the script resumes while fewer than three entries were counted or the
     * round was paid for; otherwise payment is requested. Phase 7 follows a refusal message and
     * releases the stage's menu before resuming.
     */
    private void onZoneEvent(int result) {
        if (GameData.shop.isBusy()) {
            return;
        }
        if (phase == 6) {
            if (GameData.stage.getCount() < 3) {
                resume();
                phase = 0;
                return;
            }
            if (GameData.getValue("Qua cửa trò chơi") != 0) {
                resume();
                phase = 0;
                return;
            }
            askToPay();
        }
        if (phase == 7) {
            GameData.stage.menu = null;
            resume();
            phase = 0;
            return;
        }
        GameScreen stage = GameData.stage;
        Player2 player = GameData.player;
        switch (phase) {
            case 1:
                // Example with price 10000: money 12000 becomes 2000, the paid variable turns 1
                // and the script resumes, while money 9000 shows the refusal and moves to phase 7.
                // Money exactly equal to the price is accepted here.
                if (result == 200) {
                    if (player.money < state) {
                        stage.messageBox.showString("Không đủ tiền, không mua được");
                        phase = 7;
                        return;
                    }
                    player.money -= state;
                    GameData.setValue("Qua cửa trò chơi", 1);
                    resume();
                    phase = 0;
                    return;
                }
                // Result 400 declines; any other result in phase 1 leaves the phase unchanged.
                if (result == 400) {
                    stage.messageBox.showText("Rất tiếc, ngài vừa thoáng gặp qua bảo vật".toCharArray());
                    phase = 7;
                    return;
                }
                break;
            // Phase 2 moves to phase 3 on result 200. Phase 3 charges the price again and starts
            // another counted round, but only when money is strictly above the price.
            case 2:
                if (result == 400) {
                    stage.messageBox.showText("Rất tiếc, ngài vừa thoáng gặp qua bảo vật".toCharArray());
                    phase = 7;
                    return;
                }
                if (result == 200) {
                    phase = 3;
                    return;
                }
                break;
            case 3:
                if (player.money > state) {
                    player.money -= state;
                    startMiniGame();
                    GameData.stage.incrementCount();
                    return;
                }
                stage.messageBox.showText("Rất tiếc, ngài vừa thoáng gặp qua bảo vật".toCharArray());
                phase = 7;
                break;
            default:
                break;
        }
    }

    /**
     * Same steps as the inline opcode 91.
     */
    private void startEncounter() {
        halt();
        GameData.stage.menu = this;
        GameData.stage.setActive(true);
    }

    /**
     * Completion of opcode 91: the stage goes inactive before the script resumes.
     */
    private void endEncounter() {
        GameData.stage.setActive(false);
        resume();
    }

    private void setActorValue() {
        // The short is passed to the player's onMenuAction, and the script continues.
        short value = reader.readShort();
        GameData.player.onMenuAction(value);
    }

    private void setMapId() {
        short id = reader.readShort();
        // The stage view is refreshed after the map id changes, so it reflects the new id.
        GameData.map.mapId = id;
        GameData.stage.refreshView();
    }

    /**
     * Same operands and steps as the inline opcode 24.
     */
    private void showImageStep() {
        halt();
        GameData.stage.menu = this;
        param = reader.readShort();
        Image img = ImageCache.getInstance().getImage((short) param);
        GameData.stage.setBackground(img);
    }

    /**
     * Completion of opcode 24: unloads the image whose id was kept in param, then resumes.
     */
    public final void closeImage() {
        ImageCache.getInstance().unloadId((short) param);
        resume();
    }

    /**
     * Same two flags as opcode 93.
     */
    private static void setMenuFlags() {
        GameData.stage.hasMenuOpen = true;
        GameData.stage.autoPlay2 = true;
    }

    /**
     * Values 0 to 9 do nothing. Any other value opens the stage's choice with spin level 0 and
     * makes this player the stage's menu without halting, so the script keeps running; event 84
     * later calls resume().
     */
    private void checkVersion() {
        switch (reader.readByte()) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                return;
            case 3:
                return;
            case 4:
                return;
            case 5:
                return;
            case 6:
                return;
            case 7:
                return;
            case 8:
                return;
            case 9:
                return;
            default:
                GameData.stage.showingChoice = true;
                GameData.stage.spinLevel = 0;
                GameData.stage.menu = this;
                return;
        }
    }

    private void endVersionCheck() {
        resume();
    }

    private void setPlayerFlag() {
        boolean flag = reader.readBoolean();
        GameData.stage.markerSet = flag;
    }

    private void showTextWithByte() {
        // Text and byte value go to stage.applyChoice, and the script does not wait.
        String text = reader.readString();
        byte value = reader.readByte();
        GameData.stage.applyChoice(text, value);
    }

    /**
     * Places animation 35 at frame 0 on nextMenu at the given point and records the point on the
     * map with saveEntry. The third operand byte is read only to keep the cursor aligned.
     */
    private void spawnItem() {
        Engine animations = Engine.getInstance();
        short x = reader.readShort();
        short y = reader.readShort();
        reader.readByte();
        Actor sprite = new Actor();
        animations.loadActor((short) 35, sprite);
        sprite.lookupValue = 0;
        sprite.posX = x;
        sprite.posY = y;
        sprite.update();
        GameData.nextMenu.add(sprite);
        GameData.map.saveEntry(x, y);
    }

    /**
     * Halts until the screen transition (kinds 1 to 8) finishes; endRandom() resumes.
     */
    private void waitRandom() {
        halt();
        int value = reader.readByte();
        GameData.stage.menu = this;
        // 0 picks a random value from 1 to 8
        if (value == 0) {
            value = GameData.randomRange(1, 8);
        }
        // Any non-zero value is passed on unchanged, and event 81 resumes through endRandom().
        GameData.stage.selectSlot(value);
    }

    private void endRandom() {
        resume();
    }

    /**
     * The script halts while the stage fades the text in, using the two int operands, and event 79
     * resumes it through endSprite().
     */
    private void showSprite() {
        halt();
        int first = reader.readInt();
        int second = reader.readInt();
        char[] text = reader.readString().toCharArray();
        GameScreen stage = GameData.stage;
        stage.menu = this;
        stage.showFadeText(text, first, second);
    }

    private void endSprite() {
        resume();
    }

    /**
     * The script halts in both cases: true shows the stage's banner, false closes its dialog, and
     * event 78 resumes.
     */
    private void showOptionMenu() {
        halt();
        boolean flag = reader.readBoolean();
        GameData.stage.menu = this;
        if (flag) {
            GameData.stage.showBanner();
            return;
        }
        GameData.stage.closeDialog();
    }

    private void endOptionMenu() {
        resume();
    }

    /**
     * The stage timer with the given id gets this player, and event 42 resumes it.
     */
    private void beginTimeline() {
        halt();
        short id = reader.readShort();
        GameData.stage.setTimer(this, id);
    }

    private void endTimeline() {
        resume();
    }

    /**
     * With true, each timed unit is respawned, registered again with ItemManager and cleared from
     * the timed array, and timedCount drops to 0. With false, ItemManager.clearTimed() handles
     * them. Example: three timed units all come back, and then timedCount is 0.
     */
    private void clearPlayers() {
        boolean clear = reader.readBoolean();
        ItemManager manager = ItemManager.getInstance();
        if (clear) {
            manager.suspended = false;
            for (int i = 0; i < manager.timedCount; i++) {
                Unit member = manager.timedItems[i];
                member.respawn();
                manager.addItem(member);
                manager.timedItems[i] = null;
            }
            manager.timedCount = 0;
            return;
        }
        manager.clearTimed();
    }

    private static void clearScreen() {
        GameData.stage.switchSprite(null, true, false);
    }

    /**
     * Operands are animation id, frame, x, y, a flag for the stage and a wait flag. The script
     * halts only when the wait flag is set, and onEffectEvent(1) resumes it.
     */
    private void setScreenEffect() {
        short animationId = reader.readShort();
        short frame = reader.readShort();
        short x = reader.readShort();
        short y = reader.readShort();
        boolean flag = reader.readBoolean();
        skipping = reader.readBoolean();
        if (skipping) {
            halt();
        }
        Actor sprite = new Actor();
        Engine.getInstance().loadActor(animationId, sprite);
        sprite.lookupValue = frame;
        sprite.posX = x;
        sprite.posY = y;
        sprite.update();
        GameData.stage.menu = this;
        GameData.stage.switchSprite(sprite, flag, skipping);
    }

    /**
     * Code 1 resumes only while opcode is still 51, that is while the script waits on the effect;
     * an effect that did not block ends after later commands have run, and code 1 is then ignored.
     * Code 0 sets the stage's closeActive flag instead.
     */
    public final void onEffectEvent(int code) {
        if (code == 1 && opcode == 51) {
            resume();
            return;
        }
        if (code == 0) {
            GameData.stage.closeActive = true;
        }
    }

    /**
     * Same operands and steps as the inline opcode 39.
     */
    private void restoreAnimations() {
        short count = reader.readShort();
        ItemManager manager = ItemManager.getInstance();
        for (int i = 0; i < count; i++) {
            Actor3 actor;
            if ((actor = manager.findItem(reader.readString())) == null) {
                actor = GameData.player;
            }
            if (actor.savedSprite != null) {
                actor.spriteSheet = actor.savedSprite;
                actor.lookupValue = actor.savedFrame;
                actor.updateSprite();
                actor.savedSprite = null;
                actor.reset();
                actor.finished = false;
            }
        }
    }

    private void applyPause() {
        boolean enable = reader.readBoolean();
        GameData.stage.setPaused(enable);
    }

    // Skips whole commands until pc reaches target; run() advances pc afterwards
    private void skipTo(int target) {
        while (true) {
            pc++;
            if (pc == target || pc >= codeLength) {
                break;
            }
            short length = reader.readShort();
            reader.skip(length);
        }
        pc--;
    }

    // Called when whatever the current command waits for has finished
    public final void onEvent(int result, Object target) {
        switch (opcode) {
            case 7:
                onArrived();
                return;
            case 8:
                endDialog();
                return;
            case 18:
                endWarp();
                return;
            case 20:
                onAnimationEnd(target);
                return;
            case 23:
                checkMapClosed();
                return;
            case 24:
                closeImage();
                return;
            case 25:
                endRecipe();
                return;
            case 27:
                endSub();
                return;
            case 28:
                storeChoice(result);
                return;
            case 30:
                onItemGained(result);
                return;
            case 33:
                endBattleStep();
                return;
            case 34:
                checkSkillFollowUp();
                return;
            case 42:
                endTimeline();
                return;
            case 43:
                checkItemFollowUp();
                return;
            case 45:
                endTextLine();
                return;
            case 48:
                endMove();
                return;
            case 50:
                resumeOnConfirm(result);
                return;
            case 51:
                onEffectEvent(result);
                return;
            case 53:
                endLayout();
                return;
            case 55:
                endSpriteSheet();
                return;
            case 61:
                endBuyGoods();
                return;
            case 64:
                return;
            case 66:
                return;
            case 78:
                endOptionMenu();
                return;
            case 79:
                endSprite();
                return;
            case 81:
                endRandom();
                return;
            case 84:
                endVersionCheck();
                return;
            case 86:
                onZoneEvent(result);
                return;
            case 91:
                endEncounter();
                return;
            case 99:
                finishStep();
                break;
            case 101:
                continueRun();
                return;
            default:
                break;
        }
    }

    /**
     * Another name for the same conditional jump.
     */
    private void readBranchAlt() {
        readBranch();
    }

    // Jumps to the stored target when the condition does not hold
    private void readBranch() {
        ComparisonCondition condition = new ComparisonCondition();
        condition.handle(reader);
        short target = reader.readShort();
        if (condition.getId() != 0) {
            return;
        }
        skipTo(target);
    }

    /**
     * Opcode 55 shows scrolling text. The player is set to state 2, the text lines are joined
     * while their lengths are kept as line breaks, and the scroll starts at -200. Event 55 resumes
     * through endSpriteSheet().
     */
    private void loadSpriteSheet() {
        halt();
        GameData.player.state = 2;
        GameData.player.reset();
        GameData.stage.viewMode = 0;
        byte lineCount = reader.readByte();
        StringBuffer buffer = new StringBuffer();
        GameScreen stage = GameData.stage;
        int[] lengths = new int[lineCount];
        for (int i = 0; i < lineCount; i++) {
            String line = reader.readString();
            lengths[i] = line.length();
            buffer.append(line);
        }
        stage.clearingText = true;
        stage.lineBreaks = lengths;
        stage.pageScroll = -200;
        stage.textChars = buffer.toString().toCharArray();
        byte cueCount;
        int[] cues = new int[cueCount = reader.readByte()];
        int[] values = new int[cueCount];
        for (int i = 0; i < cueCount; i++) {
            short start = reader.readShort();
            // start in the low half, length (end - start + 1) in the high half
            cues[i] = start | reader.readShort() - start + 1 << 16;
            values[i] = reader.readInt();
        }
        stage.lineOffsets = cues;
        stage.lineColors = values;
        stage.menu = this;
        // The trailing short is read only to move past it.
        reader.readShort();
        halt();
    }

    private void endSpriteSheet() {
        resume();
    }

    /**
     * Opcode 53 places one animation-44 marker per named actor, at the actor's x and at its y
     * minus the height of its bounds, so each marker sits above its actor. Unknown names use the
     * player. The stage gets the markers with this player, and event 53 resumes.
     */
    private void layoutSprites() {
        halt();
        byte count;
        Actor[] sprites = new Actor[count = reader.readByte()];
        Engine animations = Engine.getInstance();
        ItemManager manager = ItemManager.getInstance();
        Rect bounds = new Rect();
        for (int i = 0; i < count; i++) {
            String actorName = reader.readString();
            short frame = (short) reader.readByte();
            Actor3 actor;
            if ((actor = manager.findItem(actorName)) == null) {
                actor = GameData.player;
            }
            Actor sprite = new Actor();
            sprites[i] = sprite;
            animations.loadActor((short) 44, sprite);
            sprite.lookupValue = frame;
            sprite.update();
            sprite.posX = actor.posX;
            actor.getBounds(bounds);
            sprites[i].posY = actor.posY - bounds.height();
        }
        GameData.stage.setSprites(sprites, this);
    }

    private void endLayout() {
        resume();
    }

    /**
     * The script halts while the stage shows the given ids, and only result 100 of event 50
     * resumes it.
     */
    private void setVisibleSprites() {
        halt();
        short count;
        short[] ids = new short[count = reader.readShort()];
        for (int i = 0; i < count; i++) {
            ids[i] = reader.readShort();
        }
        // ids 81 and 127 are left out
        short[] filtered = new short[count];
        int kept = 0;
        int length = filtered.length;
        for (int i = 0; i < length; i++) {
            if (ids[i] != 81 && ids[i] != 127) {
                filtered[kept] = ids[i];
                kept++;
            }
        }
        // Example: ids {5, 81, 9, 127} give kept 2 and the array {5, 9}.
        short[] result = new short[kept];
        System.arraycopy(filtered, 0, result, 0, kept);
        GameData.stage.menu = this;
        GameData.stage.open(result);
    }

    private void resumeOnConfirm(int result) {
        // Any other result leaves the script halted.
        if (result != 100) {
            return;
        }
        resume();
    }

    /**
     * All operands are read before the lookup, so an unknown name still leaves the cursor aligned
     * and then does nothing.
     */
    private void setActorFlag() {
        String actorName = reader.readString();
        boolean flag = reader.readBoolean();
        Unit npc;
        if ((npc = ItemManager.getInstance().findItem(actorName)) == null) {
            return;
        }
        npc.setAlert(flag);
    }

    /**
     * Opcode 48 centres the camera on the player's current position. Instant moves resume at once;
     * others resume through event 48.
     */
    private void moveTo() {
        halt();
        boolean instant = reader.readBoolean();
        scrollCamera(GameData.player.posX, GameData.player.posY, instant);
    }

    private void endMove() {
        resume();
    }

    /**
     * Mode 2 also resets the stage view mode. The player stops moving, takes the mode as its state
     * and is reset, and the stage's input bits are cleared.
     */
    private void setCursor() {
        byte mode;
        if ((mode = reader.readByte()) == 2) {
            GameData.stage.viewMode = 0;
        }
        GameData.player.moving2 = false;
        GameData.player.state = mode;
        GameData.player.reset();
        GameData.stage.input.bits = 0;
    }

    /**
     * The colour byte exists only when the colored flag is true and is read unsigned. Event 45
     * resumes.
     */
    private void showTextLine() {
        halt();
        String text = reader.readString();
        boolean colored = reader.readBoolean();
        GameData.stage.menu = this;
        if (colored) {
            int color = reader.readByte() & 0xff;
            GameData.stage.messageBox.showTextWithCode(text.toCharArray(), color);
            return;
        }
        GameData.stage.messageBox.showText(text.toCharArray());
    }

    private void endTextLine() {
        resume();
    }

    /**
     * Opcode 43 changes a player resource and announces it. Attribute 11 is passed over: after its
     * operands are read, the script resumes without any change.
     */
    private void setItem() {
        halt();
        boolean gain = reader.readBoolean();
        short attribute = reader.readShort();
        short amount = reader.readShort();
        StringBuffer buffer = new StringBuffer();
        if (attribute == 11) {
            resume();
            return;
        }
        if (gain) {
            buffer.append(TextTable.getInstance().getText((short) 24));
        } else {
            buffer.append(TextTable.getInstance().getText((short) 25));
        }
        // Example: gain false with amount 30 passes -30.
        GameData.player.addResource(attribute, gain ? (int) amount : -amount);
        GameData.stage.menu = this;
        buffer.append(Player2.getStatName(attribute)).append(amount);
        GameData.stage.messageBox.showText(buffer.toString().toCharArray());
        // The attribute is kept for checkItemFollowUp().
        param = attribute;
    }

    /**
     * On event 43, when the variable named by text 116 is still 0 and attribute 10 was changed,
     * the variable becomes 1 and the script stays halted, so the next event 43 resumes it. Every
     * other case resumes at once.
     */
    private void checkItemFollowUp() {
        String key;
        if (GameData.getValue(key = new String(TextTable.getInstance().getText((short) 116))) == 0) {
            if (param == 10) {
                GameData.setValue(key, 1);
                return;
            }
        }
        resume();
    }

    private void fadeScreen() {
        // Passes the flag and the 32-bit amount to stage.setFlash without waiting.
        boolean flag = reader.readBoolean();
        int amount = reader.readInt();
        GameData.stage.setFlash(flag, amount);
    }

    private void loadMusic() {
        // The leading boolean is read and ignored; the path is played and printed.
        reader.readBoolean();
        String path = reader.readString();
        MusicPlayer.getInstance().playSong(path);
        System.out.println("LoadMusic " + path);
    }

    /**
     * Group 0 selects a normal attack, and group 2 a special attack that also becomes the active
     * special skill. Forgetting clears the skill's flag and resumes at once. Learning sets the
     * flag, except for normal attack 0, whose progress is reset to 0 instead; the message is then
     * shown, and event 34 goes to checkSkillFollowUp().
     */
    private void applySkill() {
        halt();
        boolean learn = reader.readBoolean();
        short group = reader.readShort();
        short index = reader.readShort();
        MethodCode skill = null;
        switch (group) {
            case 0:
                skill = GameData.player.normalAttacks[index];
                break;
            case 2:
                skill = GameData.player.specialAttacks[index];
                GameData.player.activeSkillB = index;
                break;
            default:
                break;
        }
        if (!learn) {
            skill.flag = false;
            resume();
            return;
        }
        if (!skill.flag) {
            if (group == 0 && index == 0) {
                skill.progress = 0;
            } else {
                skill.flag = true;
            }
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append("Đạt được kỹ năng: ");
        buffer.append(skill.name);
        GameData.stage.menu = this;
        GameData.player.refreshActiveBuffs();
        GameData.stage.messageBox.showText(buffer.toString().toCharArray());
    }

    /**
     * The first time the variable named by text 118 is found at 0, it is set to 1 and the script
     * stays halted. The next event 34 finds it non-zero and resumes.
     */
    private void checkSkillFollowUp() {
        String key;
        if (GameData.getValue(key = new String(TextTable.getInstance().getText((short) 118))) == 0) {
            GameData.setValue(key, 1);
            return;
        }
        resume();
    }

    /**
     * true prepares play: it leaves replay mode if active, begins loading, advances the stage step
     * and missions, and shows the text that loadSub() kept in itemCodes, halting until event 33.
     * false stops the music and, outside replay mode, saves and opens the main menu. Without that
     * text the script continues either way.
     */
    private void startBattle() {
        boolean start = reader.readBoolean();
        GameScreen stage = GameData.stage;
        if (start) {
            SceneFlags.paused = false;
            if (stage.replayMode) {
                stage.exitReplay();
            }
            stage.beginLoading();
            GameData.stage.nextStep();
            MissionManager.getInstance().updateActive();
            if (stage.itemCodes != null && stage.itemCodes.length != 0) {
                stage.menu = this;
                stage.messageBox.showText(stage.itemCodes);
                halt();
                return;
            }
            return;
        }
        MusicPlayer.getInstance().stop();
        if (stage.replayMode) {
            return;
        }
        stage.saveGame();
        stage.openMainMenu();
    }

    private void endBattleStep() {
        resume();
    }

    /**
     * Opcode 30 gives or takes items, and a false flag removes count items at once. Items of
     * category 7 are added or removed silently and the script goes on. Other categories show the
     * item info and wait for event 30, which onItemGained() handles with the data saved below.
     */
    private void startWait() {
        halt();
        skipping = reader.readBoolean();
        short itemId = reader.readShort();
        byte count = reader.readByte();
        byte grade = reader.readByte();
        if (!skipping) {
            GameData.player.removeItem(itemId, count);
        }
        GameData.stage.menu = this;
        if (GameData.getItem(itemId).category != 7) {
            GameData.stage.messageBox.showItemInfo(skipping, GameData.getItem(itemId), grade, count);
        } else if (GameData.getItem(itemId).category == 7 && skipping) {
            GameData.player.addItemCount(itemId, count);
            resume();
        } else {
            resume();
        }
        // item id in the high half, count in the low half
        param = itemId << 16 | count & 0xffff;
        // The grade and equip step 0 are kept for onItemGained() as well.
        loopCount = grade;
        state = 0;
    }

    /**
     * Adds the items and resumes the script before any follow-up, so the checks below run with the
     * script already free to continue. The first matching case wins.
     */
    private void gainConsumable(short itemId, int count) {
        Player2 player = GameData.player;
        GameScreen stage = GameData.stage;
        player.addItemCount(itemId, count);
        resume();
        skipping = false;
        // Item 125 starts the qi-stone tutorial only the first time.
        if (itemId == 125 && !GameScreen.debugMode) {
            stage.closeMenu();
            return;
        }
        // Item 21 is consumed again when the stage grants the stone. Its ops run once through the
        // shared SkillEffect, and if player.extra changes, the old and new values go to the stage.
        if (itemId == 21 && GameData.stage.grantStone()) {
            player.removeItem(itemId, 1);
            int oldHpCap = player.extra;
            SkillEffect.shared.template = GameData.getItem(itemId);
            SkillEffect.shared.runOps();
            player.recalcStats();
            if (player.extra != oldHpCap) {
                stage.setCursor(oldHpCap, player.extra);
            }
            skipping = false;
            return;
        }
        // Upgrade-skill items open the skill list unless the stage is disabled.
        if (!GameScreen.disabled && stage.containsUpgradeSkill(itemId)) {
            stage.openSkillList(itemId);
            skipping = false;
            return;
        }
        // Special-type items are removed, and their ops run once per unit. Example: count 3 runs
        // them three times.
        if (SkillEffect.isSpecialType(itemId)) {
            player.removeItem(itemId, count);
            for (int i = 0; i < count; i++) {
                SkillEffect.shared.template = GameData.getItem(itemId);
                SkillEffect.shared.runOps();
            }
            return;
        }
        // While the stage is not enabled, the item is passed to setLevel.
        if (!stage.isEnabled) {
            stage.setLevel(itemId);
            skipping = false;
            return;
        }
        // Page index 111 tags the choice box as this upgrade offer.
        if (stage.containsUpgradeSkill(itemId)) {
            stage.messageBox.pageIndex = 111;
            stage.messageBox.showChoice("Đạt được Cường Hóa Thạch, có lập tức cường hóa vũ khí và trang bị không?"
                    .toCharArray());
            skipping = false;
        }
    }

    /**
     * Weapons use slot 0 and a step machine kept in state, re-entered on every event 30. Step 0
     * equips at once when the sword tutorial is not done; otherwise it asks with page index 7 and
     * moves to step 2. Step 2 equips on result 200 unless the item's level is above the player's,
     * which shows text 34 and moves to step 3. Collecting every sword then adds a message and step
     * 4, and the last event resumes the script.
     */
    private void equipWeapon(short itemId, short grade, int result) {
        Player2 player = GameData.player;
        GameScreen stage = GameData.stage;
        SkillEffect[] equipped = player.equipped;
        // The item is added if missing, and its slot is set to the grade on every call, so each
        // step works on the same inventory entry.
        if (player.getItem(itemId) == null) {
            player.addItemCount(itemId, 1);
        }
        SkillEffect item = player.getItem(itemId);
        item.slot = grade;
        switch (state) {
            case 0: {
                if (!stage.swordTutorialDone) {
                    equipped[0] = item;
                    item.tickEffects();
                    player.recalcStats();
                    skipping = false;
                    stage.setMode(itemId);
                    resume();
                    state = 1;
                    return;
                }
                TextTable text = TextTable.getInstance();
                StringBuffer buffer = new StringBuffer();
                text.appendText((short) 24, buffer);
                buffer.append(item.template.title);
                text.appendText((short) 114, buffer);
                stage.messageBox.pageIndex = 7;
                stage.menu = this;
                stage.messageBox.showChoice(buffer.toString().toCharArray());
                state = 2;
                return;
            }
            case 2:
                if (result == 200) {
                    stage.menu = this;
                    GameData.shop.activeDialog = this;
                    if (item.template.level > GameData.player.level) {
                        stage.messageBox.showText(TextTable.getInstance().getText((short) 34));
                        state = 3;
                        return;
                    }
                    SkillEffect old = equipped[0];
                    if (old != null) {
                        old.tickRemove();
                    }
                    player.equipped[0] = item;
                    item.tickEffects();
                    player.recalcStats();
                }
                if (checkAllSwords()) {
                    state = 4;
                    return;
                }
                skipping = false;
                resume();
                return;
            case 3:
                if (checkAllSwords()) {
                    state = 4;
                    return;
                }
                skipping = false;
                resume();
                return;
            case 4:
                skipping = false;
                resume();
                return;
            default:
                return;
        }
    }

    /**
     * Same steps as equipWeapon(), but for slot 1: gated by the upgrade tutorial flag, opening the
     * upgrade menu in the direct case and ending with the all-armor check.
     */
    private void equipArmor(short itemId, short grade, int result) {
        Player2 player = GameData.player;
        GameScreen stage = GameData.stage;
        SkillEffect[] equipped = player.equipped;
        if (player.getItem(itemId) == null) {
            player.addItemCount(itemId, 1);
        }
        SkillEffect item = player.getItem(itemId);
        item.slot = grade;
        switch (state) {
            case 0: {
                // Without confirmation the armor is put on at once, as a weapon is.
                if (!GameScreen.upgradeTutorialDone) {
                    equipped[1] = item;
                    item.tickEffects();
                    player.recalcStats();
                    stage.openUpgradeMenu(itemId);
                    skipping = false;
                    resume();
                    return;
                }
                TextTable text = TextTable.getInstance();
                StringBuffer buffer = new StringBuffer();
                text.appendText((short) 24, buffer);
                buffer.append(item.template.title);
                text.appendText((short) 114, buffer);
                stage.messageBox.pageIndex = 7;
                stage.menu = this;
                stage.messageBox.showChoice(buffer.toString().toCharArray());
                state = 2;
                return;
            }
            case 2:
                if (result == 200) {
                    stage.menu = this;
                    if (item.template.level > GameData.player.level) {
                        stage.messageBox.showText(TextTable.getInstance().getText((short) 34));
                        state = 3;
                        return;
                    }
                    SkillEffect old = equipped[1];
                    if (old != null) {
                        old.tickRemove();
                    }
                    player.equipped[1] = item;
                    item.tickEffects();
                    player.recalcStats();
                }
                if (checkAllArmor()) {
                    state = 4;
                    return;
                }
                skipping = false;
                resume();
                return;
            case 3:
                if (checkAllArmor()) {
                    state = 4;
                    return;
                }
                skipping = false;
                resume();
                return;
            case 4:
                skipping = false;
                resume();
                return;
            default:
                return;
        }
    }

    /**
     * Accessories use slot 2. Items 118, 119 and 121 first set skill levels 7, 6 and 8 to 1.
     * Before the battle has started, and for item 121 afterwards too, the item is equipped
     * directly. Other items ask with page index 7 and are equipped only on result 200; the script
     * resumes in both cases.
     */
    private void equipAccessory(short itemId, int result) {
        Player2 player = GameData.player;
        GameScreen stage = GameData.stage;
        SkillEffect[] equipped = player.equipped;
        if (player.getItem(itemId) == null) {
            player.addItemCount(itemId, 1);
        }
        SkillEffect item = player.getItem(itemId);
        switch (state) {
            case 0: {
                if (itemId == 118) {
                    GameData.player.skillLevels[7] = 1;
                }
                if (itemId == 119) {
                    GameData.player.skillLevels[6] = 1;
                }
                if (itemId == 121) {
                    GameData.player.skillLevels[8] = 1;
                }
                if (!stage.battleStarted) {
                    equipped[2] = item;
                    item.tickEffects();
                    stage.equipTalisman(itemId);
                    skipping = false;
                    resume();
                    return;
                }
                if (itemId == 121) {
                    if (player.equipped[2] != null) {
                        player.equipped[2].tickRemove();
                    }
                    player.equipped[2] = item;
                    item.tickEffects();
                    player.recalcStats();
                    skipping = false;
                    resume();
                    return;
                }
                TextTable text = TextTable.getInstance();
                StringBuffer buffer = new StringBuffer();
                text.appendText((short) 24, buffer);
                buffer.append(item.template.title);
                text.appendText((short) 114, buffer);
                stage.messageBox.pageIndex = 7;
                stage.menu = this;
                stage.messageBox.showChoice(buffer.toString().toCharArray());
                state = 1;
                return;
            }
            case 1:
                if (result == 200) {
                    SkillEffect old = player.equipped[2];
                    if (old != null) {
                        old.tickRemove();
                    }
                    player.equipped[2] = item;
                    item.tickEffects();
                    player.recalcStats();
                }
                skipping = false;
                resume();
                return;
            default:
                return;
        }
    }

    /**
     * Charms use slot 3. Items 122, 123 and 124 mark one, two and three colorParts entries with
     * increasing values. 122 is equipped directly with the stage intro; the others ask and are
     * equipped on result 200.
     */
    private void equipCharm(short itemId, int result) {
        Player2 player = GameData.player;
        GameScreen stage = GameData.stage;
        SkillEffect[] equipped = player.equipped;
        if (player.getItem(itemId) == null) {
            player.addItemCount(itemId, 1);
        }
        SkillEffect item = player.getItem(itemId);
        switch (state) {
            case 0: {
                switch (itemId) {
                    case 122:
                        stage.colorParts[2] = 1;
                        break;
                    case 123:
                        stage.colorParts[1] = 1;
                        stage.colorParts[2] = 2;
                        break;
                    case 124:
                        stage.colorParts[0] = 1;
                        stage.colorParts[1] = 2;
                        stage.colorParts[2] = 3;
                        break;
                    default:
                        break;
                }
                if (itemId == 122) {
                    equipped[3] = item;
                    item.tickEffects();
                    stage.showIntro();
                    skipping = false;
                    resume();
                    return;
                }
                TextTable text = TextTable.getInstance();
                StringBuffer buffer = new StringBuffer();
                text.appendText((short) 24, buffer);
                buffer.append(item.template.title);
                text.appendText((short) 114, buffer);
                stage.messageBox.pageIndex = 7;
                stage.menu = this;
                stage.messageBox.showChoice(buffer.toString().toCharArray());
                state = 1;
                return;
            }
            case 1:
                if (result == 200) {
                    SkillEffect old = player.equipped[3];
                    if (old != null) {
                        old.tickRemove();
                    }
                    player.equipped[3] = item;
                    item.tickEffects();
                    player.recalcStats();
                }
                skipping = false;
                resume();
                return;
            default:
                return;
        }
    }

    /**
     * When the stage reports every sword collected, item 9 is added and a message with segments of
     * lengths 22 and 4, one colour each, is shown. Returning true makes the caller wait for that
     * message in step 4.
     */
    private boolean checkAllSwords() {
        Player2 player = GameData.player;
        GameScreen stage = GameData.stage;
        if (stage.hasAllEquipLoaded()) {
            player.addItemCount((short) 9, 1);
            int[] segments = {22, 4};
            int[] colors = {16777215, 16711680};
            stage.messageBox.showTextLines("Chúc mừng bạn thu thập được tất cả Phi kiếm, tự động đạt được Thượng cổ Thần kiếm: Mộc Thiên Thần Kiếm"
                    .toCharArray(), segments, colors);
            state = 4;
            return true;
        }
        return false;
    }

    /**
     * Armor counterpart: adds item 16 and uses segments of lengths 22 and 5. The caller sets step
     * 4.
     */
    private static boolean checkAllArmor() {
        Player2 player = GameData.player;
        GameScreen stage = GameData.stage;
        if (stage.hasAllBagLoaded()) {
            player.addItemCount((short) 16, 1);
            int[] segments = {22, 5};
            int[] colors = {16777215, 16711680};
            stage.messageBox.showTextLines("Chúc mừng bạn thu thập được tất cả Giáp Tiên, tự động đạt được Thượng cổ Thần giáp: Huyền Minh Cổ Giáp"
                    .toCharArray(), segments, colors);
            return true;
        }
        return false;
    }

    /**
     * Event 30 after startWait(). A cleared skipping flag means nothing is pending, so the script
     * just resumes; this is also how the flow ends once a handler has cleared the flag.
     */
    private void onItemGained(int result) {
        if (!skipping) {
            resume();
            return;
        }
        // Example: param 1376259, which is 21 << 16 | 3, unpacks to item 21 and count 3. A stored
        // grade of 0 or below counts as 1.
        short itemId = (short) (param >> 16);
        int count = param & 0xffff;
        int grade = this.loopCount;
        if (grade <= 0) {
            grade = 1;
        }
        byte type = GameData.getItem(itemId).category;
        // Buff types are checked before the category switch. Categories 1 to 4 go to the equip
        // steps, and any other category leaves the script halted.
        if (SkillEffect.isBuffType(type)) {
            gainConsumable(itemId, count);
            return;
        }
        switch (type) {
            case 1:
                equipWeapon(itemId, (short) grade, result);
                return;
            case 2:
                equipArmor(itemId, (short) grade, result);
                return;
            case 3:
                equipAccessory(itemId, result);
                GameData.stage.unloadAssets();
                return;
            case 4:
                equipCharm(itemId, result);
                return;
            default:
                break;
        }
    }

    /**
     * Opcode 28 reads a title, the variable name and a count of options. The variable is set to 0
     * before the menu appears, and the options are joined with their lengths kept. Example:
     * options Yes and No become YesNo with lengths {3, 2}. Event 28 stores the chosen value.
     */
    private void showMultiText() {
        halt();
        String title = reader.readString();
        lastName = reader.readString();
        GameData.setValue(lastName, 0);
        byte count = reader.readByte();
        StringBuffer buffer = new StringBuffer();
        int[] lengths = new int[count];
        for (int i = 0; i < count; i++) {
            String option = reader.readString();
            buffer.append(option);
            lengths[i] = option.length();
        }
        GameData.stage.menu = this;
        GameData.stage.messageBox.showMenu(buffer.toString().toCharArray(), title.toCharArray(), lengths);
    }

    /**
     * Writes the event's result into the variable named by opcode 28, then resumes.
     */
    private void storeChoice(int choice) {
        GameData.setValue(lastName, choice);
        resume();
    }

    /**
     * Opcode 27 halts this script and chains the named sub-script, which run() then executes until
     * it ends. A non-empty second string is kept in stage.itemCodes for startBattle() to show; an
     * empty one clears it.
     */
    private void loadSub() {
        halt();
        SceneFlags.subScriptActive = true;
        GameData.stage.autoPlay2 = false;
        String name = reader.readString();
        String message;
        if ((message = reader.readString()) != null && message.length() > 0) {
            GameData.stage.itemCodes = message.toCharArray();
        } else {
            GameData.stage.itemCodes = null;
        }
        nextScript = new ScriptPlayer(name);
    }

    /**
     * Completion of opcode 27 clears the sub-script flag and the link before resuming, so
     * isRunnable() and run() look at this script again.
     */
    private void endSub() {
        SceneFlags.subScriptActive = false;
        nextScript = null;
        resume();
    }

    /**
     * Opcode 25 activates a mission and announces text 23 with the mission title, and endRecipe()
     * continues on event 25.
     */
    private void unlockRecipe() {
        halt();
        short id = reader.readShort();
        Task task;
        // A mission already showing is left unchanged, and the script goes on.
        if ((task = MissionManager.getInstance().getMission(id)).showing) {
            resume();
            return;
        }
        task.showing = true;
        task.activate();
        StringBuffer buffer = new StringBuffer();
        TextTable.getInstance().appendText((short) 23, buffer);
        buffer.append(":");
        buffer.append(task.title);
        GameData.stage.menu = this;
        GameData.stage.messageBox.showText(buffer.toString().toCharArray());
    }

    private void endRecipe() {
        // After resuming, the stage's step and the active missions are refreshed and the stage is
        // unpaused.
        resume();
        GameData.stage.nextStep();
        MissionManager.getInstance().updateActive();
        GameData.stage.paused = false;
    }

    // Plays scripted animations; each actor's own animation is saved for restoring
    private void setAllLimits() {
        skipping = reader.readBoolean();
        loopCount = reader.readShort();
        // With the wait flag set outside replay mode, param restarts at 0 and the script halts
        // until loopCount animations have ended.
        if (skipping && !GameData.stage.replayMode) {
            param = 0;
            halt();
        }
        ItemManager manager = ItemManager.getInstance();
        Engine animations = Engine.getInstance();
        for (int i = 0; i < loopCount; i++) {
            String actorName = reader.readString();
            short animationId = reader.readShort();
            short frame = reader.readShort();
            Actor3 actor;
            // Names are looked up as NPC units, then as chests, and fall back to the player.
            if ((actor = manager.findItem(actorName)) == null) {
                actor = manager.findText(actorName);
            }
            if (actor == null) {
                actor = GameData.player;
            }
            // Only the first call saves, so several calls in a row still keep the animation the
            // actor had before any of them.
            if (actor.savedSprite == null) {
                actor.savedSprite = actor.spriteSheet;
                actor.savedFrame = actor.lookupValue;
            }
            actor.finished = true;
            actor.moving = false;
            animations.loadActor(animationId, actor);
            actor.lookupValue = frame;
            // The actor reports back through onAnimationEnd() and remembers whether it should hold
            // the scripted animation.
            actor.callback = this;
            actor.resumeOnEnd = skipping;
            actor.updateSprite();
        }
    }

    /**
     * Every call is counted, even one with a null target. Actors without resumeOnEnd get their
     * saved animation back at once, while actors with it keep the scripted one until opcode 39
     * restores it. Example: three actors with the wait flag resume the script on the third end,
     * and param returns to 0.
     */
    public final void onAnimationEnd(Object target) {
        param++;
        Actor3 actor = (Actor3) target;
        if (target == null) {
            return;
        }
        actor.callback = null;
        boolean resumeOnEnd;
        if (!(resumeOnEnd = actor.resumeOnEnd) && actor.savedSprite != null) {
            actor.spriteSheet = actor.savedSprite;
            actor.lookupValue = actor.savedFrame;
            actor.savedSprite = null;
            actor.finished = false;
            actor.updateSprite();
        }
        if (param >= loopCount && resumeOnEnd) {
            resume();
            param = 0;
        }
    }

    /**
     * Makes this player the stage's menu and advances the stage step and missions without halting.
     * Event 23 resumes only after the stage stops closing.
     */
    private void openMap() {
        GameData.stage.menu = this;
        GameData.stage.nextStep();
        MissionManager.getInstance().updateActive();
    }

    private void checkMapClosed() {
        // Resumes only once the queued messages (quest lines) have all been shown.
        if (!GameData.stage.closing) {
            resume();
            GameData.stage.menu = null;
        }
    }

    /**
     * One sub-script instance is shared by every position. Coordinates are shifted right by 4, a
     * floor division by 16, so 100 becomes 6 and -1 stays -1.
     */
    private void createConnections() {
        String name = reader.readString();
        ScriptPlayer script = new ScriptPlayer(name);
        byte count = reader.readByte();
        for (int i = 0; i < count; i++) {
            short x = reader.readShort();
            short y = reader.readShort();
            GameData.map.placeLabel(script, x >> 4, y >> 4);
        }
    }

    /**
     * Attaches a new script to the named NPC under the kind byte.
     */
    private void linkScript() {
        String actorName = reader.readString();
        byte kind = reader.readByte();
        String scriptName = reader.readString();
        ItemManager.getInstance().findItem(actorName).setItemSlot(new ScriptPlayer(scriptName), kind);
    }

    /**
     * Each entry is a name and a level. An exact NPC name sets one unit, the literal name Tất cả
     * NPC sets every registered NPC, and any other name is ignored.
     */
    private final void setNpcState() {
        short count = reader.readShort();
        for (int i = 0; i < count; i++) {
            String npcName = reader.readString();
            short level = reader.readShort();
            ItemManager manager;
            Unit npc;
            if ((npc = (manager = ItemManager.getInstance()).findItem(npcName)) == null) {
                if (npcName.equals("Tất cả NPC")) {
                    int size = manager.itemsByName.size();
                    for (int j = 0; j < size; j++) {
                        Unit other = manager.items[j];
                        other.level = level;
                        other.setLevel();
                    }
                }
            } else {
                npc.level = level;
                npc.setLevel();
            }
        }
    }

    /**
     * The third operand is read only to keep the cursor aligned. An unknown name leaves every unit
     * unchanged.
     */
    private final void setStatus() {
        String npcName = reader.readString();
        short status = reader.readShort();
        reader.readString();
        Unit npc;
        if ((npc = ItemManager.getInstance().findItem(npcName)) == null) {
            return;
        }
        npc.status = status;
    }

    /**
     * An empty script name stores null as deathDrop. All operands are read before the lookup, so
     * an unknown name is passed over without disturbing the cursor.
     */
    private final void setBattleTrigger() {
        String npcName = reader.readString();
        boolean enabled = reader.readBoolean();
        short range = reader.readShort();
        String scriptName = reader.readString();
        Unit npc;
        if ((npc = ItemManager.getInstance().findItem(npcName)) == null) {
            return;
        }
        ScriptPlayer script = null;
        if (scriptName != null && scriptName.length() != 0) {
            script = new ScriptPlayer(scriptName);
        }
        npc.active2 = enabled;
        npc.cueId = range;
        npc.deathDrop = script;
    }

    /**
     * Sets the named NPC's passive flag.
     */
    private final void setFlagOld() {
        String npcName = reader.readString();
        boolean flag = reader.readBoolean();
        ItemManager.getInstance().findItem(npcName).passive = flag;
    }

    /**
     * Instant moves finish immediately and resume. Otherwise the stage moves the camera and
     * notifies this player, and the current opcode decides whether endMove() or endWarp() resumes.
     */
    private void scrollCamera(int x, int y, boolean instant) {
        if (instant) {
            GameData.stage.moveTo(x, y);
            GameData.stage.syncScroll();
            resume();
            return;
        }
        GameData.stage.startMove(this, x, y);
    }

    /**
     * Opcode 18 moves the camera to a given point and waits in the same way as moveTo().
     */
    private void warp() {
        halt();
        short x = reader.readShort();
        short y = reader.readShort();
        boolean instant = reader.readBoolean();
        // per-scene camera corrections
        if (fileName.equals("scene2") && y == 256) {
            y = 224;
        } else if (fileName.equals("s6talk") && y == 320) {
            y = 280;
        }
        scrollCamera(x, y, instant);
    }

    private void endWarp() {
        resume();
    }

    private void addFlag() {
        // The variable name is read before the amount to add, which matches the operand order.
        GameData.addValue(reader.readString(), reader.readInt());
    }

    /**
     * Same operands and effect as opcode 16.
     */
    private void setValueFromScript() {
        GameData.setValue(reader.readString(), reader.readInt());
    }

    /**
     * Same operand and effect as opcode 11.
     */
    private void loadMap() {
        String mapPath = reader.readString();
        GameData.map = new GameMap(mapPath);
    }

    private void setBusy() {
        boolean busy = reader.readBoolean();
        GameData.stage.busy5 = busy;
    }

    /**
     * Same operand and effect as opcode 9.
     */
    private void setBlocked() {
        boolean enable;
        if (!(enable = reader.readBoolean())) {
            GameData.stage.isLoading = false;
        }
        GameData.stage.blocked = enable;
    }

    /**
     * Opcode 8 fills the stage's dialog: the speaker name, then the body as 16-bit characters read
     * straight from the data array, then formatting cues, then three settings bytes. Event 8
     * resumes.
     */
    private void loadDialog() {
        halt();
        GameScreen stage = GameData.stage;
        stage.nameText = reader.readString().toCharArray();
        short length;
        char[] text = new char[length = reader.readShort()];
        for (int i = 0; i < length; i++) {
            // characters are stored as big-endian 16-bit values
            ByteReader r = reader;
            // Masking only the low byte is enough, because the cast to char drops the sign bits of
            // the high byte. Example: bytes 0x00 0x41 give 'A'.
            char c = (char) (r.data[r.pos] << 8 | r.data[r.pos + 1] & 0xff);
            r.pos += 2;
            text[i] = c;
        }
        short cueCount;
        int[] cues = new int[cueCount = reader.readShort()];
        int[] values = new int[cueCount];
        for (int i = 0; i < cueCount; i++) {
            short start = reader.readShort();
            short end = reader.readShort();
            values[i] = reader.readInt();
            boolean highlight = reader.readBoolean();
            int flag = 0;
            if (highlight) {
                flag = 32768;
            }
            // Start goes in the high half, end in the low bits and highlight in bit 15. Example:
            // start 2 and end 9 with highlight give 131072 | 9 | 32768, which is 163849.
            cues[i] = start << 16 | end | flag;
        }
        stage.levelIndex = (short) reader.readByte();
        stage.cost = (short) reader.readByte();
        stage.firstStep = reader.readBoolean();
        stage.bodyText2 = text;
        stage.lineOffsets = cues;
        stage.lineColors = values;
        stage.endScene();
        stage.menu = this;
        stage.input.bits = 0;
    }

    private void endDialog() {
        resume();
    }

    /**
     * Opcode 7 sends each named actor, or the player for an unknown name, to a point read as
     * unsigned 16-bit values, and halts until every one has arrived.
     */
    private void setPartyAll() {
        halt();
        short count = reader.readShort();
        ItemManager manager = ItemManager.getInstance();
        for (int i = 0; i < count; i++) {
            String actorName = reader.readString();
            int x = reader.readShort() & 0xffff;
            int y = reader.readShort() & 0xffff;
            Unit npc;
            if ((npc = manager.findItem(actorName)) != null) {
                npc.moveTo(this, x, y);
            } else {
                GameData.player.moveTo(this, x, y);
            }
        }
        // param holds the number of arrivals to wait for, and loopCount counts them.
        param = count;
        loopCount = 0;
    }

    // Counts the arrivals of the actors sent off by setPartyAll
    public final void onArrived() {
        loopCount++;
        if (loopCount >= param) {
            resume();
        }
    }

    /**
     * Opcode 6 shows or hides an NPC, a chest or the player, checked in that order.
     */
    private void clearItems() {
        String actorName = reader.readString();
        boolean show = reader.readBoolean();
        ItemManager manager;
        Unit npc;
        if ((npc = (manager = ItemManager.getInstance()).findItem(actorName)) != null) {
            // Hiding takes the unit off its layer. Showing adds it back to exactly one
            // layer, chosen by its type.
            if (!show) {
                npc.detach();
                npc.enabled = false;
                return;
            }
            // Showing an NPC that is already enabled does nothing, so it is never added to a layer
            // twice.
            if (!npc.enabled) {
                npc.enabled = true;
                ItemManager.getInstance().selectItem(npc);
                if (npc.type.canSwim) {
                    GameData.currentMenu.add(npc);
                    return;
                }
                if (npc.type.ignoresGravity) {
                    GameData.nextMenu.add(npc);
                    return;
                }
                GameData.previousMenu.add(npc);
            }
            return;
        }
        Actor2 chest;
        if ((chest = manager.findText(actorName)) != null) {
            if (!show) {
                chest.enabled = false;
                GameData.previousMenu.remove(chest);
                return;
            }
            // A chest is added to previousMenu every time it is shown.
            chest.enabled = true;
            GameData.previousMenu.add(chest);
            return;
        }
        if (actorName.equals(GameData.player.tag)) {
            if (!show) {
                GameData.previousMenu.remove(GameData.player);
                GameData.player.enabled = false;
                return;
            }
            // The player is added back only when it was hidden.
            if (!GameData.player.enabled) {
                GameData.player.enabled = true;
                GameData.previousMenu.add(GameData.player);
            }
            return;
        }
    }

    /**
     * Opcode 80 removes an NPC or a chest for good: it leaves its layer and the manager and is
     * despawned. For the player, only the layer entry and the enabled flag change; the player
     * object itself stays.
     */
    private void removeNpc() {
        String actorName = reader.readString();
        ItemManager manager;
        Unit npc;
        if ((npc = (manager = ItemManager.getInstance()).findItem(actorName)) != null) {
            // A flipped NPC also clears the manager's first selection slot.
            if (npc.type.flipped) {
                manager.selection[0] = null;
            }
            npc.detach();
            npc.enabled = false;
            manager.removeItem(npc);
            npc.despawn();
            return;
        }
        Actor2 chest;
        if ((chest = manager.findText(actorName)) != null) {
            chest.enabled = false;
            manager.removeText(chest);
            GameData.previousMenu.remove(chest);
            chest.despawn();
            return;
        }
        if (actorName.equals(GameData.player.tag)) {
            GameData.previousMenu.remove(GameData.player);
            GameData.player.enabled = false;
            return;
        }
    }

    /**
     * Same steps as the inline opcode 2.
     */
    private void createActor() {
        String path = reader.readString();
        if (GameData.player != null) {
            System.out.println("CreateActor ERROR:Actor has existed!");
            return;
        }
        Player2 actor = new Player2();
        actor.tag = path;
        GameData.player = actor;
        actor.setLevel("role1.dat");
        actor.reset2();
        actor.direction = 1;
        actor.reset();
        SkillEffect s = new SkillEffect((short) 0);
        if (actor.equipped[0] != null) {
            actor.equipped[0].tickRemove();
        }
        actor.equipped[0] = s;
        s.tickEffects();
        actor.addItem(s);
        actor.activeSkillB = -1;
        actor.recalcStats();
        actor.refreshActiveBuffs();
        actor.slot = actor.extra;
        actor.mp = actor.maxMp;
    }

    /**
     * Same steps as the inline opcode 3.
     */
    private void createNpc() {
        String roleName = reader.readString();
        String instanceName = reader.readString();
        byte level = reader.readByte();
        ItemManager bp = ItemManager.getInstance();
        short roleId = ItemManager.parseRoleId(roleName);
        CharacterDef role;
        if ((role = (CharacterDef) bp.acCache.get(roleId)) == null) {
            role = new CharacterDef();
            role.id = roleId;
            role.load(roleName);
            bp.acCache.put(roleId, role);
        }
        Unit npc = new Unit();
        npc.type = role;
        npc.tag = instanceName;
        npc.level = level;
        npc.setHealth(role.extraValue);
        npc.passive = role.solid;
        npc.state = 2;
        npc.reset();
        npc.setLevel();
        bp.addItem(npc);
    }

    /**
     * Same lookup order as the inline opcode 4, but a chest receives the value as its direction
     * before prepare().
     */
    private void setActorState() {
        String charName = reader.readString();
        int stateVal = reader.readRawByte() & 0xff;
        ItemManager bp;
        Unit booth;
        if ((booth = (bp = ItemManager.getInstance()).findItem(charName)) != null) {
            booth.direction = stateVal;
            booth.reset();
            return;
        }
        if (charName.equals(GameData.player.tag)) {
            GameData.player.direction = stateVal;
            GameData.player.reset();
            return;
        }
        Actor2 b2;
        if ((b2 = bp.findText(charName)) != null) {
            b2.direction = stateVal;
            b2.prepare();
            return;
        }
    }

    /**
     * Same operands and steps as executeOp's opcode 5.
     */
    private void moveActor() {
        String charName = reader.readString();
        short sx = reader.readShort();
        short sy = reader.readShort();
        boolean blocking = reader.readBoolean();
        ItemManager bp;
        Unit booth;
        if ((booth = (bp = ItemManager.getInstance()).findItem(charName)) != null) {
            booth.dispatchMove(sx, sy);
            booth.setPackedPosition(sx, sy);
            if (booth.isHostile()) {
                booth.setHostile(blocking);
            }
            return;
        }
        if (charName.equals(GameData.player.tag)) {
            GameData.player.moveTo(sx, sy);
            GameData.stage.followPlayer();
            return;
        }
        Actor2 b2;
        if ((b2 = bp.findText(charName)) != null) {
            b2.setPosition(sx, sy);
            return;
        }
    }

    /**
     * Same operands and steps as the inline opcode 61, written with early returns instead of else
     * branches.
     */
    private void buyGoods() {
        halt();
        byte screenType = reader.readByte();
        String display = new String(TextTable.getInstance().getText((short) 113));
        GameData.shop.activeDialog = this;
        if (screenType == 0 && ShopScreen.packBought) {
            GameData.setValue(display, 1);
            resume();
            return;
        }
        if (screenType == 10 && ShopScreen.modeUnlocked || screenType == 9 && ShopScreen.featureUnlocked
                || screenType == 14 && ShopScreen.bonusUnlocked || screenType == 15 && ShopScreen.extraUnlocked
                || screenType == 16 && ShopScreen.specialUnlocked) {
            GameData.setValue(display, 1);
            resume();
            return;
        }
        GameData.setValue(display, 0);
        StringBuffer sb = new StringBuffer();
        sb.append("Có mua ");
        if (screenType == 0) {
            sb.append("Kích hoạt trò chơi");
        } else if (screenType == 9) {
            sb.append("Long Ngâm Bảo Kiếm cấp 8");
        } else if (screenType == 14) {
            sb.append("Thiên Diễn Chi Phong cấp 8");
        } else if (screenType == 15) {
            sb.append("Thất Tinh Long Uyên Kiếm cấp 8");
        } else if (screenType == 16) {
            sb.append("Thượng Cổ Xích Tiêu Kiếm cấp 8");
        } else if (screenType == 10) {
            sb.append("Tụ Linh Châu");
        }
        sb.append("?");
        GameData.stage.messageBox.pageIndex = 20;
        GameData.stage.messageBox.showChoice(sb.toString().toCharArray());
        GameData.shop.screenType = screenType;
    }

    /**
     * Completion of opcode 61: the shop's dialog link is cleared before the script resumes.
     */
    private void endBuyGoods() {
        GameData.shop.activeDialog = null;
        resume();
    }

    /**
     * Opcode 64 spawns count monsters of one template at offsets from their own position and
     * registers them. Event 64 is ignored, so the script does not wait.
     */
    private void spawnNpcs() {
        String source;
        // the template id follows the first four characters of the file name
        int templateId = Integer.parseInt((source = reader.readString()).substring(4, source.indexOf(".")));
        int count;
        // The count byte is read unsigned, so up to 255 monsters can be spawned.
        short[] offsetsX = new short[count = reader.readByte() & 0xff];
        short[] offsetsY = new short[count];
        for (int i = 0; i < count; i++) {
            offsetsX[i] = reader.readShort();
            offsetsY[i] = reader.readShort();
        }
        for (int i = 0; i < count; i++) {
            Unit monster = new Unit();
            monster.parent = ScreenManager.current;
            monster.type = ItemManager.getInstance().loadById((short) templateId);
            // ItemManager files units by name, so each spawned monster gets its own.
            monster.tag = source + (++nameCounter);
            monster.level = 1;
            monster.setLevel();
            GameData.currentMenu.place(monster, monster.posX + offsetsX[i], monster.posY + offsetsY[i]);
            monster.reset();
            ItemManager.getInstance().addItem(monster);
        }
        // state keeps the number of monsters spawned.
        state = count;
        phase = 0;
    }

    /**
     * Opcode 32 builds a chest from a type, a position, two optional scripts and a name. The
     * counter is raised before the name is read, so an empty name takes the raised value: with the
     * counter at 4, the chest gets the suffix 5.
     */
    private void createTreasure() {
        nameCounter++;
        String typeName = reader.readString();
        String xText = reader.readString();
        String yText = reader.readString();
        String firstScript = reader.readString();
        String secondScript = reader.readString();
        String name;
        if ((name = reader.readString()).length() == 0) {
            name = "Tên Bảo rương" + nameCounter;
        }
        ItemManager manager;
        MapData type = (manager = ItemManager.getInstance()).loadOtherByName(typeName);
        // coordinates are either numbers or variable names
        int x;
        // A coordinate that starts with a digit is parsed as a number; anything else, including a
        // leading minus sign, is read as a variable name. Example: 120 gives 120, while px gives
        // the value of variable px.
        if (Character.isDigit(xText.charAt(0))) {
            x = Integer.parseInt(xText);
        } else {
            x = GameData.getValue(xText);
        }
        int y;
        if (Character.isDigit(yText.charAt(0))) {
            y = Integer.parseInt(yText);
        } else {
            y = GameData.getValue(yText);
        }
        Actor2 chest = new Actor2(name, x, y);
        chest.sourceData = type;
        Engine.getInstance().loadActor(type.headerValue, chest);
        ScriptPlayer first = null;
        ScriptPlayer second = null;
        // An empty name or null.dat means no script.
        if (firstScript.length() > 0 && !firstScript.equals("null.dat")) {
            first = new ScriptPlayer(firstScript);
        }
        if (secondScript.length() > 0 && !secondScript.equals("null.dat")) {
            second = new ScriptPlayer(secondScript);
        }
        chest.setScripts(first, second);
        chest.prepare();
        GameData.previousMenu.add(chest);
        manager.addText(chest);
    }

    /**
     * Same operand and steps as the inline opcode 67.
     */
    private void resetOwners() {
        boolean recruit = reader.readBoolean();
        ItemManager manager = ItemManager.getInstance();
        int size = manager.itemsByName.size();
        for (int i = 0; i < size; i++) {
            manager.items[i].leader = null;
        }
        ItemManager.savedFlag = recruit;
        if (recruit) {
            GameData.player.updateSpawn();
        }
    }
}
