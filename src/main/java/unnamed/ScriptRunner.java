/*
 * Interprets a scene script held as bytes: a command count, then commands that each carry a length
 * short, an opcode byte and that opcode's operands. run executes commands in order through execute
 * until one sets waiting. The runner then stays paused until game code calls handleEvent, which
 * routes on the opcode that paused; its handler usually calls finishChild to clear waiting, and
 * the next run continues. Opcode 27 can attach a child runner, and readiness and resumption walk
 * down that chain to reach the deepest runner. Fields such as counter, repeatCount, stage, phase
 * and textKey carry state from an opcode to its callback and are reused between opcodes.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

// opcode解释器
public final class ScriptRunner
{

	/**
	 * Creates the shared index/package pair on the first call and keeps it for later calls. Every
	 * constructor call for a script other than ts1.dat reads from it, so this must run before such
	 * runners are built.
	 */
	public static void openArchive()
	{
		if (archive == null)
		{
			archive = new PackageFile("/out.idx", "/out.pkg");
		}
	}

	private static PackageFile archive = null;
	/**
	 * Raw script bytes; the first two bytes hold the command count read by the constructor.
	 */
	private byte[] scriptData;
	/**
	 * Cursor over scriptData. After a command's operands are read it sits on the next command's
	 * length short, and jumpTo relies on that.
	 */
	private ByteReader reader;
	public String scriptName;
	/**
	 * Opcode of the command executed last. handleEvent routes on this value, so it still names the
	 * pausing command when the callback arrives; it changes as soon as run executes another
	 * command.
	 */
	public int opcode = 0x00;
	/**
	 * Command total from the header short; pc at or past it means the script has run to its end.
	 */
	private int commandCount;
	/**
	 * Index of the command being run or about to run. run increments it after each command,
	 * including one whose execution threw.
	 */
	public int pc;
	/**
	 * Scratch value carried from an opcode to its callback: an image id for 24, the walker total
	 * for 7, a packed item for 30, an attribute for 43, a callback tally for 20 and a mini-game
	 * kind for 86.
	 */
	private int counter;
	/**
	 * Second scratch value: the arrival tally for 7, the actor total for 20, the item level for 30
	 * and the mini-game parameter for 86.
	 */
	private int repeatCount;
	/**
	 * Step of the equipment dialogs driven by confirmItem. The purchase flow reuses it as the
	 * price, and opcode 64 stores the spawned monster count in it.
	 */
	private int stage;
	/**
	 * State of the opcode-86 purchase flow. 0 is idle, 1 asks to pay, 6 follows a mini-game start
	 * and 7 closes after a message; checkPurchase also handles 2 and 3.
	 */
	private int phase;
	/**
	 * Name of the game variable that receives the player's choice from opcode 28.
	 */
	private String textKey;
	/**
	 * Nested runner created by opcode 27. While it exists and is ready, run drives it instead of
	 * this runner's own commands.
	 */
	private ScriptRunner childRunner;
	/**
	 * True while the runner waits for a game event. run stops after any command that sets it, and
	 * finishChild clears it.
	 */
	public boolean waiting;
	/**
	 * Per-opcode flag read from operands. For 20 it makes actors keep their override animation;
	 * for 30 it means the item is given on confirmation rather than used at once.
	 */
	private boolean skipping;
	/**
	 * Counts chest commands. createChest increments it before reading operands, so an unnamed
	 * chest takes the current count as its suffix.
	 */
	private static int nameSeq;

	/**
	 * Creates a runner with no reader. pc and commandCount are both 0, so isDone reports true at
	 * once.
	 */
	public ScriptRunner()
	{

	}

	/**
	 * Loads the named script: ts1.dat comes from the application resources and any other name from
	 * the package archive. Loading errors are swallowed here, so this constructor does not report
	 * a failed load.
	 */
	public ScriptRunner(final String s)
	{
		scriptName = s;
		try
		{
			if (scriptName.equals("ts1.dat"))
			{
				scriptData = ResourceLoader.readResource(new StringBuffer().append("/").append(scriptName).toString());
			} else
			{
				scriptData = archive.readEntry(scriptName);
			}
		} catch (final Exception e)
		{
		}
		reader = new ByteReader();
		reader.setData(scriptData);
		// Reading the count leaves the reader on command 0, the same place reset puts it.
		commandCount = reader.readShort();
	}

	/**
	 * Follows childRunner links down to the deepest runner and reports whether that one has
	 * commands left and is not waiting. A parent paused on opcode 27 therefore still counts as
	 * ready while its child can run.
	 */
	public final boolean isReady()
	{
		ScriptRunner parent = this;
		while (parent.childRunner != null)
		{
			parent = parent.childRunner;
		}
		return !parent.isDone() && !parent.waiting;
	}

	/**
	 * Rewinds to command 0. skip(2) steps over the header again rather than rereading it, so
	 * commandCount keeps its value.
	 */
	public final void reset()
	{
		reader.position = 0;
		waiting = false;
		pc = 0;
		reader.skip(2);
	}

	/**
	 * Pauses the runner after the current command; run returns as soon as it sees the flag.
	 */
	public final void waitForInput()
	{
		waiting = true;
	}

	/**
	 * Starting at this runner, it steps into each child that is ready and stops at the first
	 * runner whose child is missing or not ready, then clears that runner's flag. For a parent P
	 * whose child C is waiting, C is not ready, so P's flag is cleared. If C were running, C's
	 * flag would be cleared instead.
	 */
	public final void finishChild()
	{
		ScriptRunner last = this;
		while (last.childRunner != null && last.childRunner.isReady())
		{
			last = last.childRunner;
		}
		last.waiting = false;
	}

	/**
	 * Executes commands until one sets waiting or the commands run out. When a child is ready,
	 * only the child advances here.
	 */
	public final void run()
	{
		// Nothing runs while the deepest runner is waiting or finished.
		if (!isReady())
		{
			return;
		}
		if ((childRunner == null) || (!childRunner.isReady()))
		{
			while (pc < commandCount)
			{
				try
				{
					// The length short is needed only when jumpTo skips commands; here execute
					// parses the operands directly.
					reader.readShort();
					opcode = reader.readByte();
					execute();
				} catch (final Exception e)
				{

				}
				// Advances even when execute threw, so a failing command is passed over rather
				// than retried.
				++pc;

				// A paused command hands control back to the game loop, and the next run resumes
				// at the following command.
				if (waiting)
				{
					return;
				}
			}

			return;
		}
		// The child advances first. When it runs out of commands in this call, the parent's
		// pausing opcode, which is 27, receives the event that removes the child and resumes the
		// parent.
		childRunner.run();
		if (childRunner.isDone())
		{
			handleEvent(0, null);
		}

	}

	/**
	 * A runner that has reached the end but still waits, for example on a final dialog, is not
	 * done yet. pc may also sit one past the count after opcode 29, and >= still counts that as
	 * finished.
	 */
	public final boolean isDone()
	{
		return pc >= commandCount && !waiting;
	}

	/**
	 * Reads and executes one command the same way run does, without advancing pc.
	 */
	private void executeNext()
	{
		reader.readShort();
		opcode = reader.readByte();
		execute();
	}

	/**
	 * Dispatches on opcode. Each case consumes exactly the operand bytes its command stores, which
	 * keeps the reader aligned for the next command's length short.
	 */
	private void execute()
	{
		switch (opcode)
		{
		case 2: // 创建主角
		{
			final String actorName = reader.readString();
			// Only the first request builds a player; later ones log a message and leave
			// Game.player unchanged.
			if (Game.player != null)
			{
				System.out.println("CreateActor ERROR:Actor has existed!");
			} else
			{
				final Player actor = new Player();
				actor.name = actorName;
				Game.player = actor;
				actor.load("role1.dat");
				actor.init();
				actor.direction = 1;
				actor.updateAction();
				// A new player starts with equipment id 0 in slot 0. Anything already there is
				// unequipped first, and recalculate derives the stats before hp is set to the
				// fresh maxHp.
				final Equipment qi = new Equipment((short) 0);
				if (actor.equipment[0] != null)
				{
					actor.equipment[0].unequip();
				}
				actor.equipment[0] = qi;
				qi.equip();
				actor.addEquipment(qi);
				actor.selectedSkill = -1;
				actor.recalculate();
				actor.updateSkills();
				actor.hp = actor.maxHp;
				actor.initialWandering = actor.wandering;
			}
			break;
		}
		case 3: // 创建NPC
		{
			String spriteName = reader.readString();
			final String alias = reader.readString();
			final byte type = reader.readByte();
			final NpcManager cache = NpcManager.getInstance();
			// In scene42 some sprite files are replaced before the lookup: role6 becomes role35,
			// and role7 or role11 become role10.
			if (scriptName.equals("scene42"))
			{
				if (spriteName.equals("role6.dat"))
				{
					spriteName = "role35.dat";
				}
				if (spriteName.equals("role7.dat") || spriteName.equals("role11.dat"))
				{
					spriteName = "role10.dat";
				}
			}
			// NpcInfo is loaded once per id and then shared from infoCache by every NPC that uses
			// the same sprite file.
			short id = NpcManager.idOf(spriteName);
			NpcInfo info = (NpcInfo) cache.infoCache.get(id);
			if (info == null)
			{
				info = new NpcInfo();
				info.id = id;
				info.load(spriteName);
				cache.infoCache.put(id, info);
			}
			final Npc npc = new Npc();
			npc.info = info;
			npc.name = alias;
			npc.mode = type;
			npc.setFrames(info.frames);
			npc.keepImage = info.keepImage;
			npc.state = 2;
			npc.updateAction();
			npc.applyMode();
			cache.addNpc(npc);
			break;
		}
		case 4: // 设置NPC方向
		{
			final String name = reader.readString();
			// The mask keeps the direction in 0..255. The name is tried against NPCs first, then
			// the player's name, then chests, and only the first match gets the direction.
			final int direction = reader.nextByte() & 0xff;
			final NpcManager cache = NpcManager.getInstance();
			Npc npc = cache.findNpc(name);
			if (npc != null)
			{
				npc.direction = direction;
				npc.updateAction();
				break;
			}
			if (name.equals(Game.player.name))
			{
				Game.player.direction = direction;
				Game.player.updateAction();
				break;
			}
			Chest mon = cache.findChest(name);
			if (mon != null)
			{
				mon.direction = direction;
				mon.updateState();
			}
			break;
		}
		case 5: // 移动NPC/主角
		{
			this.moveActor();
			break;
		}
		case 6: // 设置NPC可见性
		{
			this.setNpcActive();
			break;
		}
		case 7: // 批量移动角色
		{
			this.setNpcSlots();
			break;
		}
		case 8:
		{
			this.setScreenData();
			break;
		}
		case 9:
		{
			final boolean flag = reader.readBoolean();
			if (!flag)
			{
				// Clearing the flag also clears autoPlaying; setting it leaves autoPlaying as it
				// was.
				Game.screen.autoPlaying = false;
			}
			Game.screen.autoPlay = flag;
			break;
		}
		case 10:
		{
			final boolean enabled = reader.readBoolean();
			Game.screen.statusVisible = enabled;
			break;
		}
		case 11: // 加载地图
		{
			final String mapFile = reader.readString();
			Game.map = new GameMap(mapFile);
			break;
		}
		case 12:
		{
			// Opcodes 12 and 13 are both conditional jumps handled by readJumpIfZero.
			this.readJumpIfZero();
			break;
		}
		case 13:
		{
			this.readJumpIfZero();
			break;
		}
		case 16:
		{
			final String src = this.reader.readString();
			final int times = this.reader.readInt();
			// Sets the named game variable to the operand; opcode 17 adds the operand to it
			// instead.
			Game.setVar(src, times);

			break;
		}
		case 17:
		{
			final String src = this.reader.readString();
			final int loop = this.reader.readInt();
			Game.addVar(src, loop);
			break;
		}
		case 18:
		{
			this.jumpWithFlag();
			break;
		}
		case 19:
		{
			final String target = this.reader.readString();
			final boolean lock = this.reader.readBoolean();
			Npc npc = NpcManager.getInstance().findNpc(
					target);
			npc.keepImage = lock;
			break;
		}
		case 20:
		{
			this.applyActorStates();
			break;
		}
		case 21:
		{
			final String file = this.reader.readString();
			final ScriptRunner runner = new ScriptRunner(
					file);
			final byte count = this.reader.readByte();
			// All trigger points share one runner. The shift divides each coordinate by 16 and
			// rounds toward negative infinity, so 100 becomes 6 and -1 stays -1.
			for (var var1 = 0; var1 < count; ++var1)
			{
				final short left = this.reader.readShort();
				final short up = this.reader.readShort();
				Game.map.addTrigger(runner,
						left >> 4, up >> 4);
			}
			break;
		}
		case 22: // 绑定人物脚本
		{
			final String name = this.reader.readString();
			final byte index = this.reader.readByte();
			final String file = this.reader.readString();
			final NpcManager cache = NpcManager.getInstance();
			final Npc npc = cache.findNpc(name);
			final ScriptRunner runner = new ScriptRunner(
					file);
			// The byte selects which of the NPC's script slots receives the new runner.
			npc.setScript(runner, index);
			break;
		}
		case 23:
		{
			this.closeAndReturn();
			break;
		}
		case 24: // 显示图片
		{
			// waiting is set before the picture appears. screen.script points back here so that
			// closing the picture reaches handleEvent, and counter keeps the image id for
			// closeDialog to release.
			this.waitForInput();
			Game.screen.script = this;
			this.counter = this.reader.readShort();
			final Image picture = ImageCache.getInstance().loadImage(
					(short) this.counter);
			Game.screen.showPicture(picture);
			break;
		}
		case 25:
		{
			this.unlockEntry();
			break;
		}
		case 27: // 调用子剧情
		{
			this.startSubScript();
			break;
		}
		case 28: // 显示NPC交互
		{
			this.showNpcDialog();
			break;
		}
		case 29: // 脚本传到末尾
		{
			// Setting pc to the count ends the script. run's increment then puts pc one past the
			// count, which isDone still treats as finished.
			this.pc = this.commandCount;
			break;
		}
		case 30:
		{
			this.applyItem();
			break;
		}
		case 32: // 创建宝箱
		{
			this.createChest();
			break;
		}
		case 33:
		{
			this.leaveScene();
			break;
		}
		case 34:
		{
			this.useSkill();
			break;
		}
		case 36:
		{
			final boolean flag = this.reader.readBoolean();
			Game.screen.setControlLock(flag);
			break;
		}
		case 37:
		{
			this.loadMusic();
			break;
		}
		case 38:
		{
			this.setSpeed();
			break;
		}
		case 39:
		{
			// Undoes opcode 20 for each named actor. The animation saved at the first override
			// comes back and savedAnimation is cleared, so a later override saves afresh. A name
			// that matches no NPC falls back to the player, and actors with nothing saved are left
			// alone.
			final int npcCount = this.reader.readShort();
			int i = 0;
			Actor npc = null;
			final NpcManager cache = NpcManager.getInstance();
			while (i < npcCount)
			{
				final String name = this.reader.readString();
				if ((npc = cache.findNpc(name)) == null)
				{
					npc = Game.player;
				}
				if (npc.savedAnimation != null)
				{
					npc.animation = npc.savedAnimation;
					npc.action = npc.savedAction;
					npc.resetAnimation();
					npc.savedAnimation = null;
					npc.updateAction();
					npc.scripted = false;
				}
				++i;
			}
			break;
		}
		case 42:
		{
			this.bindRunner();
			break;
		}
		case 43:
		{
			this.openTeam();
			break;
		}
		case 45:
		{
			this.showMessageBox();
			break;
		}
		case 46:
		{
			this.setActorMode();
			break;
		}
		case 48:
		{
			this.fadeScreen();
			break;
		}
		case 49:
		{
			this.setPlayerMusic();
			break;
		}
		case 50:
		{
			this.showItems();
			break;
		}
		case 51:
		{
			this.readSellItems();
			break;
		}
		case 52:
		{
			clearScreen();
			break;
		}
		case 53:
		{
			this.startShop();
			break;
		}
		case 55:
		{
			this.showSceneText();
			break;
		}
		case 57:
		{
			this.setNpcState();
			break;
		}
		case 60:
		{
			this.moveNpc();
			break;
		}
		case 61:
		{
			// Pauses, then resumes at once through finishChild when the item is already owned;
			// otherwise it asks a question and stays paused until clearTextKey. The variable named
			// by text 113 is set to 1 for an owned item and to 0 while asking.
			this.waitForInput();
			final byte item = this.reader.readByte();
			final String str = new String(
					TextTable.getInstance()
							.getText((short) 113));
			Game.billing.pendingScript = this;
			// Item 0 is checked against the activation flag, and items 9, 10, 14, 15 and 16
			// against their own purchase flags. Any other id always goes to the question.
			if (item == 0 && Purchases.activated)
			{
				Game.setVar(str, 1);
				this.finishChild();
			} else if ((item == 10 && Purchases.spiritOrbBought)
					|| (item == 9 && Purchases.dragonSwordBought)
					|| (item == 14 && Purchases.windSwordBought)
					|| (item == 15 && Purchases.starSwordBought)
					|| (item == 16 && Purchases.redSwordBought))
			{
				Game.setVar(str, 1);
				this.finishChild();
			} else
			{
				Game.setVar(str, 0);
				final StringBuffer sb = new StringBuffer();
				sb.append("C\u00f3 mua ");
				if (item == 0)
				{
					sb.append("K\u00edch ho\u1ea1t tr\u00f2 ch\u01a1i");
				} else if (item == 9)
				{
					sb.append("Long Ng\u00e2m B\u1ea3o Ki\u1ebfm c\u1ea5p 8");
				} else if (item == 14)
				{
					sb.append("Thi\u00ean Di\u1ec5n Chi Phong c\u1ea5p 8");
				} else if (item == 15)
				{
					sb.append("Th\u1ea5t Tinh Long Uy\u00ean Ki\u1ebfm c\u1ea5p 8");
				} else if (item == 16)
				{
					sb.append("Th\u01b0\u1ee3ng C\u1ed5 X\u00edch Ti\u00eau Ki\u1ebfm c\u1ea5p 8");
				} else if (item == 10)
				{
					sb.append("T\u1ee5 Linh Ch\u00e2u");
				}
				sb.append("?");
				// Dialog type 20 marks this as a purchase question, and billing.itemId records
				// which item was asked about.
				Game.screen.dialog.type = 20;
				Game.screen.dialog.ask(sb.toString().toCharArray());
				Game.billing.itemId = item;
			}
			break;
		}
		case 64:
		{
			this.spawnMonsters();
			break;
		}
		case 67:
		{
			final boolean flag = this.reader.readBoolean();
			final NpcManager cache = NpcManager.getInstance();
			// Clears the target of the first npcList.size() entries of npcs before the battle mode
			// changes. Turning the mode on also refreshes the player's mode.
			for (int npcCount = cache.npcList.size(), i = 0; i < npcCount; i++)
			{
				cache.npcs[i].target = null;
			}
			NpcManager.battleMode = flag;
			if (flag)
			{
				Game.player.refreshMode();
			}
			break;
		}
		case 75: // 跳转
		{
			this.jumpForward();
			break;
		}
		case 76:
		{
			this.spawnMissile();
			break;
		}
		case 78:
		{
			this.toggleMenu();
			break;
		}
		case 79:
		{
			this.showTextAt();
			break;
		}
		case 80:
		{
			this.setMapFlag();
			break;
		}
		case 81:
		{
			this.openShop();
			break;
		}
		case 82:
		{
			final String str = this.reader.readString();
			final byte style = this.reader.readByte();
			Game.screen.showNotice(str, style);
			break;
		}
		case 83:
		{
			this.setFlagValue();
			break;
		}
		case 84:
		{
			this.setDifficulty();
			break;
		}
		case 85:
		{
			this.setWeather();
			break;
		}
		case 86:
		{
			this.enterGame();
			break;
		}
		case 87:
		{
			this.setNpcPlace();
			break;
		}
		case 88:
		{
			this.setNpcVisibility();
			break;
		}
		case 89:
		{
			this.setNpcFlags();
			break;
		}
		case 91:
		{
			this.pauseScene();
			break;
		}
		case 92:
		{
			final String name = this.reader.readString();
			Game.screen.showTitle(name);
			break;
		}
		case 93:
		{
			markDone();
			break;
		}
		case 94:
		{
			this.applyFlags();
			break;
		}
		case 95:
		{
			this.printText();
			break;
		}
		case 96:
		{
			this.sendNamedText();
			break;
		}
		case 97:
		{
			this.sendTimedText();
			break;
		}
		case 98:
		{
			this.finishQuest();
			break;
		}
		case 99:
		{
			this.stopActors();
			break;
		}
		case 100:
		{
			this.readRoute();
			break;
		}
		case 101:
		{
			this.endScene();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Resumes a paused command. The route is chosen by opcode, the command that paused, not by
	 * event; event carries a result code such as a dialog answer, and arg carries an actor for
	 * opcode 20. Opcodes without a case ignore the call.
	 */
	public final void handleEvent(final int event, final Object arg)
	{
		switch (opcode)
		{
		case 7:
			// Counts an arrival and resumes only when the last walker is in place.
			this.incrementRepeat();
			return;
		case 8:
		case 18:
		case 33:
		case 42:
		case 45:
		case 48:
		case 53:
		case 55:
		case 78:
		case 79:
		case 81:
		case 84:
		case 99:
		case 101:
			// These commands need no result, so any event resumes them.
			this.finishChild();
			return;
		case 20:
			this.applyObject(arg);
			return;
		case 23:
			this.checkBattleEnd();
			return;
		case 24:
			this.closeDialog();
			return;
		case 25:
			this.exitToMap();
			return;
		case 27:
			this.endChildScript();
			return;
		case 28:
			this.clearTextWith(event);
			return;
		case 30:
			this.confirmItem(event);
			return;
		case 34:
			this.checkSkillHint();
			return;
		case 43:
			this.checkAttributeHint();
			return;
		case 50:
			this.finishOnCode(event);
			return;
		case 51:
			this.handleResult(event);
			return;
		case 61:
			this.clearTextKey();
			return;
		case 86:
			this.checkPurchase(event);
			return;
		case 91:
			this.hideAndFinish();
			return;
		default:
			break;
		}
	}

	// 向前跳过指令直到目标序号
	private void jumpTo(final int ip)
	{
		// Precondition: the reader sits at the start of the command after pc. Each pass skips one
		// whole command, and the loop stops one short of the target because run increments pc
		// after execute returns. From pc 2 with target 5, commands 3 and 4 are skipped, pc is left
		// at 4 and run executes command 5 next. A target at or behind pc is never matched, so
		// skipping continues to the end of the script.
		do
		{
			++pc;
			if (pc == ip || pc >= commandCount)
			{
				--pc;
				return;
			}
			// The stored length covers the opcode byte and operands, so skipping it lands on the
			// next command's length short.
			final short opLen = reader.readShort();
			reader.skip(opLen);
		} while (true);
	}

	// 条件为0时跳转
	private void readJumpIfZero()
	{
		final Condition condition = new Condition();
		condition.read(reader);
		// The target is read whether or not the jump happens, so the reader ends on the next
		// command either way. A non-zero result falls through to the next command.
		short target = reader.readShort();
		if (condition.evaluate() == 0)
		{
			jumpTo(target);
		}

	}

	/**
	 * Same as opcodes 12 and 13.
	 */
	private void processResult()
	{
		readJumpIfZero();
	}

	/**
	 * Same operands and effect as opcode 16.
	 */
	private void sendNamedTextB()
	{
		final String src = reader.readString();
		int times = reader.readInt();
		Game.setVar(src, times);
	}

	/**
	 * Same operands and effect as opcode 17.
	 */
	private void playEffect()
	{
		final String src = reader.readString();
		final int loop = reader.readInt();
		Game.addVar(src, loop);
	}

	/**
	 * Opcode 18 moves the camera to a point. waiting is set first so that the immediate branch of
	 * applyTarget can clear it again, while a scroll keeps the script paused until the screen
	 * calls back.
	 */
	private void jumpWithFlag()
	{
		waiting = true;
		int dir = reader.readShort();
		int speed = reader.readShort();
		boolean immediate = reader.readBoolean();
		applyTarget(dir, speed, immediate);
	}

	/**
	 * Immediate mode places the camera and resumes straight away. Otherwise scrollCamera is handed
	 * this runner, and the runner stays paused.
	 */
	private void applyTarget(final int dir, final int speed, final boolean immediate)
	{
		if (immediate)
		{
			Game.screen.setCamera(dir, speed);
			Game.screen.updateCamera();
			finishChild();
		} else
		{
			Game.screen.scrollCamera(this, dir, speed);
		}
	}

	/**
	 * Same operands and effect as opcode 19.
	 */
	private void setNpcFlag()
	{
		final String target = reader.readString();
		final boolean lock = reader.readBoolean();
		final NpcManager cache = NpcManager.getInstance();
		final Npc npc = cache.findNpc(target);
		npc.keepImage = lock;
	}

	/**
	 * Operands are a template name, an item, a count, two script names and an optional chest name.
	 * Item and count are literal numbers when they start with a digit and are otherwise names of
	 * game variables read now, so "5" gives 5 while a variable name gives its current value.
	 */
	private void createChest()
	{
		nameSeq++;
		final String sceneName = reader.readString();
		final String rewardItem = reader.readString();
		final String rewardCount = reader.readString();
		final String rewardMusic = reader.readString();
		final String openMusic = reader.readString();
		String chestName = reader.readString();
		// An empty name gets a generated one made of a fixed prefix plus nameSeq, so the third
		// chest command gives suffix 3.
		if (chestName.length() == 0)
		{
			chestName = new StringBuffer(Character.toString('T').concat("\u00ean B\u1ea3o r\u01b0\u01a1ng")).append(nameSeq).toString();
		}
		NpcManager cache = NpcManager.getInstance();
		ChestTemplate template = cache.findTemplate(sceneName);
		int itemId;
		if (Character.isDigit(rewardItem.charAt(0)))
		{
			itemId = Integer.parseInt(rewardItem);
		} else
		{
			itemId = Game.getVar(rewardItem);
		}
		int quantity;
		if (Character.isDigit(rewardCount.charAt(0)))
		{
			quantity = Integer.parseInt(rewardCount);
		} else
		{
			quantity = Game.getVar(rewardCount);
		}
		Chest chest = new Chest(chestName, itemId, quantity);
		chest.template = template;
		AnimationLoader.getInstance().loadAnimation(template.animationId, chest);
		ScriptRunner rewardScript = null;
		ScriptRunner openScript = null;
		// An empty name or null.dat means that hook has no script; otherwise each hook gets its
		// own runner.
		if (rewardMusic.length() > 0 && !rewardMusic.equals("null.dat"))
		{
			rewardScript = new ScriptRunner(rewardMusic);
		}
		if (openMusic.length() > 0 && !openMusic.equals("null.dat"))
		{
			openScript = new ScriptRunner(openMusic);
		}
		chest.setScripts(rewardScript, openScript);
		// The chest is drawn on spriteLayer and registered with NpcManager, so the name lookups in
		// other opcodes can find it.
		chest.updateState();
		Game.spriteLayer.add(chest);
		cache.addChest(chest);
	}

	/**
	 * Only mode 0 acts: it asks the screen to stop all actors and waits for the 99 callback. Other
	 * modes read their byte and continue.
	 */
	private void stopActors()
	{
		final int mode = reader.readByte();
		switch (mode)
		{
		case 0:
			Game.screen.script = this;
			Game.screen.stopAllActors();
			this.waiting = true;
			break;
		}
	}

	/**
	 * Only result 0 completes the quest. It deactivates the quest, marks it completed, shows its
	 * title with the screen's completed text and refreshes both quest views; other results only
	 * consume the operands.
	 */
	private void finishQuest()
	{
		final short questId = reader.readShort();
		final short result = reader.readShort();
		final Quest quest = QuestManager.getInstance().getQuest(questId);
		switch (result)
		{
		case 0:
			quest.active = false;
			quest.completed = true;
			Game.screen.dialog.show(new StringBuffer().append(quest.title).append(" ").append(Game.screen.completedText).toString().toCharArray());
			Game.screen.refreshQuests();
			QuestManager.getInstance().refresh();
			break;
		}
	}

	private void sendString()
	{
		final String text = reader.readString();
		Game.screen.showTitle(text);
	}

	/**
	 * Passes a flag and an element name to the screen's effect display without pausing.
	 */
	private void sendNamedText()
	{
		final boolean useTeleportAnim = reader.readBoolean();
		final String elementName = reader.readString();
		Game.screen.showEffect(useTeleportAnim, elementName);
	}

	/**
	 * Passes a mark id and a flag to the screen without pausing.
	 */
	private void sendTimedText()
	{
		final boolean isTrap = reader.readBoolean();
		final short elementId = reader.readShort();
		Game.screen.showMark(elementId, isTrap);
	}

	/**
	 * A false flag discards the prize list stored by opcode 100 and continues. A true flag pauses
	 * and opens the prize display, and the 101 callback resumes.
	 */
	private void endScene()
	{
		final boolean isFinalScene = reader.readBoolean();
		if (!isFinalScene)
		{
			Game.player.prizeItems = null;
			return;
		}
		Game.screen.script = this;
		this.waiting = true;
		Game.player.openPrize();
	}

	/**
	 * Arms a screen timer from the operands without pausing; scriptId is a single byte.
	 */
	private void applyFlags()
	{
		final boolean isOneTime = reader.readBoolean();
		final byte scriptId = reader.readByte();
		final int triggerTime = reader.readInt();
		Game.screen.setTimer(isOneTime, scriptId, triggerTime);
	}

	private void resumeLoop()
	{
		this.finishChild();
	}

	private void resumeAfterLoad()
	{
		this.finishChild();
	}

	/**
	 * Stores the prize list on the player: a count byte followed by that many item ids, plus two
	 * shorts kept as prizeX and prizeY. showLimitMessage lists these ids, and opcode 101 opens or
	 * clears them.
	 */
	private void readRoute()
	{
		short length = reader.readShort();
		short direction = reader.readShort();
		byte stepCount = reader.readByte();
		short[] steps = new short[stepCount];
		for (int i = 0; i < stepCount; i++)
		{
			steps[i] = reader.readShort();
		}
		Game.player.prizeItems = steps;
		Game.player.prizeX = length;
		Game.player.prizeY = direction;
	}

	private final void printText()
	{
		final String text = reader.readString();
		Game.screen.showMessage(text.toCharArray());
	}

	/**
	 * Flags the scene as ended and asks for a repaint; the runner itself keeps going.
	 */
	private static void markDone()
	{
		Game.screen.sceneEnded = true;
		Game.screen.needRepaint = true;
	}

	private void sendTextWithStyle()
	{
		final String name = reader.readString();
		final byte nameLen = reader.readByte();
		Game.screen.showNotice(name, nameLen);
	}

	/**
	 * Unconditional jump, with the same forward-only rules as jumpTo.
	 */
	private void jumpForward()
	{
		final short target = reader.readShort();
		jumpTo(target);
		System.out.println(new StringBuffer().append("Jump ").append(target).toString());
	}

	private void loadSceneFile()
	{
		final String spriteName = reader.readString();
		Game.map = new GameMap(spriteName);
	}

	/**
	 * Sets the player's state to the operand, and state 2 also resets the menu. Clearing keyCode
	 * drops the pending key code when the state changes.
	 */
	private void setActorMode()
	{
		final byte sceneType = reader.readByte();
		if (sceneType == 2)
		{
			Game.screen.setMenuState(0);
		}
		Game.player.attacking = false;
		Game.player.state = sceneType;
		Game.player.updateAction();
		Game.screen.input.keyCode = 0;
	}

	/**
	 * Plays animation 35 at the given point on the effect layer and marks the map tile there. The
	 * third operand byte is read and ignored only to keep the reader aligned.
	 */
	private void spawnMissile()
	{
		final AnimationLoader spriteCache = AnimationLoader.getInstance();
		final short x = reader.readShort();
		final short y = reader.readShort();
		reader.readByte();
		final Sprite sprite = new Sprite();
		spriteCache.loadAnimation((short) 35, sprite);
		sprite.action = 0;
		sprite.x = x;
		sprite.y = y;
		sprite.start();
		Game.effectLayer.add(sprite);
		Game.map.markTile(x, y);
	}

	/**
	 * Opens or closes the menu and pauses; whatever event the screen sends back for 78 resumes.
	 */
	private void toggleMenu()
	{
		this.waiting = true;
		final boolean show = reader.readBoolean();
		Game.screen.script = this;
		if (show)
		{
			Game.screen.openMenu();
		} else
		{
			Game.screen.closeMenu();
		}

	}

	/**
	 * Sets the map background id and redraws it, without pausing.
	 */
	private void setWeather()
	{
		final short scene = reader.readShort();
		Game.map.background = scene;
		Game.screen.refreshBackground();
	}

	/**
	 * Runs a mini-game of kind counter with parameter repeatCount and waits. The paid variable is
	 * reset to 0 here and phase restarts. With an account and a kind other than 1, a freeUses()
	 * value below 3 starts the game and consumes a use, and a higher value asks the player to pay.
	 * Kind 1, or no account, starts at once.
	 */
	private void enterGame()
	{
		this.waiting = true;
		this.counter = reader.readByte();
		this.repeatCount = reader.readByte();
		final GameScreen globals;
		(globals = Game.screen).script = this;
		Game.setVar("Qua c\u1eeda tr\u00f2 ch\u01a1i", 0);
		this.phase = 0;
		if (globals.account != null
				&& this.counter != 1)
		{
			if (globals.freeUses() < 3)
			{
				beginPurchase();
				Game.screen.consumeFreeUse();
			} else
			{
				showLimitMessage();
			}

			return;
		}
		beginPurchase();
	}

	private void showLimitMessage()
	{
		Game.screen.dialog.type = 110;
		int price = stage = '\u2710';
		final StringBuffer buf = new StringBuffer();
		buf.append("B\u1ea1n \u0111\u00e3 s\u1eed d\u1ee5ng h\u1ebft s\u1ed1 l\u1ea7").append("n mi\u1ec5n ph\u00ed, c\u1ea7n tr\u1ea3 ");
		buf.append(price);
		buf.append("Ti\u1ec1n m\u1edf ra, c\u00f3 hay kh\u00f4ng m\u1edf ra");
		buf.append("(c\u00f3 th\u1ec3 \u0111\u1ea1t \u0111\u01b0\u1ee3c");
		final var counts = new Hashtable();
		for (int i = 0, j = Game.player.prizeItems.length; i < j; i++)
		{
			if (Game.player.prizeItems[i] < 0)
			{
				counts.put("Ti\u1ec1n",
						new Integer(2000));
			} else
			{
				String key;
				int count;
				if (counts
						.containsKey(key = new String(
								Game.getItem(Game.player.prizeItems[i]).name)))
				{
					count = ((Integer) counts
							.get(key)).intValue() + 1;
					counts.put(key, new Integer(count));
				} else
				{
					counts.put(key, new Integer(1));
				}
			}
		}

		final Enumeration names = counts.keys();
		while (names.hasMoreElements())
		{
			buf.append(" ");
			final String name = (String) names.nextElement();
			buf.append(name).append("*").append(((Integer) counts.get(name)).intValue());
		}
		buf.append(")");
		Game.screen.dialog.ask(buf.toString().toCharArray());
		this.phase = 1;
	}

	/**
	 * Enters phase 6 and starts the mini-game for kind 0, 1 or 2 with repeatCount as its
	 * parameter. Any other kind only changes the phase.
	 */
	private void beginPurchase()
	{
		this.phase = 6;
		switch (this.counter)
		{
		case 0:
			MiniGame.start(new MiniGameConfig(0, this.repeatCount));
			Game.screen.inMiniGame = true;
			break;

		case 1:
			MiniGame.start(new MiniGameConfig(1, this.repeatCount));
			Game.screen.inMiniGame = true;
			break;

		case 2:
			MiniGame.start(new MiniGameConfig(2, this.repeatCount));
			Game.screen.inMiniGame = true;
			break;
		}
	}

	/**
	 * Advances the purchase flow on each event and does nothing while billing is busy. In phase 6
	 * it resumes if freeUses() is below 3 or the paid variable is set; otherwise it asks to pay.
	 * In phase 1, answer 200 deducts stage from the player's money, sets the variable to 1 and
	 * resumes, or shows a shortfall message; answer 400 shows a message. Both messages lead to
	 * phase 7.
	 */
	private void checkPurchase(final int event)
	{
		if (Game.billing.isBusy())
		{
			return;
		}

		if (this.phase == 6)
		{
			if (Game.screen.freeUses() < 3)
			{
				this.finishChild();
				this.phase = 0;
				return;
			}
			if (Game.getVar("Qua c\u1eeda tr\u00f2 ch\u01a1i") != 0)
			{
				this.finishChild();
				this.phase = 0;
				return;
			}
			// showLimitMessage sets phase 1, and the same event then goes through the phase checks
			// below.
			this.showLimitMessage();
		}

		if (this.phase == 7)
		{
			// Phase 7 follows a closing message: the next event detaches the screen's script and
			// resumes.
			Game.screen.script = null;
			this.finishChild();
			this.phase = 0;
			return;
		}

		final GameScreen globals = Game.screen;
		final Player actor = Game.player;
		switch (this.phase)
		{
		case 1:

			if (event == 200)
			{
				if (actor.money < this.stage)
				{
					globals.dialog.showText("Kh\u00f4ng \u0111\u1ee7 ti\u1ec1n, kh\u00f4ng mua \u0111\u01b0\u1ee3c");
					this.phase = 7;
					return;
				}
				actor.money -= this.stage;
				Game.setVar("Qua c\u1eeda tr\u00f2 ch\u01a1i", 1);
				this.finishChild();
				this.phase = 0;
				return;
			} else if (event == 400)
			{
				globals.dialog.show("R\u1ea5t ti\u1ebfc, ng\u00e0i v\u1eeba tho\u00e1ng g\u1eb7p qua b\u1ea3o v\u1eadt"
						.toCharArray());
				this.phase = 7;
				return;
			}

			break;
		// Phase 2 moves to phase 3 on answer 200 and ends in phase 7 on 400.
		case 2:

			if (event == 400)
			{
				globals.dialog.show("R\u1ea5t ti\u1ebfc, ng\u00e0i v\u1eeba tho\u00e1ng g\u1eb7p qua b\u1ea3o v\u1eadt"
						.toCharArray());
				this.phase = 7;
				return;
			} else if (event == 200)
			{
				this.phase = 3;
				return;
			}

			break;
		// Charges stage when money exceeds it, restarts the mini-game and consumes a use.
		// Otherwise it shows the message and enters phase 7.
		case 3:

			if (actor.money > this.stage)
			{
				actor.money -= this.stage;
				this.beginPurchase();
				Game.screen.consumeFreeUse();
				return;
			} else
			{
				globals.dialog.show("R\u1ea5t ti\u1ebfc, ng\u00e0i v\u1eeba tho\u00e1ng g\u1eb7p qua b\u1ea3o v\u1eadt"
						.toCharArray());
				this.phase = 7;
				return;
			}
		}
	}

	/**
	 * Pauses the scene and this runner together; hideAndFinish, the 91 callback, unpauses both.
	 */
	private void pauseScene()
	{
		this.waiting = true;
		Game.screen.script = this;
		Game.screen.setPaused(true);
	}

	private void hideAndFinish()
	{
		Game.screen.setPaused(false);
		this.finishChild();
	}

	/**
	 * Sets the player's marker to the operand id.
	 */
	private void moveNpc()
	{
		final short target = reader.readShort();
		Game.player.setMarker(target);
	}

	private void setFlagValue()
	{
		boolean flag = reader.readBoolean();
		Game.screen.optionFlag = flag;
	}

	/**
	 * Same operands and effect as opcode 24.
	 */
	private void showSprite()
	{
		this.waiting = true;
		Game.screen.script = this;
		this.counter = reader.readShort();
		final Image illustration = ImageCache.getInstance().loadImage(
				(short) this.counter);
		Game.screen.showPicture(illustration);
	}

	/**
	 * Releases the picture loaded by opcode 24 using the id kept in counter, then resumes.
	 */
	public final void closeDialog()
	{
		ImageCache.getInstance().releaseImage(
				(short) this.counter);
		this.finishChild();
	}

	/**
	 * Operands are two ints for the position followed by the text. The runner pauses until the 79
	 * callback.
	 */
	private void showTextAt()
	{
		this.waiting = true;
		final int x = reader.readInt();
		final int y = reader.readInt();
		final String text = reader.readString();
		final char[] chText = text.toCharArray();
		final GameScreen globals;
		(globals = Game.screen).script = this;
		globals.showTextAt(chText, x, y);
	}

	/**
	 * Values 0 through 9 change nothing. Any other value opens the difficulty menu at entry 0 and
	 * routes its result here, where the 84 callback resumes; this command itself does not set
	 * waiting.
	 */
	private void setDifficulty()
	{
		final byte diff = reader.readByte();
		switch (diff)
		{
		case 0:
			break;
		case 1:
			break;
		case 2:
			break;
		case 3:
			break;
		case 4:
			break;
		case 5:
			break;
		case 6:
			break;
		case 7:
			break;
		case 8:
			break;
		case 9:
			break;
		default:
			Game.screen.difficultyMenu = true;
			Game.screen.menuIndex = 0;
			Game.screen.script = this;
		}
	}

	/**
	 * A true flag leaves the scene: it clears SceneState.locked, ends skip mode if on and
	 * refreshes quests. It then shows pendingText, set by opcode 27, and waits, or continues at
	 * once when there is none. A false flag stops audio and, outside skip mode, resets and reloads
	 * the scene without pausing.
	 */
	private void leaveScene()
	{
		final boolean flag = reader.readBoolean();
		final GameScreen globals = Game.screen;
		if (flag)
		{
			SceneState.locked = false;
			if (globals.skipMode)
			{
				globals.stopSkip();
			}
			globals.leaveScene();
			Game.screen.refreshQuests();
			QuestManager.getInstance().refresh();
			if (globals.pendingText == null || globals.pendingText.length == 0)
			{
				return;
			}
			globals.script = this;
			globals.dialog.showLines(globals.pendingText);
			this.waiting = true;
		} else
		{
			Audio.getInstance().stop();
			if (globals.skipMode)
			{
				return;
			}
			globals.resetScene();
			globals.reloadScene();
		}
	}

	/**
	 * Sets whether the named NPC follows; an unknown name is ignored.
	 */
	private void setPlayerMusic()
	{
		final String name = reader.readString();
		final boolean add = reader.readBoolean();
		final NpcManager cache = NpcManager.getInstance();
		final Npc npc = cache.findNpc(name);
		if (npc == null)
		{
			return;
		}
		npc.setFollow(add);
	}

	/**
	 * Starts the scrolling text. The lines are joined into one char array, with each line's length
	 * kept alongside, and creditOffset starts at -200.
	 */
	private void showSceneText()
	{
		this.waiting = true;
		Game.player.state = 2;
		Game.player.updateAction();
		Game.screen.setMenuState(0);
		final int count = reader.readByte();
		final StringBuffer text = new StringBuffer();
		final GameScreen globals = Game.screen;
		final int[] len = new int[count];
		for (int i = 0; i < count; i++)
		{
			final String line = reader.readString();
			len[i] = line.length();
			text.append(line);
		}
		globals.creditsActive = true;
		globals.creditLineLengths = len;
		globals.creditOffset = -200;
		globals.creditText = text
				.toString().toCharArray();
		final int segCount = reader.readByte();
		final int[] seg = new int[segCount];
		final int[] color = new int[segCount];
		for (int i = 0; i < segCount; i++)
		{
			final int start = reader.readShort();
			final int end = reader.readShort();
			// Each colored range keeps its start in the low 16 bits and its length above them.
			// Arithmetic binds tighter than the shift, which binds tighter than |, so start 5 and
			// end 9 give 5 | 5 << 16 = 327685.
			seg[i] = start | end - start + 1 << 16;
			color[i] = reader.readInt();
		}
		globals.textRanges = seg;
		globals.textColors = color;
		globals.script = this;
		// A trailing short is read and dropped to keep the reader on the next command.
		reader.readShort();
		this.waiting = true;
	}

	/**
	 * Starts a quest and announces it with text 23 and its title, pausing until the 25 callback. A
	 * quest that is already active clears waiting again, so the script continues without a dialog.
	 */
	private void unlockEntry()
	{
		this.waiting = true;
		final short id = reader.readShort();
		final Quest entry = QuestManager.getInstance().getQuest(id);
		if (entry.active)
		{
			this.waiting = false;
			return;
		}
		entry.active = true;
		entry.start();
		final StringBuffer buffer = new StringBuffer();
		TextTable.getInstance().appendText((short) 23,
				buffer);
		buffer.append(":");
		buffer.append(entry.title);
		final GameScreen globals = Game.screen;
		globals.script = this;
		globals.dialog.show(buffer.toString().toCharArray());
	}

	/**
	 * Shows one icon per named actor, or the player for an unknown name. Each icon uses animation
	 * 44 with the operand byte as its action, at the actor's x and raised above its y by the
	 * height of its bounds. The screen receives the runner so that its 53 callback resumes.
	 */
	private void startShop()
	{
		this.waiting = true;
		final byte count = reader.readByte();
		final Sprite[] sprites = new Sprite[count];
		final AnimationLoader cache = AnimationLoader.getInstance();
		final NpcManager npcCache = NpcManager.getInstance();
		final Rect rect = new Rect();
		for (int i = 0; i < count; i++)
		{
			final String target = reader.readString();
			final short material = (short) reader.readByte();
			Actor actor;
			if ((actor = npcCache.findNpc(target)) == null)
			{
				actor = Game.player;
			}
			final Sprite sprite = new Sprite();
			sprites[i] = sprite;
			cache.loadAnimation((short) 44, sprite);
			sprite.action = material;
			sprite.resetAnimation();
			sprite.x = actor.x;
			actor.getBounds(rect);
			sprites[i].y = actor.y - rect.height();
		}
		Game.screen.showIcons(sprites, this);
	}

	/**
	 * Removes an actor for good. An NPC is stopped, removed and destroyed, with guides[0] cleared
	 * first when its info marks it as a guide. Failing that, a chest is removed and destroyed;
	 * failing that, the player is only hidden and taken off the sprite layer.
	 */
	private void setMapFlag()
	{
		final String name = reader.readString();
		final NpcManager cache = NpcManager.getInstance();
		final Npc npc = cache.findNpc(name);
		if (npc != null)
		{
			if (npc.info.guide)
			{
				cache.guides[0] = null;
			}
			npc.stop();
			npc.visible = false;
			cache.removeNpc(npc);
			npc.destroy();
		} else
		{
			final Chest mon = cache.findChest(name);
			if (mon != null)
			{
				mon.visible = false;
				cache.removeChest(mon);
				Game.spriteLayer.remove(mon);
				mon.destroy();
			} else
			{
				if (name.equals(Game.player.name))
				{
					Game.spriteLayer.remove(Game.player);
					Game.player.visible = false;
				}
			}
		}
	}

	/**
	 * Passes a flag and an int speed to the screen without pausing.
	 */
	private void setSpeed()
	{
		final boolean inverted = reader.readBoolean();
		final int speed = reader.readInt();
		Game.screen.setMoveSpeed(inverted, speed);
	}

	/**
	 * Raises or lowers a player attribute by amount and announces it with text 24 or 25, the
	 * attribute name and the amount. Attribute 11 resumes at once without any change. counter
	 * keeps the attribute so checkAttributeHint can tell whether it was 10.
	 */
	private void openTeam()
	{
		this.waiting = true;
		final boolean showOptions = reader.readBoolean();
		final short attribute = reader.readShort();
		final short amount = reader.readShort();
		final StringBuffer buffer = new StringBuffer();
		if (attribute == 11)
		{
			this.finishChild();
			return;
		}

		if (showOptions)
		{
			buffer.append(TextTable.getInstance().getText((short) 24));
		} else
		{
			buffer.append(TextTable.getInstance().getText((short) 25));
		}
		Game.player.changeAttribute(attribute, showOptions ? amount : -amount);
		Game.screen.script = this;
		buffer.append(Player.attributeName(attribute)).append(amount);
		Game.screen.dialog.show(buffer.toString().toCharArray());
		counter = attribute;
	}

	/**
	 * The style byte is present only for modal messages, so the operand layout depends on the
	 * flag. The mask keeps the style in 0..255.
	 */
	private void showMessageBox()
	{
		this.waiting = true;
		final String text = reader.readString();
		final boolean modal = reader.readBoolean();
		Game.screen.script = this;
		if (modal)
		{
			final int style = reader.readByte() & 0xFF;
			Game.screen.dialog.showStyled(text.toCharArray(), style);
		} else
		{
			Game.screen.dialog.show(text.toCharArray());
		}
	}

	/**
	 * Shows an animated sprite at a position. The second flag decides whether the runner waits for
	 * the 51 callback, where result 1 resumes and result 0 sets screen.cancelled.
	 */
	private void readSellItems()
	{
		short spriteId = reader.readShort();
		short direction = reader.readShort();
		short posX = reader.readShort();
		short posY = reader.readShort();
		boolean visible = reader.readBoolean();
		this.skipping = reader.readBoolean();
		if (this.skipping)
		{
			this.waiting = true;
		}
		final Sprite sprite = new Sprite();
		AnimationLoader.getInstance().loadAnimation((short) spriteId, sprite);
		sprite.action = (short) direction;
		sprite.x = posX;
		sprite.y = posY;
		sprite.resetAnimation();
		Game.screen.script = this;
		Game.screen.showSprite(sprite, visible, this.skipping);
	}

	/**
	 * Same operand and effect as opcode 10.
	 */
	private void setStateFlag()
	{
		final boolean flag = reader.readBoolean();
		Game.screen.statusVisible = flag;
	}

	/**
	 * Same operand and effect as opcode 9.
	 */
	private void setLoopFlag()
	{
		boolean flag = reader.readBoolean();
		if (!flag)
		{
			Game.screen.autoPlaying = false;
		}
		Game.screen.autoPlay = flag;
	}

	/**
	 * Loads story text, styling and ranges into the screen, starts it and pauses until the 8
	 * callback. The text is stored as areaCount 16-bit chars read straight from the buffer.
	 */
	private void setScreenData()
	{
		this.waiting = true;
		final GameScreen globals = Game.screen;
		final char[] arg = this.reader.readString().toCharArray();
		globals.storyTitle = arg;
		final short areaCount = this.reader.readShort();
		final char[] areaIds = new char[areaCount];
		for (int i = 0; i < areaCount; ++i)
		{
			// Two raw bytes form one char, high byte first, so 0x01 followed by 0x41 gives 0x0141.
			final char ch = (char) ((this.reader.data[this.reader.position] << 8) | (this.reader.data[this.reader.position + 1] & 0xFF));
			this.reader.position += 2;
			areaIds[i] = ch;
		}
		final short areaRanges = this.reader.readShort();
		final int[] ranges = new int[areaRanges];
		final int[] positions = new int[areaRanges];
		for (int j = 0; j < areaRanges; ++j)
		{
			final short start = this.reader.readShort();
			final short end = this.reader.readShort();
			final int index = this.reader.readInt();
			final boolean flag = this.reader.readBoolean();
			int map = 0;
			if (flag)
			{
				map = 32768;
			}
			positions[j] = index;
			// start fills the high half, end the low half, and a set flag adds bit 15. Start 2,
			// end 7 with the flag gives 2 << 16 | 7 | 32768 = 163847. end must stay in 0..32767,
			// because a negative short would sign-extend over the high half.
			ranges[j] = (start << 16 | end | map);
		}
		final short songIndex = (short) this.reader.readByte();
		final byte songPitch = (byte) this.reader.readByte();
		globals.storyStyle = (short) songIndex;
		globals.storyColor = (short) songPitch;
		globals.storySkippable = this.reader.readBoolean();
		globals.storyText = areaIds;
		globals.textRanges = ranges;
		globals.textColors = positions;
		globals.startStory();
		globals.script = this;
		globals.input.keyCode = 0;
	}

	/**
	 * Sends each named actor, or the player for an unknown name, walking to the unsigned target
	 * coordinates. Each walker receives this runner for its arrival callback; counter holds how
	 * many must arrive, and repeatCount counts arrivals from 0.
	 */
	private void setNpcSlots()
	{
		this.waiting = true;
		final short size = reader.readShort();
		final NpcManager npcCache = NpcManager.getInstance();
		for (int i = 0; i < size; i++)
		{
			final String target = reader.readString();
			final int targetDiff = reader.readShort() & 65535;
			final int targetMap = reader.readShort() & 65535;
			final Npc npc = npcCache.findNpc(target);
			if (npc != null)
			{
				npc.walkTo(this, targetDiff, targetMap);
			} else
			{
				Game.player.walkTo(this, targetDiff,
						targetMap);
			}
		}
		this.counter = size;
		this.repeatCount = 0;
	}

	/**
	 * With 3 walkers, the first two arrivals only count, and the third resumes the script.
	 */
	public final void incrementRepeat()
	{
		this.repeatCount++;
		if (this.repeatCount >= this.counter)
		{
			this.finishChild();
		}
	}

	/**
	 * True moves every follower back into the normal NPC list and empties the follower array,
	 * nulling each slot as it moves so no NPC stays in both. False asks NpcManager to restore the
	 * followers.
	 */
	private void setNpcState()
	{
		final boolean flag = this.reader.readBoolean();
		final NpcManager cache = NpcManager.getInstance();
		if (flag)
		{
			cache.followersActive = false;
			for (int i = 0; i < cache.followerCount; i++)
			{
				final Npc npc;
				(npc = cache.followers[i]).release();
				cache.addNpc(npc);
				cache.followers[i] = null;
			}
			cache.followerCount = 0;
		} else
		{
			cache.restoreFollowers();
		}
	}

	/**
	 * Hiding an NPC stops it and, unless keepImage is set, drops its image and releases the shared
	 * image id taken from the animation data. Showing a hidden NPC reloads that image and adds it
	 * to the upper, effect or sprite layer according to its info. Without loader data for the
	 * animation id, hiding still stops and hides the NPC, and showing does nothing.
	 */
	private void setNpcActive()
	{
		final String target = reader.readString();
		final boolean active = reader.readBoolean();
		final NpcManager cache = NpcManager.getInstance();
		final Npc npc = cache.findNpc(target);
		if (npc != null)
		{
			if (!active)
			{
				npc.stop();
				npc.visible = false;
				if (!npc.keepImage)
				{
					final AnimationData dataTemplate = (AnimationData) AnimationLoader.getInstance().table
							.get(npc.animation.id);
					if (dataTemplate == null)
					{
						return;
					}
					npc.image = null;
					ImageCache.getInstance().releaseImage(
							dataTemplate.imageId);
					return;
				}
			} else if (!npc.visible)
			{
				final AnimationData dataTemplate = (AnimationData) AnimationLoader.getInstance().table
						.get(npc.animation.id);
				if (dataTemplate == null)
				{
					return;
				}
				npc.image = ImageCache.getInstance().loadImage(
						dataTemplate.imageId);
				npc.visible = true;
				NpcManager.getInstance().showNpc(npc);
				if (npc.info.onTop)
				{
					Game.upperLayer.add(npc);
				} else
				{
					if (npc.info.isEffect)
					{
						Game.effectLayer
								.add(npc);
					} else
					{
						Game.spriteLayer.add(npc);
					}
				}
			}
		} else
		{
			final Chest mon = cache.findChest(target);
			if (mon != null)
			{
				if (!active)
				{
					mon.visible = false;
					Game.spriteLayer.remove(mon);
				} else
				{
					mon.visible = true;
					Game.spriteLayer.add(mon);
				}
			} else
			{
				// The player goes back on the sprite layer only when it was hidden, so it is never
				// added twice.
				if (target.equals(Game.player.name))
				{
					if (!active)
					{
						Game.spriteLayer.remove(Game.player);
						Game.player.visible = false;
					} else
					{
						if (!Game.player.visible)
						{
							Game.player.visible = true;
							Game.spriteLayer.add(Game.player);
						}
					}
				}
			}
		}
	}

	/**
	 * Callback for 51: result 1 resumes, and result 0 marks the screen as cancelled while the
	 * runner keeps waiting.
	 */
	public final void handleResult(final int result)
	{
		if (result == 1 && this.opcode == 51)
		{
			this.finishChild();
			return;
		}
		if (result == 0)
		{
			Game.screen.cancelled = true;
		}
	}

	/**
	 * Hands the runner and a scene id to the screen and pauses until the 42 callback.
	 */
	private void bindRunner()
	{
		this.waiting = true;
		short sceneId = reader.readShort();
		Game.screen.bindScript(this, sceneId);
	}

	/**
	 * Sets the NPC's delay. The second string is read only to keep the reader aligned, and an
	 * unknown NPC is skipped.
	 */
	private final void setNpcVisibility()
	{
		String target = reader.readString();
		final short value = reader.readShort();
		reader.readString();
		final Npc npc = NpcManager.getInstance()
				.findNpc(target);
		if (npc == null)
		{
			return;
		}
		npc.delay = value;
	}

	/**
	 * Each entry names an NPC and a mode. A name that matches no NPC but equals the fixed literal
	 * applies the mode to every NPC in the list, and other unknown names are skipped.
	 */
	private final void setNpcFlags()
	{
		short size = this.reader.readShort();
		for (short i = 0; i < size; ++i)
		{
			final String target = reader.readString();
			final short mode = reader.readShort();
			final NpcManager cache = NpcManager.getInstance();
			final Npc npc = cache.findNpc(target);
			if (npc == null)
			{
				if (target.equals("T\u1ea5t c\u1ea3 NPC"))
				{
					for (int j = 0, j_len = cache.npcList.size(); j < j_len; ++j)
					{
						final Npc npc_n = cache.npcs[j];
						npc_n.mode = mode;
						npc_n.applyMode();

					}
				}

			} else
			{
				npc.mode = mode;
				npc.applyMode();
			}
		}
	}

	/**
	 * Configures automatic talk from a flag, a delay and a script name; an empty name leaves
	 * talkScript null. For an unknown NPC the operands are still consumed and nothing changes.
	 */
	private final void setNpcPlace()
	{
		final String target = reader.readString();
		final boolean autoTalk = reader.readBoolean();
		final short delay = reader.readShort();
		final String script = reader.readString();
		final Npc npc = NpcManager.getInstance()
				.findNpc(target);
		if (npc == null)
		{
			return;
		}
		ScriptRunner subScript = null;
		if (script != null && script.length() != 0)
		{
			subScript = new ScriptRunner(script);
		}
		npc.autoTalk = autoTalk;
		npc.talkDelay = delay;
		npc.talkScript = subScript;
	}

	/**
	 * Shop 0 is replaced by Game.random(1, 8); any other byte is used as the shop id directly.
	 */
	private void openShop()
	{
		this.waiting = true;
		int shopId = reader.readByte();
		Game.screen.script = this;
		if (shopId == 0)
		{
			shopId = Game.random(1, 8);
		}
		Game.screen.openShop(shopId);
	}

	/**
	 * Slot-0 flow for type 1 items, driven by stage across callbacks. Stage 0 equips at once
	 * unless confirmWeapon is set, in which case it asks and moves to stage 2. Stage 2 equips on
	 * answer 200 when the player's level allows; a too-low level shows text 34 and moves to stage
	 * 3. Stages 2 and 3 then check for the full sword set, which moves to stage 4 instead of
	 * resuming, and stage 4 resumes.
	 */
	private void applyStatus(final short target, final short level, final int event)
	{
		final Player actor = Game.player;
		final GameScreen globals = Game.screen;
		final Equipment[] skills = actor.equipment;
		// The item is added to the player's equipment list when missing, so the lookup below finds
		// it and can receive the level.
		if (actor.findEquipment(target) == null)
		{
			actor.acquireEquipment(target);
		}
		final Equipment skill = actor.findEquipment(target);
		skill.grade = level;
		switch (this.stage)
		{
		case 0:
			if (globals.confirmWeapon)
			{
				final TextTable assets = TextTable.getInstance();
				final StringBuffer line = new StringBuffer();
				assets.appendText((short) 24, line);
				line.append(skill.item.name);
				assets.appendText((short) 114, line);
				globals.dialog.type = 7;
				globals.script = this;
				globals.dialog.ask(line.toString().toCharArray());
				this.stage = 2;
				break;
			}
			skills[0] = skill;
			skill.equip();
			actor.recalculate();
			this.skipping = false;
			globals.onWeaponEquipped(target);
			this.finishChild();
			this.stage = 1;
			break;

		case 2:
			if (event == 200)
			{
				globals.script = this;
				Game.billing.pendingScript = this;
				if (skill.item.requiredLevel > Game.player.level)
				{
					globals.dialog.show(TextTable.getInstance()
							.getText((short) 34));
					this.stage = 3;
					break;
				}
				final Equipment old;
				if ((old = skills[0]) != null)
				{
					old.unequip();
				}
				actor.equipment[0] = skill;
				skill.equip();
				actor.recalculate();
			}
			if (this.checkAllSwords())
			{
				this.stage = 4;
				break;
			}
			this.skipping = false;
			this.finishChild();
			break;
		case 3:
			if (this.checkAllSwords())
			{
				this.stage = 4;
				break;
			}
			this.skipping = false;
			this.finishChild();
			break;
		case 4:
			this.skipping = false;
			this.finishChild();
			break;
		}
	}

	/**
	 * Resumes the runner; the same holds for each small wrapper below that only calls finishChild.
	 */
	private final void finishStep()
	{
		this.finishChild();
	}

	private final void idleStep()
	{
		this.finishChild();
	}

	private final void noopStep()
	{
		this.finishChild();
	}

	private final void skipStep()
	{
		this.finishChild();
	}

	private final void skipNext()
	{
		this.finishChild();
	}

	private final void idleStep2()
	{
		this.finishChild();
	}

	private final void finishTick()
	{
		this.finishChild();
	}

	private final void markSceneDone()
	{
		this.finishChild();
	}

	private final void noop()
	{
		this.finishChild();
	}

	private final void endStep()
	{
		this.finishChild();
	}

	private final void finishWait()
	{
		this.finishChild();
	}

	private final void finishTurn()
	{
		this.finishChild();
	}

	/**
	 * Same operands and steps as opcode 3: the scene42 file substitutions, one cached NpcInfo per
	 * file id, then the new NPC is registered.
	 */
	private void createNpc()
	{
		String script = reader.readString();
		final String name = reader.readString();
		final byte scale = reader.readByte();
		final NpcManager cache = NpcManager.getInstance();
		if (scriptName.equals("scene42"))
		{
			if (script.equals("role6.dat"))
			{
				script = "role35.dat";
			}
			if (script.equals("role7.dat") || script.equals("role11.dat"))
			{
				script = "role10.dat";
			}
		}
		final String alias = script;
		final short aliasId = NpcManager.idOf(alias);
		NpcInfo info = (NpcInfo) cache.infoCache.get(aliasId);
		if (info == null)
		{
			info = new NpcInfo();
			info.id = aliasId;
			info.load(alias);
			cache.infoCache.put(aliasId, info);
		}
		final Npc npc = new Npc();
		npc.info = info;
		npc.name = name;
		npc.mode = scale;
		npc.setFrames(info.frames);
		npc.keepImage = info.keepImage;
		npc.state = 2;
		npc.updateAction();
		npc.applyMode();
		cache.addNpc(npc);
	}

	/**
	 * Same as opcode 4. The byte is a direction applied to an NPC, the player or a chest, in that
	 * lookup order.
	 */
	private void setTargetCounter()
	{
		final String target = reader.readString();
		final int count = reader.readByte() & 0xFF;
		final NpcManager cache = NpcManager.getInstance();
		final Npc npc = cache.findNpc(target);
		if (npc != null)
		{
			npc.direction = count;
			npc.updateAction();
			return;
		}

		if (target.equals(Game.player.name))
		{

			Game.player.direction = count;
			Game.player.updateAction();
			return;
		}

		final Chest mon = cache.findChest(target);
		if (mon != null)
		{
			mon.direction = count;
			mon.updateState();
			return;
		}
	}

	/**
	 * Same operands and flow as opcode 61.
	 */
	private void showBuyPrompt()
	{
		this.waiting = true;
		final byte source = reader.readByte();
		final String text = new String(TextTable.getInstance()
				.getText((short) 113));
		Game.billing.pendingScript = this;
		if (source == 0)
		{
			if (Purchases.activated)
			{
				Game.setVar(text, 1);
				this.finishChild();
				return;
			}
		} else if ((source == 10 && Purchases.spiritOrbBought)
				|| (source == 9 && Purchases.dragonSwordBought)
				|| (source == 14 && Purchases.windSwordBought)
				|| (source == 15 && Purchases.starSwordBought)
				|| (source == 16 && Purchases.redSwordBought))
		{
			Game.setVar(text, 1);
			this.finishChild();
			return;
		}
		Game.setVar(text, 0);
		final StringBuffer buf = new StringBuffer();
		buf.append("C\u00f3 mua ");
		if (source == 0)
		{
			buf.append("K\u00edch ho\u1ea1t tr\u00f2 ch\u01a1i");
		} else if (source == 9)
		{
			buf.append("Long Ng\u00e2m B\u1ea3o Ki\u1ebfm c\u1ea5p 8");
		} else if (source == 14)
		{
			buf.append("Thi\u00ean Di\u1ec5n Chi Phong c\u1ea5p 8");
		} else if (source == 15)
		{
			buf.append("Th\u1ea5t Tinh Long Uy\u00ean Ki\u1ebfm c\u1ea5p 8");
		} else if (source == 16)
		{
			buf.append("Th\u01b0\u1ee3ng C\u1ed5 X\u00edch Ti\u00eau Ki\u1ebfm c\u1ea5p 8");
		} else if (source == 10)
		{
			buf.append("T\u1ee5 Linh Ch\u00e2u");
		}
		buf.append("?");
		Game.screen.dialog.type = 20;
		Game.screen.dialog.ask(buf.toString().toCharArray());
		Game.billing.itemId = source;
	}

	/**
	 * Callback for 61: detaches the runner from billing and resumes.
	 */
	private void clearTextKey()
	{
		Game.billing.pendingScript = null;
		this.finishChild();
	}

	/**
	 * The monster template index is parsed from the characters between index 4 and the first dot
	 * of the name, so xxxx12.dat gives 12. Each position is an offset added to the new monster's
	 * own x and y when it is placed on the upper layer. stage keeps the spawned count and phase
	 * restarts at 0; the command does not pause.
	 */
	private void spawnMonsters()
	{
		final String seq = reader.readString();
		final String tokens = seq.substring(4, seq.indexOf("."));
		final int index = Integer.parseInt(tokens);
		final int count = reader.readByte() & 0xFF;
		final short[] x = new short[count];
		final short[] y = new short[count];
		for (int i = 0; i < count; i++)
		{
			x[i] = reader.readShort();
			y[i] = reader.readShort();
		}
		for (short i = 0; i < count; i++)
		{
			final Monster boss = new Monster();
			boss.side = MiniGame.enemySide;
			boss.setTemplate(NpcManager.getInstance()
					.getMonsterTemplate((short) index));
			boss.setLevel(1);
			Game.upperLayer.place(boss,
					boss.x + x[i], boss.y + y[i]);
			boss.activate();
			NpcManager.getInstance().addMonster(boss);
		}

		this.stage = count;
		this.phase = 0;
	}

	/**
	 * Pauses this runner and creates a child runner for the named script, which run drives until
	 * it ends and endChildScript clears it. The second string becomes pendingText for opcode 33,
	 * or null when empty, and the menu stays disabled for the duration.
	 */
	private void startSubScript()
	{
		this.waiting = true;
		SceneState.inSubScript = true;
		Game.screen.menuEnabled = false;
		final String name = reader.readString();
		final String disabledKeys = reader.readString();
		if (disabledKeys == null || disabledKeys.length() <= 0)
		{
			Game.screen.pendingText = null;
		} else
		{
			Game.screen.pendingText = disabledKeys.toCharArray();
		}
		childRunner = new ScriptRunner(name);
	}

	/**
	 * Callback for 27: clears the sub-script flag and drops the child before finishChild, so the
	 * walk stops at this runner and resumes it.
	 */
	private void endChildScript()
	{
		SceneState.inSubScript = false;
		childRunner = null;
		finishChild();
	}

	/**
	 * Shows a choice dialog titled with the NPC's name; the lines are joined, and their lengths
	 * are passed alongside. The named variable is reset to 0 here and receives the event value in
	 * clearTextWith, so later commands can read the player's choice.
	 */
	private final void showNpcDialog()
	{
		this.waiting = true;
		final String npcName = reader.readString();
		this.textKey = reader.readString();
		Game.setVar(this.textKey, 0);
		final byte lineCount = reader.readByte();
		String line = "";
		final StringBuffer buf = new StringBuffer();
		final int[] len = new int[lineCount];
		for (int i = 0; i < lineCount; i++)
		{
			line = reader.readString();
			buf.append(line);
			len[i] = line.length();
		}
		final GameScreen globals;
		(globals = Game.screen).script = this;
		globals.dialog.showChoice(
				buf.toString().toCharArray(),
				npcName.toCharArray(), len);
	}

	private void clearTextWith(final int event)
	{
		Game.setVar(this.textKey, event);
		this.finishChild();
	}

	/**
	 * Callback from an actor animated by opcode 20. Each call bumps counter, even with a null
	 * actor. The actor is released from the script and, unless keepAnimation is set, gets its
	 * saved animation back. The runner resumes only when counter reaches repeatCount for an actor
	 * that keeps its animation; with 2 such actors the second callback resumes and counter returns
	 * to 0.
	 */
	public final void applyObject(final Object arg)
	{
		this.counter++;
		final Actor target = (Actor) arg;
		if (arg == null)
		{
			return;
		}
		target.waitingScript = null;
		if (!target.keepAnimation)
		{
			if (target.savedAnimation != null)
			{
				final Actor source = (Actor) arg;
				target.animation = source.savedAnimation;
				target.action = source.savedAction;
				target.savedAnimation = null;
				target.scripted = false;
				target.resetAnimation();
			}
		}
		if (this.counter >= this.repeatCount)
		{
			if (target.keepAnimation)
			{
				this.finishChild();
				this.counter = 0;
				return;
			}
		}
	}

	/**
	 * The leading flag is read and discarded, and the name is handed to the audio player.
	 */
	private void loadMusic()
	{
		reader.readBoolean();
		final String name = reader.readString();
		Audio.getInstance().load(name);
		System.out.println("LoadMusic " + name);
	}

	/**
	 * Moves the camera onto the player, immediately or scrolled, with the same pause handling as
	 * opcode 18.
	 */
	private void fadeScreen()
	{
		this.waiting = true;
		final boolean flag = reader.readBoolean();
		applyTarget(Game.player.x,
				Game.player.y, flag);
	}

	/**
	 * Only event code 100 closes the item list of opcode 50; other codes keep the runner waiting.
	 */
	private void finishOnCode(final int event)
	{
		if (event != 100)
		{
			return;
		}

		this.finishChild();
	}

	/**
	 * With the flag false the item is used now; with it true the item is offered and given on
	 * confirmation. Type 7 items get no dialog: with the flag they are added and the runner
	 * resumes at once, and without it only useItem runs.
	 */
	private void applyItem()
	{
		this.waiting = true;
		this.skipping = reader.readBoolean();
		final short target = reader.readShort();
		final byte stage = reader.readByte();
		final byte count = reader.readByte();
		if (!this.skipping)
		{
			Game.player.useItem(target, stage);
		}
		Game.screen.script = this;
		if (Game.getItem(target).type != 7)
		{
			Game.screen.dialog.showItem(this.skipping, Game.getItem(target), count,
					stage);
		} else if (Game.getItem(target).type == 7 && this.skipping)
		{
			Game.player.addItem(target, stage);
			this.finishChild();
		}
		// 高16位物品编号,低16位数量
		this.counter = (target << 16 | (stage & 0xFFFF));
		// Item 21 with amount 3 packs to 21 << 16 | 3 = 1376259, and confirmItem recovers 21 and
		// 3. repeatCount keeps the count byte, used as the level, and stage restarts the dialog
		// sequence.
		this.repeatCount = count;
		this.stage = 0;
	}

	/**
	 * Callback for 30. Without the give flag it only resumes. Otherwise it unpacks item and amount
	 * from counter and takes the level from repeatCount, raised to 1 when not positive. Stackable
	 * types go to applySkillSlotOld, and types 1 to 4 go to the flows for slots 0 to 3.
	 */
	private void confirmItem(final int event)
	{
		if (!this.skipping)
		{
			this.finishChild();
			return;
		}
		final short target = (short) (this.counter >> 16);
		final int amount = this.counter & 0xffff;
		int level = this.repeatCount;
		if (level <= 0)
		{
			level = 1;
		}
		final byte type = Game.getItem(target).type;
		if (Equipment.isStackable(type))
		{
			this.applySkillSlotOld(target, amount);
			return;
		}
		switch (type)
		{
		case 1:
			this.applyStatus(target, (short) level, event);
			return;
		case 2:
			this.applyStatusOther(target, (short) level, event);
			return;
		case 3:
			this.applySkill(target, event);
			Game.screen.refreshEquipment();
			return;
		case 4:
			this.applySkillSlot(target, event);
			break;
		default:
			break;
		}
	}

	/**
	 * Adds the amount of the item and resumes before any follow-up, so the dialogs shown here do
	 * not hold the script. Item 125 shows a special notice while specialItemSeen is false. Item 21
	 * with a level-up available is used at once, showing old and new max hp if they differ.
	 * Equipment is offered unless autoEquipDisabled is set. Consumables are used with the amount,
	 * and their effect is applied once per unit; anything else shows a gained notice or, with
	 * upgrades enabled, may ask an upgrade question.
	 */
	private void applySkillSlotOld(final short target, final int level)
	{
		final Player actor = Game.player;
		actor.addItem(target, level);
		this.finishChild();
		this.skipping = false;
		if (target == 125 && !GameScreen.specialItemSeen)
		{
			Game.screen.showSpecialItem();
			return;
		}
		if (target == 21 && Game.screen.levelUpAvailable())
		{
			actor.useItem(target, 1);
			int i = actor.maxHp;
			Equipment.effect.item = Game.getItem(target);
			Equipment.effect.apply();
			actor.recalculate();
			if (actor.maxHp != i)
			{
				Game.screen
						.showLevelUp(i, actor.maxHp);
			}
			this.skipping = false;
			return;
		} else if (!GameScreen.autoEquipDisabled
				&& Game.screen.isEquipment(target))
		{
			Game.screen.offerEquip(target);
			this.skipping = false;
			return;
		}
		if (Equipment.isConsumable(target))
		{
			actor.useItem(target, level);
			for (int i = 0; i < level; i++)
			{
				Equipment.effect.item = Game.getItem(target);
				Equipment.effect.apply();
			}

			return;
		}
		if (!Game.screen.upgradeEnabled)
		{
			Game.screen.showItemGained((short) target);
			this.skipping = false;
			return;
		} else
		{
			if (Game.screen
					.isEquipment((short) target))
			{
				Game.screen.dialog.type = 111;
				Game.screen.dialog
						.ask("\u0110\u1ea1t \u0111\u01b0\u1ee3c C\u01b0\u1eddng H\u00f3a Th\u1ea1ch, c\u00f3 l\u1eadp t\u1ee9c c\u01b0\u1eddng h\u00f3a v\u0169 kh\u00ed v\u00e0 trang b\u1ecb kh\u00f4ng?"
								.toCharArray());
				this.skipping = false;
			}
			return;
		}
	}

	/**
	 * When the screen reports the full sword set, it grants equipment 9, shows a congratulation
	 * with two highlighted spans in white (16777215) and red (16711680), and moves to stage 4 so
	 * the next event resumes.
	 */
	private boolean checkAllSwords()
	{
		final Player actor = Game.player;
		final GameScreen globals;
		if ((globals = Game.screen).hasAllSwords())
		{
			actor.acquireEquipment((short) 9);
			final int[] highlights = new int[]
			{ 22, 4 };
			final int[] colors = new int[]
			{ 16777215, 16711680 };
			globals.dialog
					.showHighlighted("Ch\u00fac m\u1eebng b\u1ea1n thu th\u1eadp \u0111\u01b0\u1ee3c t\u1ea5t c\u1ea3 Phi ki\u1ebfm, t\u1ef1 \u0111\u1ed9ng \u0111\u1ea1t \u0111\u01b0\u1ee3c Th\u01b0\u1ee3ng c\u1ed5 Th\u1ea7n ki\u1ebfm: M\u1ed9c Thi\u00ean Th\u1ea7n Ki\u1ebfm"
							.toCharArray(), highlights, colors);
			this.stage = 4;
			return true;
		}
		return false;
	}

	/**
	 * Armor counterpart that grants equipment 16. Being static it cannot touch stage, so its
	 * callers set stage 4 themselves.
	 */
	private static boolean checkAllArmors()
	{
		final Player actor = Game.player;
		final GameScreen globals;
		if ((globals = Game.screen).hasAllArmors())
		{
			actor.acquireEquipment((short) 16);
			final int[] highlights = new int[]
			{ 22, 5 };
			final int[] colors = new int[]
			{ 16777215, 16711680 };
			globals.dialog
					.showHighlighted("Ch\u00fac m\u1eebng b\u1ea1n thu th\u1eadp \u0111\u01b0\u1ee3c t\u1ea5t c\u1ea3 Gi\u00e1p Ti\u00ean, t\u1ef1 \u0111\u1ed9ng \u0111\u1ea1t \u0111\u01b0\u1ee3c Th\u01b0\u1ee3ng c\u1ed5 Th\u1ea7n gi\u00e1p: Huy\u1ec1n Minh C\u1ed5 Gi\u00e1p"
							.toCharArray(), highlights, colors);
			return true;
		}
		return false;
	}

	/**
	 * Slot-1 flow for type 2 items, with the same stages as applyStatus, gated by the static
	 * confirmArmor flag and ending with the armor set check.
	 */
	private void applyStatusOther(final short target, final short level, final int event)
	{
		final Player actor = Game.player;
		final GameScreen globals = Game.screen;
		final Equipment[] skills = actor.equipment;
		if (actor.findEquipment(target) == null)
		{
			actor.acquireEquipment(target);
		}
		final Equipment skill_other = actor.findEquipment(target);
		skill_other.grade = level;
		switch (this.stage)
		{
		case 0:
			if (!GameScreen.confirmArmor)
			{
				skills[1] = skill_other;
				skill_other.equip();
				actor.recalculate();
				globals.onArmorEquipped(target);
				this.skipping = false;
				this.finishChild();
				break;
			}
			final TextTable assets = TextTable.getInstance();
			final StringBuffer line = new StringBuffer();
			assets.appendText((short) 24, line);
			line.append(skill_other.item.name);
			assets.appendText((short) 114, line);
			globals.dialog.type = 7;
			globals.script = this;
			globals.dialog.ask(line.toString().toCharArray());
			this.stage = 2;
			break;

		case 2:
			if (event == 200)
			{
				globals.script = this;
				if (skill_other.item.requiredLevel > Game.player.level)
				{
					globals.dialog.show(TextTable.getInstance()
							.getText((short) 34));
					this.stage = 3;
					break;
				}
				final Equipment old;
				if ((old = skills[1]) != null)
				{
					old.unequip();
				}
				actor.equipment[1] = skill_other;
				skill_other.equip();
				actor.recalculate();
			}
			if (checkAllArmors())
			{
				this.stage = 4;
				break;
			}
			this.skipping = false;
			this.finishChild();
			break;
		case 3:
			if (checkAllArmors())
			{
				this.stage = 4;
				break;
			}
			this.skipping = false;
			this.finishChild();
			break;
		case 4:
			this.skipping = false;
			this.finishChild();
			break;
		}
	}

	/**
	 * Slot-2 flow for type 3 items. At stage 0, items 118, 119 and 121 set player flags 7, 6 and
	 * 8. Without confirmAccessory the item goes straight into slot 2. With it, item 121 replaces
	 * the slot without asking, and others ask and move to stage 1, where answer 200 swaps the item
	 * in.
	 */
	private void applySkill(final short target, final int event)
	{
		final Player actor = Game.player;
		final GameScreen globals = Game.screen;
		final Equipment[] skills = actor.equipment;
		if (actor.findEquipment(target) == null)
		{
			actor.acquireEquipment(target);
		}
		final Equipment skill = actor.findEquipment(target);
		switch (this.stage)
		{
		case 0:
			if (target == 118)
			{
				Game.player.flags[7] = 1;
			}
			if (target == 119)
			{
				Game.player.flags[6] = 1;
			}
			if (target == 121)
			{
				Game.player.flags[8] = 1;
			}
			if (!globals.confirmAccessory)
			{
				skills[2] = skill;
				skill.equip();
				globals.onAccessoryEquipped(target);
				this.skipping = false;
				this.finishChild();
				break;
			}
			if (target == 121)
			{
				if (actor.equipment[2] != null)
				{
					actor.equipment[2].unequip();
				}
				actor.equipment[2] = skill;
				skill.equip();
				actor.recalculate();
				this.skipping = false;
				this.finishChild();
				break;
			}
			TextTable b = TextTable.getInstance();
			StringBuffer buf = new StringBuffer();
			b.appendText((short) 24, buf);
			buf.append(skill.item.name);
			b.appendText((short) 114, buf);
			globals.dialog.type = 7;
			globals.script = this;
			globals.dialog.ask(buf.toString().toCharArray());
			this.stage = 1;
			break;
		case 1:
			if (event == 200)
			{
				final Equipment old = actor.equipment[2];
				if (old != null)
				{
					old.unequip();
				}
				actor.equipment[2] = skill;
				skill.equip();
				actor.recalculate();
			}

			this.skipping = false;
			this.finishChild();
			break;
		}
	}

	/**
	 * Slot-3 flow for type 4 items. Item 124 sets slotOrder to 1, 2, 3; item 123 sets entries 1
	 * and 2 to 1 and 2; item 122 sets entry 2 to 1. Item 122 is equipped without a question, and
	 * others ask and equip on answer 200 at stage 1.
	 */
	private void applySkillSlot(final short target, final int event)
	{
		final Player actor = Game.player;
		final GameScreen globals = Game.screen;
		final Equipment[] skills = actor.equipment;
		if (actor.findEquipment(target) == null)
		{
			actor.acquireEquipment(target);
		}
		final Equipment skill = actor.findEquipment(target);
		switch (this.stage)
		{
		case 0:
			switch (target)
			{
			case 124:
				globals.slotOrder[0] = 1;
				globals.slotOrder[1] = 2;
				globals.slotOrder[2] = 3;
				break;
			case 123:
				globals.slotOrder[1] = 1;
				globals.slotOrder[2] = 2;
				break;
			case 122:
				globals.slotOrder[2] = 1;
			}
			if (target == 122)
			{
				skills[3] = skill;
				skill.equip();
				globals.onSpecialEquipped();
				this.skipping = false;
				this.finishChild();
				break;
			}
			TextTable b = TextTable.getInstance();
			StringBuffer buf = new StringBuffer();
			b.appendText((short) 24, buf);
			buf.append(skill.item.name);
			b.appendText((short) 114, buf);
			globals.dialog.type = 7;
			globals.script = this;
			globals.dialog.ask(buf.toString().toCharArray());
			this.stage = 1;
			break;
		case 1:
			if (event == 200)
			{
				final Equipment old = actor.equipment[3];
				if (old != null)
				{
					old.unequip();
				}
				actor.equipment[3] = skill;
				skill.equip();
				actor.recalculate();
			}

			this.skipping = false;
			this.finishChild();
			break;
		}
	}

	/**
	 * Points the screen at this runner and refreshes quests without pausing. Its 23 callback
	 * resumes only once the battle reports it is over, and then detaches screen.script.
	 */
	private void closeAndReturn()
	{
		final GameScreen globals;
		(globals = Game.screen).script = this;
		globals.refreshQuests();
		QuestManager.getInstance().refresh();
	}

	/**
	 * Same operand and steps as opcode 2.
	 */
	private void createActor()
	{
		final String name = reader.readString();
		if (Game.player != null)
		{
			System.out.println("CreateActor ERROR:Actor has existed!");
		} else
		{
			final Player actor = new Player();
			actor.name = name;
			Game.player = actor;
			actor.load("role1.dat");
			actor.init();
			actor.direction = 1;
			actor.updateAction();
			final Equipment qi = new Equipment((short) 0);
			if (actor.equipment[0] != null)
			{
				actor.equipment[0].unequip();
			}
			actor.equipment[0] = qi;
			qi.equip();
			actor.addEquipment(qi);
			actor.selectedSkill = -1;
			actor.recalculate();
			actor.updateSkills();
			actor.hp = actor.maxHp;
			actor.initialWandering = actor.wandering;
		}
	}

	/**
	 * Callback for 25: resumes, refreshes quests and clears the mini-game flag.
	 */
	private void exitToMap()
	{
		this.finishChild();
		Game.screen.refreshQuests();
		QuestManager.getInstance().refresh();
		Game.screen.inMiniGame = false;
	}

	/**
	 * Events that arrive before the battle is over leave the runner as it is.
	 */
	private void checkBattleEnd()
	{
		if (Game.screen.battle.isOver())
		{
			this.finishChild();
			Game.screen.script = null;
		}
	}

	private void applyFlag()
	{
		final boolean flag = reader.readBoolean();
		Game.screen.setControlLock(flag);
	}

	/**
	 * Same operands and effect as opcode 21.
	 */
	private void loadSubScript()
	{
		final String name = reader.readString();
		final ScriptRunner runner = new ScriptRunner(name);
		final byte clauseCount = reader.readByte();
		for (int i = 0; i < clauseCount; i++)
		{
			final short start = reader.readShort();
			final short end = reader.readShort();
			Game.map.addTrigger(runner, start >> 4,
					end >> 4);
		}
	}

	/**
	 * Same operands and effect as opcode 22.
	 */
	private void setChildScript()
	{
		final String target = reader.readString();
		final byte functionId = reader.readByte();
		final String script = reader.readString();
		final NpcManager cache = NpcManager.getInstance();
		final Npc npc = cache.findNpc(target);
		final ScriptRunner runner = new ScriptRunner(script);
		npc.setScript(runner, functionId);
	}

	/**
	 * Overrides animations for a list of actors, trying NPC, then chest, then the player as
	 * fallback. The first override saves the original animation and action, and later ones keep
	 * that saved pair, so opcode 39 restores the true original. With the hold flag and outside
	 * skip mode, the runner waits and counter restarts so that applyObject can count the actors as
	 * they call back.
	 */
	private void applyActorStates()
	{
		this.skipping = reader.readBoolean();
		this.repeatCount = reader.readShort();
		if (this.skipping && !Game.screen.skipMode)
		{
			this.counter = 0;
			this.waiting = true;
		}
		int i = 0;
		Actor npc = null;
		NpcManager cache = NpcManager.getInstance();
		AnimationLoader spriteCache = AnimationLoader.getInstance();
		while (i < this.repeatCount)
		{
			String target = reader.readString();
			short animationId = reader.readShort();
			short action = reader.readShort();
			npc = cache.findNpc(target);
			if (npc == null)
			{
				npc = cache.findChest(target);
			}
			if (npc == null)
			{
				npc = Game.player;
			}
			if (npc.savedAnimation == null)
			{
				npc.savedAnimation = npc.animation;
				npc.savedAction = npc.action;
			}
			npc.scripted = true;
			npc.wandering = false;
			spriteCache.loadAnimation(animationId, npc);
			npc.action = action;
			npc.waitingScript = this;
			npc.keepAnimation = this.skipping;
			npc.resetAnimation();
			++i;
		}
	}

	/**
	 * Places an actor by name. An NPC gets the spot as its new home too, and its blocking is set
	 * only while it walks. The player is positioned and the camera follows, and a chest is moved.
	 */
	private void moveActor()
	{
		final String name = reader.readString();
		final short dx = reader.readShort();
		final short dy = reader.readShort();
		final boolean block = reader.readBoolean();
		final NpcManager cache = NpcManager.getInstance();
		Npc npc = cache.findNpc(name);
		if (npc != null)
		{
			npc.placeAt(dx, dy);
			npc.setHome(dx, dy);
			if (npc.isWalking())
			{
				npc.setBlocking(block);
			}
		} else if (name.equals(Game.player.name))
		{
			Game.player.setPosition((int) dx, (int) dy);
			Game.screen.followPlayer();
		} else
		{
			final Chest mon = cache.findChest(name);
			if (mon != null)
			{
				mon.moveTo(dx, dy);
			}
		}
	}

	/**
	 * Kind 0 picks a normal skill; kind 2 picks a special skill that also becomes selected. A
	 * false flag unlearns the skill and resumes. Otherwise an unlearned skill is marked learned,
	 * except normal skill 0, whose level is set to 0 instead; the skills are then refreshed and a
	 * message with the skill's name is shown until the 34 callback.
	 */
	private void useSkill()
	{
		this.waiting = true;
		final boolean learn = reader.readBoolean();
		final short kind = reader.readShort();
		final short index = reader.readShort();
		Skill skill = null;
		switch (kind)
		{
		case 0:
			skill = Game.player.skills[index];
			break;
		case 2:
			skill = Game.player.specialSkills[index];
			Game.player.selectedSkill = index;
			break;
		default:
			break;
		}
		if (!learn)
		{
			skill.learned = false;
			this.finishChild();
			return;
		}
		if (!skill.learned)
		{
			if (kind == 0 && index == 0)
			{
				skill.level = 0;
			} else
			{
				skill.learned = true;
			}
		}
		final StringBuffer buffer = new StringBuffer();
		buffer.append("\u0110\u1ea1t \u0111\u01b0\u1ee3c k\u1ef9 n\u0103ng: ");
		buffer.append(skill.name);
		Game.screen.script = this;
		Game.player.updateSkills();
		Game.screen.dialog.show(buffer.toString().toCharArray());
	}

	private void showItems()
	{
		this.waiting = true;
		final short count = reader.readShort();
		final short[] items = new short[count];
		for (int i = 0; i < count; i++)
		{
			items[i] = reader.readShort();
		}
		// 去掉81和127号物品
		final short[] kept = new short[count];
		int keptCount = 0;
		for (int i = 0, length = kept.length; i < length; i++)
		{
			if (items[i] != 81 && items[i] != 127)
			{
				kept[keptCount] = items[i];
				keptCount++;
			}
		}
		// kept is sized for the full list, so only its first keptCount entries are copied: {5, 81,
		// 9, 127} leaves {5, 9}.
		final short[] result = new short[keptCount];
		System.arraycopy(kept, 0, result, 0, keptCount);
		Game.screen.script = this;
		Game.screen.showItemList(result);
	}

	/**
	 * Passes a null sprite to the screen's sprite display without pausing.
	 */
	private static void clearScreen()
	{
		Game.screen.showSprite(null, true, false);
	}

	/**
	 * Same operands and effect as opcode 39.
	 */
	private void restoreActors()
	{
		final short count = reader.readShort();
		final NpcManager cache = NpcManager.getInstance();
		for (int i = 0; i < count; i++)
		{
			Actor actor;
			if ((actor = cache.findNpc(reader.readString())) == null)
			{
				actor = Game.player;
			}
			if (actor.savedAnimation != null)
			{
				actor.animation = actor.savedAnimation;
				actor.action = actor.savedAction;
				actor.resetAnimation();
				actor.savedAnimation = null;
				actor.updateAction();
				actor.scripted = false;
			}
		}
	}

	/**
	 * While the variable named by text 118 is 0, the event only sets it to 1 and the runner keeps
	 * waiting; any later event resumes.
	 */
	private void checkSkillHint()
	{
		final String key = new String(TextTable.getInstance().getText((short) 118));
		if (Game.getVar(key) == 0)
		{
			Game.setVar(key, 1);
			return;
		}
		this.finishChild();
	}

	/**
	 * Attribute 10 announced while the variable named by text 116 is 0 sets it to 1 and keeps
	 * waiting; every other case resumes.
	 */
	private void checkAttributeHint()
	{
		final String key = new String(TextTable.getInstance().getText((short) 116));
		if (Game.getVar(key) == 0)
		{
			if (this.counter == 10)
			{
				Game.setVar(key, 1);
				return;
			}
		}
		this.finishChild();
	}

	/**
	 * Same operand and effect as opcode 67.
	 */
	private void setNpcMode()
	{
		final boolean flag = reader.readBoolean();
		final NpcManager cache = NpcManager.getInstance();
		for (int npcCount = cache.npcList.size(), i = 0; i < npcCount; i++)
		{
			cache.npcs[i].target = null;
		}
		NpcManager.battleMode = flag;
		if (flag)
		{
			Game.player.refreshMode();
		}
	}

}
