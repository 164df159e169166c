/*
 * Reads scripted NPC behaviour from a binary stream and runs it one action at a time. read stores
 * the conditions as a flat short array and decodes a list of action opcodes, each with an argument
 * object. evaluate walks that array with the cursor field and recursive evaluateNode calls. The
 * action at index obj.attackRange is started by executeAction, stepped by tick, checked by
 * isComplete and ended by resetAction. A static table of (unit, id) entries, filled by setEntry,
 * cleared by reset and queried by isReady, is shared by every reader, as are idCounter and
 * savedValue.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ScriptReader
{
	/**
	 * Static, so the count runs on across every reader's read calls; each condition 15 takes the
	 * next value and uses it as a bit index into the unit's rewardGold.
	 */
	private static short idCounter = 0;
	/**
	 * Layout: a list is its item count followed by the items, and each item is its code followed
	 * by its operands; codes 3 and 4 hold a nested list. For example [2, 5, 7, 30] is two items:
	 * code 5, then code 7 with threshold 30.
	 */
	private short[] cond; // Các điều kiện quy ra dạng số
	/**
	 * Kept parallel with args: both arrays have one slot per action, and index obj.attackRange
	 * selects the current one.
	 */
	public short[] opcodes; // Các hành động của NPC
	private Object[] args; // Các tham số của hành động
	/**
	 * Shared by the recursive evaluateNode calls; each call leaves it just past the operands of
	 * the item it read.
	 */
	private int cursor; // Vị trí đang đọc trong cond
	/**
	 * Written only when a condition 14 passes.
	 */
	public static int savedValue = 0; // Giá trị lưu lại từ điều kiện 14

	/**
	 * Table of entries shared by all readers, starting with ten slots. setEntry doubles the
	 * arrays when a new (unit, id) pair does not fit.
	 */
	private static Unit[] units = new Unit[10];
	/**
	 * The four arrays are parallel; slot i holds one entry, and only the first entryCount slots
	 * are in use.
	 */
	private static int[] unitIds = new int[10];
	private static int[] delays = new int[10];
	private static int[] durations = new int[10];
	private static int entryCount = 0;
	
	/**
	 * Drops every entry by replacing all four arrays with new ten-slot arrays.
	 */
	public static void reset() {
		ScriptReader.units = new Unit[10];
		ScriptReader.unitIds = new int[10];
		ScriptReader.delays = new int[10];
		ScriptReader.durations = new int[10];
		ScriptReader.entryCount = 0;
   	}
	
	/**
	 * Doubles the capacity of all four arrays together (10 to 20, then 40) and copies only the
	 * entryCount slots in use.
	 */
	private static void grow() {
		int n = units.length * 2;
		Unit[] u = new Unit[n];
		int[] ids = new int[n];
		int[] d = new int[n];
		int[] du = new int[n];
		System.arraycopy(units, 0, u, 0, entryCount);
		System.arraycopy(unitIds, 0, ids, 0, entryCount);
		System.arraycopy(delays, 0, d, 0, entryCount);
		System.arraycopy(durations, 0, du, 0, entryCount);
		units = u;
		unitIds = ids;
		delays = d;
		durations = du;
	}

	/**
	 * Looks up the pair by reference equality on unit plus the id. A match has its delay and
	 * duration overwritten, so a pair is never stored twice; otherwise a new entry is appended.
	 */
	public static void setEntry(Unit unit, int id, int delay, int duration) {

		for (int i = 0; i < entryCount; i++) {
			if (units[i] == unit && unitIds[i] == id) {
				delays[i] = delay;
				durations[i] = duration;
				return;
			}
		}

		// Grows only when every slot is full, so the writes below always stay in bounds.
		if (entryCount == units.length)
			grow();
		units[entryCount] = unit;
		unitIds[entryCount] = id;
		delays[entryCount] = delay;
		durations[entryCount] = duration;
		entryCount++;
   	}
	
	/**
	 * Returns false when the table is empty or has no entry for this exact unit reference and id.
	 */
	public static boolean isReady(Unit unit, int id) {

		if (entryCount == 0)
			return false;
		else {
			for (int i = 0; i < entryCount; i++) {
				if (units[i] == unit && id == unitIds[i]) {
					
					// True while the current tick is before delay + startTime + duration. For
					// example, with delay 20, startTime 100 and duration 30, ticks up to 149 are
					// ready.
					if (GameCanvas.tickCount < delays[i] + GameData.stage.startTime + durations[i])
			 			return true;
					else
						return false;
				}
			}
			// No entry matched the pair.
			return false;
		}
   	}

	// Đọc thông tin các hàng động NPC
	// Mỗi 1 điều kiện sẽ có vài tham số của nó
	// 3 và 4 có điều kiện con
	public final void read(DataInputStream in) throws IOException
	{
		// Scratch buffer for the flattened conditions. The encoded tree, counts and operands
		// included, must fit in 100 shorts, or an ArrayIndexOutOfBoundsException is thrown.
		short[] t = new short[100];
		// The returned value is the next free index, which equals the number of shorts written, so
		// the copy below trims the buffer exactly.
		int tLen = readConditionList(in, t, 0);
		this.cond = new short[tLen];
		System.arraycopy(t, 0, this.cond, 0, tLen);
		// read() yields one unsigned byte (0 to 255), or -1 at end of stream, which makes the
		// array allocation below throw.
		int count = in.read();
		this.opcodes = new short[count];
		this.args = new Object[count];
		
		for (int i = 0; i < count; i++)
		{
			// Opcodes with no case here (0, 1, 14, 18 to 21 and any unknown code) read no argument
			// bytes and leave args[i] null.
			int opcode = in.read();
			opcodes[i] = (short) opcode;
			switch (opcode)
			{
			
				default:
					break;
					
				case 6: // Sinh ra thứ gì đó
					SpawnInfo info = new SpawnInfo();
					info.frames = Decoder.read(in); // Ảnh
					info.shape = StatusEffect.readEffect(in);
					info.loop = in.readBoolean();
					info.spawnId = in.readShort();
					// The byte is read unsigned and multiplied by 1000, so 0xFF becomes 255000;
					// executeAction later divides it by 100.
					info.delay = 1000 * (in.readByte() & 255);
					args[i] = info;
					break;
					
				case 8: // Chờ
					// Read as a full int; executeAction divides it by 100 before storing it as the
					// wait.
					int tmp = in.readInt(); // Thời gian chờ
					args[i] = new Integer(tmp);
					break;
					
				case 9:
					args[i] = new Boolean(in.readBoolean());
					break;
					
				case 10: // Xóa quái
					args[i] = new Boolean(in.readBoolean()); // có xóa hay không
					break;
					
				case 22: // Timing
					Timing t0 = new Timing();
					t0.enabled = in.readBoolean();
					// The short is multiplied by 1000, so 3 becomes 3000; executeAction later
					// divides it by 100.
					t0.intervalMs = 1000 * in.readShort(); // Thời gian chờ
					t0.minCount = in.readShort(); // Tọa độ X
					t0.maxCount = in.readShort(); // Tọa độ Y
					args[i] = t0;
					break;
					
				case 26: // Bất động
					boolean tmp2 = in.readBoolean();
					args[i] = new Boolean(tmp2);
					break;
					
				case 23: // Tọa độ mục tiêu
					int tX = in.readShort();
					int tY = in.readShort();
					// Packs x into the high 16 bits and y into the low 16. For example x 3, y 7
					// gives 0x00030007 (196615). executeAction treats a packed 0 as "target the
					// player".
					args[i] = new Integer((tX << 16) | (tY & 0xFFFF));
					break;
					
				case 28: // Di chuyển đến một đối tượng có nhãn
					// Label and count are joined with "|", for example "gate|3"; executeAction
					// splits them again at the first "|".
					String tm = in.readUTF() + "|" + in.readShort();
					args[i] = tm;
					break;
					
				case 25: // Kịch bản
					String key = in.readUTF();
					// This one ScriptPlayer is built at load time and reused on every run of the
					// action; executeAction resets it before each use.
					args[i] = new ScriptPlayer(key);
					break;

				case 24:
					TextLayout data = new TextLayout();
					data.readText(in);
					args[i] = data;
					break;
				
				case 27: // Tạo jutsu
					int rot = in.readShort();
					int mpId = in.readShort();
					int turnCt = in.readShort();
					// Packs rot << 16, mpId << 8 and turnCt's low byte. For example rot 2, mpId 5,
					// turnCt 3 gives 0x20503 (132355). executeAction masks the fields back out as
					// 16, 8 and 8 bits.
					int value = (rot << 16) | (mpId << 8) | (turnCt & 0xFF);
					args[i] = new Integer(value);
					break;

				case 11: // Tạo đạn
					SpriteFrameSet group = new SpriteFrameSet();
					group.read(in);
					args[i] = group;
					break;

				case 12: // Gọi phân thân
					SpawnTable divine = new SpawnTable();
					divine.load(in);
					args[i] = divine;
					break;

			}
		}
	}

	/**
	 * Decodes one action into slot index using the same per-opcode formats as the loop in read.
	 * opcodes and args must already be large enough for the index.
	 */
	private void readArg(DataInputStream in, int index)
			throws IOException
	{
		int opcode = in.read();
		opcodes[index] = (short) opcode;
		switch (opcode)
		{
		case 6:
			SpawnInfo info = new SpawnInfo();
			info.frames = Decoder.read(in);
			info.shape = StatusEffect.readEffect(in);
			info.loop = in.readBoolean();
			info.spawnId = in.readShort();
			info.delay = 1000 * (in.readByte() & 255);
			args[index] = info;
			break;
		case 8:
			int tmp = in.readInt();
			args[index] = new Integer(tmp);
			break;
		case 9:
			boolean tmp2 = in.readBoolean();
			args[index] = new Boolean(tmp2);
			break;
		case 22:
			Timing t0 = new Timing();
			t0.enabled = in.readBoolean();	
			t0.intervalMs = 1000 * in.readShort();
			t0.minCount = in.readShort();
			t0.maxCount = in.readShort();
			args[index] = t0;
			break;
		case 26:
			boolean tmp3 = in.readBoolean();
			args[index] = new Boolean(tmp3);
			break;
		case 23:
			int tX = in.readShort();
			int tY = in.readShort();
			args[index] = new Integer((tX << 16) | (tY & 0xFFFF));
			break;
		case 28: // Di chuyển đến một đối tượng có nhãn
			String tm = in.readUTF() + "|" + in.readShort();
			args[index] = tm;
			break;
		case 25:
			String key = in.readUTF();
			args[index] = new ScriptPlayer(key);
			break;
		case 24:
			TextLayout data = new TextLayout();
			data.readText(in);
			args[index] = data;
			break;
		case 27:
			int rot = in.readShort();
			int mpId = in.readShort();
			int turnct = in.readShort();
			int value = (rot << 16) | (mpId << 8) | (turnct & 0xFF);
			args[index] = new Integer(value);
			break;
		case 11:
			SpriteFrameSet group = new SpriteFrameSet();
			group.read(in);
			args[index] = group;
			break;
		case 12:
			SpawnTable t1 = new SpawnTable();
			t1.load(in);
			args[index] = t1;
			break;
		case 10:
			boolean flag = in.readBoolean();
			args[index] = new Boolean(flag);
			break;
		}
	}

	/**
	 * Writes the item count at cur, then each item, and returns the index just past the last short
	 * written. A count of 0 writes only the count.
	 */
	private int readConditionList(DataInputStream in, short[] t, int cur)
			throws IOException
	{
		short len = (short) in.read();
		t[cur] = len;
		cur++;
		for (int i = 0; i < len; i++)
			cur = readConditionItem(in, t, cur);
		return cur;
	}

	// Đọc điều kiện
	private int readConditionItem(DataInputStream in, short[] t, int cur)
			throws IOException
	{
		// Operands per code: 0 and 16 take two shorts; 2, 6, 13 and 17 take one flag; 3 and 4 take
		// a nested list; 7 takes one short; 12 takes a short and a flag; 14 takes two bytes; 15
		// reads nothing but stores an id. Other codes have no operands.
		short cond = (short) in.read();
		t[cur] = cond;
		cur++;
		switch (cond)
		{
			case 0: // 範囲
			case 16: // 座標
				t[cur] = in.readShort();
				cur++;
				t[cur] = in.readShort();
				cur++;
				break;
			case 2:
			case 6:
			case 13:
			case 17: // 分身
				cur = readBool(in, t, cur);
				break;
			case 3: // アンド
			case 4: // オア
				cur = readConditionList(in, t, cur);
				break;
			case 7: // ランダム
				t[cur] = in.readShort(); // 確率
				cur++;
				break;
			case 12: // HP
				t[cur] = in.readShort(); // 閾値
				cur++;
				cur = readBool(in, t, cur);
				break;
			case 14: // 経過時間
				// Each byte is read unsigned and multiplied by 10, so 200 becomes 2000; the
				// largest value, 2550, still fits in a short.
				t[cur] = (short) ((0xFF & in.readByte()) * 10);
				cur++;
				t[cur] = (short) ((0xFF & in.readByte()) * 10);
				cur++;
				break;
			case 15: // 個体行動回数
				// Gives this condition its own bit index, taken from the counter shared by all
				// readers.
				t[cur] = idCounter;
				cur++;
				idCounter++;
		}
		return cur;
	}

	/**
	 * Stores the flag as 1 or 0 and returns the next free index.
	 */
	private static int readBool(DataInputStream in, short[] t, int cur)
			throws IOException
	{
		boolean tmp = in.readBoolean();
		t[cur] = (short) (tmp ? 1 : 0);
		cur++;
		return cur;
	}

	// Trả về kết quả điều kiện
	public final boolean evaluate(Unit obj)
	{
		// The top-level list is an implicit AND that stops at the first failure. Resetting cursor
		// to 1 on every call makes an early return harmless.
		short totalCount = cond[0];
		cursor = 1;
		for (int i = 0; i < totalCount; i++)
			if (!evaluateNode(obj))
				return false;
		return true;
	}
	
	private boolean evaluateNode(Unit obj)
	{
		short opcode = cond[cursor];
		cursor++;
		switch (opcode) // Thoát switch trả về 1 kết quả
		{
			case 0: // Trong phạm vi
				// Distances are measured to the player, or to the player's leader when
				// player.isReady(). The item passes when the unit is not inside the inner square
				// (both distances under low) and is within hi on both axes, where hi 0 means no
				// outer limit. For example, low 16, hi 64, dx 10, dy 40: not inside the inner
				// square, and both distances are within 64, so it passes.
				int lowRand = cond[cursor];
				++cursor;
				int hiRand = cond[cursor];
				++cursor;
				int xDist = Math.abs(obj.posX - GameData.player.posX);
				int yDist = Math.abs(obj.posY - GameData.player.posY);
				
				if (GameData.player.isReady())
				{
					xDist = Math.abs(obj.posX - GameData.player.leader.posX);
					yDist = Math.abs(obj.posY - GameData.player.leader.posY);
				}
				
				boolean result2 = xDist < lowRand && yDist < lowRand;
				if (result2)
					return false;
				if (hiRand == 0)
					return true;

				boolean result3 = xDist <= hiRand && yDist <= hiRand;
				return result3;

			case 1:
				if (obj.state == 2)
					return true;
				return false;
				
			case 2:
				// Passes only when the stored flag is 1 and the player's state is 3.
				boolean hasClone = cond[cursor] == 1;
				++cursor;
				if (!hasClone || GameData.player.state != 3)
					return false;
				return true;

			case 3: // Và
				short andCount = cond[cursor];
				cursor++;
				boolean andResult = true;
				// Every child is evaluated, even after a failure, so that cursor moves past all of
				// their operands; stopping early would leave it in the middle of the list.
				for (int i = 0; i < andCount; i++)
					if (!evaluateNode(obj))
						andResult = false;
				return andResult;
				
			case 4: // Hoặc
				short orCount = cond[cursor];
				cursor++;
				boolean orResult = false;
				// As with AND, there is no early exit, so cursor always ends after the last child.
				for (int i = 0; i < orCount; i++)
					if (evaluateNode(obj))
						orResult = true;
				return orResult;

			case 5: // Always
				return true;
				
			case 6:
				int itemCount = cond[cursor];
				++cursor;
				ItemManager mgr = ItemManager.getInstance();
				// Passes only when the item manager holds exactly one entry, the stored value is 1
				// and the player's state is 0.
				if (mgr.itemsByName.size() != 1)
					return false;
				
				if (itemCount != 1 || GameData.player.state != 0)
					return false;
				return true;
				
			case 7: // RNG
				int roll = cond[cursor];
				++cursor;
				// Passes when the draw is not above the stored threshold; with threshold 30, draws
				// of 0 to 30 pass.
				int result = GameData.randomRange(0, 100);
				if (result > roll)
					return false;
				return true;
				
			case 8:
			case 9:
				return false;
				
			case 10:
				return true;
				
			case 11: // Khả năng di chuyển
				// Fails when the item manager holds 10 or more entries. Otherwise it requires
				// every tile of the 5x5 block centred on the unit's tile (posX >> 4, posY >> 4),
				// minus the four corners, to be walkable: 21 tiles in all.
				mgr = ItemManager.getInstance();
				if (mgr.itemsByName.size() >= 10)
					return false;
				int x = obj.posX >> 4;
				int y = obj.posY >> 4;
				for (int i2 = x - 2; i2 <= x + 2; i2++)
					for (int j = y - 2; j <= y + 2; j++)
					{
						if (i2 == x - 2 && j == y - 2)
							continue;
						if (i2 == x + 2 && j == y - 2)
							continue;
						if (i2 == x - 2 && j == y + 2)
							continue;
						if (i2 == x + 2 && j == y + 2)
							continue;
						if (!GameData.map.isWalkable(i2, j))
							return false;
					}
				return true;
				
			case 12: // Máu
				int percent = cond[cursor];
				++cursor;
				int type = cond[cursor];
				++cursor;
				// Mode 1 passes at or above the threshold percent; any other mode passes strictly
				// below it.
				if (type == 1)
					if (obj.healthPercent >= percent)
						return true;
					else
						return false;
				else if (obj.healthPercent < percent)
					return true;
				else
					return false;
						
			case 13: // Thẳng hàng với người chơi
				int dir = cond[cursor];
				++cursor;
				int playerX = GameData.player.posX;
				int playerY = GameData.player.posY;
				if (GameData.player.isReady())
				{
					playerX = GameData.player.leader.posX;
					playerY = GameData.player.leader.posY;
				}
				int deltaX = Math.abs(obj.posX - playerX);
				int deltaY = Math.abs(obj.posY - playerY);
				// Swaps the distances so that deltaX is the smaller axis and deltaY the larger.
				if (deltaX > deltaY)
				{
					int tmp = deltaX;
					deltaX = deltaY;
					deltaY = tmp;
				}
				// deltaY 0 means both distances are 0, so the unit is on the player's position and
				// counts as aligned.
				if (deltaY == 0)
					if (dir == 1)
						return true;
					else
						return false;
				// Aligned when 10 times the smaller distance is at most 4 times the larger, that
				// is a ratio of at most 0.4. For example 8 and 20 give 80 <= 80, which is aligned.
				// Flag 1 asks for aligned, any other value for not aligned.
				if (deltaX * 8 + 2 * deltaX <= deltaY * 4)
					if (dir == 1)
						return true;
					else
						return false;
				if (dir == 1)
					return false;
				else
					return true;
					
			case 14: // Thời gian trôi qua
				// The 0xffff masks read both operands back as unsigned values.
				int rand_t = cond[cursor] & 0xffff;
				++cursor;
				long rand_r = cond[cursor] & 0xffff;
				++cursor;
				// Elapsed ticks since the stage started. The item passes once this reaches the
				// first operand, and it then publishes the second operand in savedValue.
				int timer = (int) (GameCanvas.tickCount - GameData.stage.startTime);
				if (timer < rand_t)
					return false;
				else
				{
					savedValue = (int) rand_r;
					return true;
				}
				
			case 15: // 個体行動回数 - NPC hành động 1 lượt
				int idx = cond[cursor];
				++cursor;
				int val = obj.rewardGold;
				// Bit idx of the unit's rewardGold records that this condition has fired. The
				// first evaluation sets the bit and passes; later evaluations fail, so the item
				// passes once per unit.
				if ((val >>> idx & 1) == 0)
				{
					obj.rewardGold |= 1 << idx;
					return true;
				}
				else
					return false;
					
			case 16: // Gần tọa độ
				int g = cond[cursor];
				++cursor;
				int level = cond[cursor];
				++cursor;
				int diffX = Math.abs(obj.posX - g);
				int diffY = Math.abs(obj.posY - level);
				// Passes when the unit is within 3 of the stored point on both axes.
				if (diffX < 4 && diffY < 4)
					return true;
				else
					return false;
					
			case 17: // 分身
				int cloneId = cond[cursor];
				++cursor;
				// Flag 0 passes when the unit is not isReady(); any other flag passes when it is.
				if (cloneId == 0)
					if (!obj.isReady())
						return true;
					else
						return false;
				return obj.isReady();
		}
		// Unknown codes fail without consuming operands.
		return false;
	}

	/**
	 * Reports whether the current action, chosen by obj.attackRange, has finished. Opcodes without
	 * a case here never finish.
	 */
	public final boolean isComplete(Unit obj)
	{
		int index = obj.attackRange;
		switch (opcodes[index])
		{
			case 0: // Tấn công AI
				int playerX = GameData.player.posX;
				int playerY = GameData.player.posY;
				
				int mapX = obj.posX >> 4;
				int mapY = obj.posY >> 4;
				int dX = playerX >> 4;
				int dY = playerY >> 4;
				// Done as soon as the path step toward the player's tile differs from the unit's
				// current direction; otherwise waits for isDone().
				int nextDir = GameData.map.pathDirection(obj, mapX, mapY, dX, dY, obj.type.grounded);
				if (nextDir != obj.direction) {
					return true;
				}
				return obj.isDone();
				
			case 1: // Xoay hướng
				if (obj.direction == 3 && obj.isDone())
					return true;
				else
					return false;
				
			case 6: // Hồi sinh
				// mana 0 means no timer, so completion waits for the end of the animation instead.
				if (obj.mana == 0)
					return obj.isDone();

				// Timer check: done once at least mana ticks have passed since lastActionTime.
				if (GameCanvas.tickCount - obj.lastActionTime >= obj.mana)
					return true;
				else
					return false;
					
			case 27: // Jutsu
				// Done when no effect exists or its phase has reached the turnCount set in
				// executeAction.
				if (obj.hitEffect == null)
					return true;
				else if (obj.hitEffect.phase >= obj.turnCount)
					return true;
				else
					return false;
					
			case 8: // Chờ
				if (GameCanvas.tickCount - obj.lastActionTime >= obj.mana)
					return true;
				else
					return false;

			case 21: // Đã đến tọa độ đóng gói
				// Unpacks x from the high 16 bits and y from the low 16, both as unsigned values;
				// done on exact arrival.
				int packedX = (obj.packedPosition >> 16) & 0xffff;
				int packedY = obj.packedPosition & 0xffff;
				if (packedX == obj.posX && packedY == obj.posY)
					return true;
				else
					return false;
					
			case 23: // Ném kỹ năng
			case 24:
			case 9:
			case 10: // 消滅
			case 11:
			case 12: // 分身 (SpawnTable)
			case 14: // Dịch chuyển tức thời
				return true;
				
			case 18:
			case 19: // ランダム
				return obj.isDone();
				
			case 20:
				return true;
				
			case 28: // Đến chỗ vật phẩm có nhãn
				// tick counts slot2 down once per call, so the action ends after that many ticks.
				if (obj.slot2 <= 0)
					return true;
				else
					return false;
			
			case 22: // Timing
				// A positive mana makes this a timed wait; otherwise the action ends on exact
				// arrival at the stored point, which executeAction may have updated.
				if (obj.mana > 0)
				{
					if (GameCanvas.tickCount - obj.lastActionTime >= obj.mana)
						return true;
					else
						return false;
				}
				else
				{
					Timing t0 = (Timing) args[index];
					if (obj.posX == t0.minCount && obj.posY == t0.maxCount)
						return true;
					else
						return false;
				}
				
			case 25: // Kịch bản
				// The finished script is released here so the next check needs no call on it.
				if (obj.heldItem == null)
					return true;
				else if (obj.heldItem.isFinished())
				{
					obj.heldItem = null;
					return true;
				}
				else
					return false;
				
			case 26: // 動けない
				return true;
		}
		return false;
	}

	/**
	 * Cleans up after the current action ends; opcodes not listed need no cleanup.
	 */
	public final void resetAction(Unit obj)
	{
		int index = obj.attackRange;
		switch (opcodes[index])
		{
			case 0: // Tấn công AI
			case 18:
			case 19: // ランダム
			case 21:
			case 22: // Timing
				// These movement actions return the unit to state 2 and reset it.
				obj.state = 2;
				obj.reset();
				break;
				
			case 25: // Kịch bản
				obj.heldItem = null;
				break;
				
			case 6: // Hồi sinh
				// Clears the timer and the stored spawn id set by executeAction, then returns to
				// state 2.
				obj.mana = 0;
				obj.bonusPercent = 0;
				obj.state = 2;
				obj.reset();
				obj.updateHover();
				break;
				
			case 24:
				break;
				
			case 1: // Xoay hướng
				// Restores the direction saved in bonusPercent by executeAction, undoing the turns
				// made by tick.
				obj.direction = obj.bonusPercent;
				obj.reset();
				break;
		}
	}

	/**
	 * Runs one step of the current action; opcodes without a case do nothing here.
	 */
	public final void tick(Unit obj) // Bước tính toán tiếp theo của NPC
	{
		int index = obj.attackRange;
		switch (opcodes[index])
		{
			case 21:
				obj.chaseTo(((obj.packedPosition >> 16) & 0xffff), (obj.packedPosition & 0xffff));
				break;

			case 26: //不動
				break;

			case 1: // Xoay hướng
				// Turns one step each time mana ticks have passed since lastActionTime.
				if (GameCanvas.tickCount - obj.lastActionTime < obj.mana)
					break;
				obj.direction += 1;
				obj.reset();
				break;

			case 27: // Tạo jutsu
				break;

			case 24:
				break;
				
			case 28: // Di chuyển đến vật phẩm có nhãn
				// Falls back to the player when no item has the label; the decrement drives the
				// completion check in isComplete.
				Actor3 unt2 = ItemManager.getInstance().findItem(obj.label);
				if (unt2 == null)
					unt2 = GameData.player;
				obj.dispatchMove(unt2.posX, unt2.posY);
				--obj.slot2;
				break;
				

			case 22: // Timing
				// Follows the target point that executeAction may have set from the player's
				// position.
				Timing t0 = (Timing) args[index];		
				if (obj.mana == 0)
					obj.chaseTo(t0.minCount, t0.maxCount);
				else
				{
					obj.chaseTo(t0.minCount, t0.maxCount);
				}
				break;
		}
	}
	

	/**
	 * Targets the centre (16 * tile + 8) of the tile next to the player's tile: dir 0 above, 1
	 * below, 2 left, 3 right, with the direction set to face the player. For example, a player at
	 * (40, 70) is on tile (2, 4), so dir 0 targets (40, 56).
	 */
	private static void setFacing(Unit unit, int dir) {
		int x = GameData.player.posX;
		int y = GameData.player.posY;
		int mapX = x >> 4;
		int mapY = y >> 4;
		
		if (dir == 0) {
			unit.targetX = x;
			unit.targetY = 16 * (mapY - 1) + 8;
			unit.direction = 1;
		}
		if (dir == 1) {
			unit.targetX = x;
			unit.targetY = 16 * (mapY + 1) + 8;
			unit.direction = 0;
		}
		if (dir == 2) {
			unit.targetX = 16 * (mapX - 1) + 8;
			unit.targetY = y;
			unit.direction = 3;
		}
		if (dir == 3) {
			unit.targetX = 16 * (mapX + 1) + 8;
			unit.targetY = y;
			unit.direction = 2;
		}

	}

	/**
	 * Starts the action at index obj.attackRange and records its opcode in bonusType.
	 */
	public final void executeAction(Unit obj)
	{
		// opcodes is null until read has run.
		if (this.opcodes == null)
			return;

		int i = obj.attackRange;
		short opcode = opcodes[i];
		obj.bonusType = opcode;

		switch (opcode)
		{
			case 0: // Tấn công
				obj.moveTo(GameData.player.posX, GameData.player.posY);
				break;

			case 22: // Timing
				Timing t0 = (Timing) args[i];
				// The interval in milliseconds becomes a tick count of intervalMs / 100. When the
				// action is enabled with a non-zero interval, the target becomes 60 above the
				// player, written into the shared Timing object so that tick and isComplete use
				// it.
				obj.mana = t0.intervalMs / 100;
				if (t0.enabled)
				{
					if (t0.intervalMs != 0)
					{
						t0.minCount = GameData.player.posX;
						t0.maxCount = GameData.player.posY - 60;
					}
				}
				obj.moveTo(t0.minCount, t0.maxCount);
				break;
	
			case 1: // Xoay hướng
				// Random wait of 5 to 20 ticks before each turn step; the old direction is saved
				// in bonusPercent for resetAction.
				obj.mana = GameData.randomRange(5, 20);
				obj.bonusPercent = obj.direction;
				obj.direction = 0;
				obj.state = 2;
				obj.reset();
				break;

			case 23: // Ném kỹ năng
				int coord = ((Integer)args[i]).intValue();
				// A packed 0 (x and y both 0) targets the player; otherwise x comes from the high
				// 16 bits and y from the low 16.
				if (coord == 0)
				{
					obj.dispatchAttack(GameData.player.posX, GameData.player.posY);
				}
				else
				{
					obj.dispatchAttack((coord >> 16), (coord & 0xFFFF));
				}
				break;
	
			case 6: // Hồi sinh
				SpawnInfo info = (SpawnInfo) args[i];
				// Faces along the larger axis of the offset from the player, or from the leader
				// when the player is ready and this unit is not. For example, dx -5 and dy 20 give
				// direction 0.
				int deltaX = obj.posX - GameData.player.posX;
				int deltaY = obj.posY - GameData.player.posY;
				if (GameData.player.isReady() && !obj.isReady())
				{
					deltaX = obj.posX - GameData.player.leader.posX;
					deltaY = obj.posY - GameData.player.leader.posY;
				}
				if (Math.abs(deltaX) < Math.abs(deltaY))
					obj.direction = deltaY > 0 ? 0 : 1;
				else
					obj.direction = deltaX > 0 ? 2 : 3;
				obj.state = 0;
				obj.world = info.frames;
				obj.pendingTask = info.shape;
				obj.setFrozen(info.loop);
				obj.attach(true);
				obj.refresh();
				obj.notifyWorld();
				obj.bonusPercent = info.spawnId;
				// Stored as ticks, at milliseconds / 100. A value of 0 makes isComplete wait for
				// the end of the animation rather than time.
				obj.mana = info.delay / 100;
				break;
	
			case 9:
				boolean result0 = ((Boolean) args[i]).booleanValue();
				obj.setFlipped(result0);
				break;

			case 10: // Xóa
				boolean result1 = ((Boolean) args[i]).booleanValue();
				obj.removed = result1;	
				break;
	
			case 8: // Chờ
				int delta2 = ((Integer) args[i]).intValue();
				// For example, 1500 ms gives a wait of 15 ticks.
				obj.mana = delta2 / 100;
				break;

			case 14: // Địch chuyển tức thời
				int x2 = GameData.player.posX;
				int y2 = GameData.player.posY;
				int playerDirection = GameData.player.direction;
				int mapX = x2 >> 4;
				int mapY = y2 >> 4;
				
				boolean upAvailable = GameData.map.isWalkable(mapX, mapY - 1);
				boolean downAvailable = GameData.map.isWalkable(mapX, mapY + 1);
				boolean leftAvailable = GameData.map.isWalkable(mapX - 1, mapY);
				boolean rightAvailable = GameData.map.isWalkable(mapX + 1, mapY);
				// Does nothing when all four neighbours of the player's tile are blocked.
				if (!(upAvailable || downAvailable || leftAvailable || rightAvailable))
					break;

				// 10 marks that no side matching the player's facing was found yet.
				obj.direction = 10;
				if (playerDirection == 0 && upAvailable) {
					obj.direction = 1;
					setFacing(obj, 0);
				} else if (playerDirection == 1 && downAvailable) {
					obj.direction = 0;
					setFacing(obj, 1);
				} else if (playerDirection == 2 && leftAvailable) {
					obj.direction = 3;
					setFacing(obj, 2);
				} else if (playerDirection == 3 && rightAvailable) {
					obj.direction = 2;
					setFacing(obj, 3);
				}

				// No match: each setFacing call also sets direction, so the last walkable side in
				// the order up, down, left, right decides both the target and the direction.
				if (obj.direction == 10) {
					obj.direction = GameData.randomRange(0, 3);
					if (upAvailable) {
						setFacing(obj, 0);
					}
					if (downAvailable) {
						setFacing(obj, 1);
					}
					if (leftAvailable) {
						setFacing(obj, 2);
					}
					if (rightAvailable) {
						setFacing(obj, 3);
					}
				}
				obj.dispatchMove(obj.targetX, obj.targetY);

				break;

			case 18: // Quay về phía người chơi
				// value is 2 or 3 from the x comparison and value2 is 0 or 1 from the y
				// comparison; preferred uses y when the vertical gap is larger. The current
				// direction is kept if it equals either one. For example, unit left of and above
				// the player, gaps 10 and 30, direction 2: the result is 1.
				int value = 2;
				if (obj.posX < GameData.player.posX)
					value++;
				int value2 = 0;
				if (obj.posY < GameData.player.posY)
					value2++;
				int X2 = Math.abs(obj.posX - GameData.player.posX);
				int Y2 = Math.abs(obj.posY - GameData.player.posY);
				int preferred = value;
				if (X2 < Y2)
					preferred = value2;
				int direction = obj.direction;
				if (direction != value2)
				{
					if (direction != value)
						direction = preferred;
				}
				obj.direction = direction;
				obj.state = 1;
				obj.reset();
				break;
			case 21:
				obj.moveTo((obj.packedPosition >> 16) & 0xffff, (obj.packedPosition & 0xffff));
				break;
			case 20:
				ItemManager.getInstance().removeItem(obj);
				obj.detach();
				break;
			case 19: // ランダム
				obj.pickDirection();
				break;
			case 11: // Tạo đạn
				SpriteFrameSet group = (SpriteFrameSet) args[i];
				Unit owner = obj;
				SpriteFrameSet fdata = group;
				
				// Spawns one projectile per sprite id at the owner's position plus xs[count] and
				// ys[count]. Its counter is 2 * owner.counter * width / 100; counter 50 and width
				// 16 give 16.
				if (fdata.spriteIds != null) {
					ItemManager itemManager = ItemManager.getInstance();
					int length = fdata.spriteIds.length;
					
					for (int count = 0; count < length; count++) {
						Arrow unt = new Arrow();
						unt.startTick = GameCanvas.playTicks;
						unt.setInfo(itemManager.loadRecord(fdata.spriteIds[count]));
						unt.setDirection(owner.direction);
						unt.moveTo(owner);
						GameData.currentMenu.place(unt, unt.posX + fdata.xs[count], unt.posY + fdata.ys[count]);
						unt.counter = (2 * owner.counter * unt.info.width) / 100;
						unt.faceTarget();
						itemManager.addTemp(unt);
					}
				}
				break;
				
			case 12: // Gọi phân thân
				SpawnTable dt = (SpawnTable)args[i];
				Unit owner3 = obj;
				SpawnTable dt0 = dt;
				Unit char2 = null;
				
				ItemManager manager2 = ItemManager.getInstance();
				int len = dt0.ids.length;
				
				for (int j = 0; j < len; ++j) {
					char2 = new Unit();		
					char2.type = manager2.loadById(dt0.ids[j]);
					char2.state = 2;
					char2.reset();
					char2.level = owner3.level;
					char2.setLevel();
					// The tag is a random number, the text and the loop index, so clones from one
					// call get distinct tags.
					char2.tag = GameData.randomRange(0, 1000000) + "Ph\u00e2n th\u00e2n" + j;

					// Độ lệch <= -1000 tính từ vị trí người chơi
					if (dt0.offsetX[j] <= -1000 && dt0.offsetY[j] <= -1000) {
						// Adding 1000 back gives an offset from the player; for example -1010 and
						// -1000 place the clone at player x - 10, player y.
						char2.posX = GameData.player.posX + dt0.offsetX[j] + 1000;
						char2.posY = GameData.player.posY + dt0.offsetY[j] + 1000;
					} else {
						char2.posX = owner3.posX + dt0.offsetX[j];
						char2.posY = owner3.posY + dt0.offsetY[j];
					}


					char2.setHostile(false);
					char2.passive = char2.type.solid;
					manager2.addItem(char2);
					
					// The type flags choose which of the three lists receives the clone.
					if (char2.type.canSwim)
						GameData.currentMenu.add(char2);
					else if (char2.type.ignoresGravity)
						GameData.nextMenu.add(char2);
					else
						GameData.previousMenu.add(char2);
				}
				break;
				
			case 25: // Kịch bản
				// The same ScriptPlayer object is restarted on each run and also becomes the
				// global active script.
				obj.heldItem = (ScriptPlayer) args[i];
				obj.heldItem.reset();
				GameData.script = obj.heldItem;
				break;
			case 26: // 動けない
				obj.immobile = ((Boolean) args[i]).booleanValue();
				break;

			case 24:
				GameData.stage.audio = (TextLayout) args[i];
				GameData.stage.tabCount = 0;
				break;
		
			
			case 27: // Tạo jutsu
				int opt = ((Integer) args[i]).intValue();
				
				// Unpacks the same fields that read packed: 16 bits, 8 bits and 8 bits.
				int xRot = ((int) (opt >> 16)) & 0xFFFF;
				int spriteId = (((int) (opt >> 8)) & 0xFF);
				int turnCt = ((int) (opt)) & 0xFF;
				
				obj.hitEffect = new Actor();
				Engine.getInstance().loadActor((short) xRot, obj.hitEffect);
				obj.hitEffect.lookupValue = (short) spriteId;
				obj.hitEffect.posX = obj.posX;
				obj.hitEffect.posY = obj.posY;
				obj.hitEffect.refresh();
				// isComplete compares the effect's phase against this count.
				obj.turnCount = turnCt;
				break;
				
				
			case 28: // Di chuyển đến vật phẩm có nhãn
				String key = (String) args[i];
				// Splits at the first "|": the text before it becomes the label, and the number
				// after it becomes the tick count for slot2.
				int posOf = key.indexOf("|");
				obj.label = key.substring(0, posOf);
				obj.slot2 = Integer.parseInt(key.substring(posOf + 1));
				obj.state = 2;
				obj.reset();
				
				break;
		}
	}

}
