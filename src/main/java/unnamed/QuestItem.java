/*
 * A task met when the player holds targetCount of one item. onUpdate recounts the item each call
 * and queues a "title count/target" message on each change. It sets started at the target and
 * continues through tryStart or buildLines. onBuild removes the items. render draws the slot and
 * the capped count, or hands off to the prerequisite once started.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class QuestItem extends Task {
	private int itemId;
	private int targetCount;
	private int slot;
	private int progress;

	/**
	 * The count is the stored quantity plus one when hasItem reports the item for slot.
	 */
	public final void onUpdate() {
		ShopItem item = GameData.getItem((short) this.itemId);
		int current = GameData.player.getItemQty((short) this.itemId);
		if (GameData.player.hasItem(item, this.slot)) {
			current++;
		}
		if (current != this.progress) {
			// A change that stays at or above the target, such as 6 to 7 with a target of 5, sets
			// started without a message.
			if (this.progress >= this.targetCount && current >= this.targetCount) {
				this.started = true;
				if (tryStart()) {
					return;
				}
				return;
			}

			this.progress = (byte) current;

			StringBuffer stringbuffer = new StringBuffer();
			stringbuffer.append(GameData.getItem((short) this.itemId).title)
						.append(current)
						.append("/")
						.append(this.targetCount);

			GameData.stage.queueMessage(stringbuffer.toString().toCharArray());

			// The box shows only while screenState is 2. Otherwise started is cleared and tryStart
			// runs below.
			if (this.progress >= this.targetCount && GameData.stage.screenState == 2) {
				StringBuffer stringbuffer1 = new StringBuffer();
				stringbuffer1.append("V\u1eadt ph\u1ea9m: ").append(item.title).append("Thu th\u1eadp \u0111\u1ee7!");

				GameData.stage.messageBox.showString(stringbuffer1.toString());
				this.started = true;
				if (tryStart()) {
					return;
				}
				return;
			}

			this.started = false;
		} else {
			if (this.progress < this.targetCount) {
				this.started = false;
			} else {
				this.started = true;
				if (this.prerequisite == null) {
					buildLines();
					return;
				}
				if (tryStart()) {
					return;
				}
				return;
			}
		}

		if (tryStart()) {
			return;
		}
		return;
	}

	/**
	 * Task's fields come first, then the item id and target as ints and the slot as a byte.
	 */
	public final void load(DataInputStream in) throws IOException {
		super.load(in);
		this.itemId = in.readInt();
		this.targetCount = in.readInt();
		this.slot = in.readByte();
	}

	public final String[] getExtraLines() {
		String[] lines = new String[1];

		ShopItem item = GameData.getItem((short) this.itemId);

		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append("M\u1ea5t \u0111i").append(item.title).append(this.targetCount).append('\u4e2a');
		lines[0] = stringbuffer.toString();

		return lines;
	}

	public final void onBuild() {
		GameData.player.removeItem((short) this.itemId, this.targetCount);
		GameData.player.findAutoItems();
	}

	public final int render(Graphics g, int x, int y, int width) {
		if (this.started && this.prerequisite != null) {
			return this.prerequisite.render(g, x, y, width);
		}

		int x1 = x;
		int y1 = y + 3;

		StringBuffer stringbuffer = new StringBuffer();
		ShopItem item = GameData.getItem((short) this.itemId);
		int current = GameData.player.getItemQty((short) this.itemId);
		Image slotImage = GameData.stage.slotImage;

		g.drawImage(slotImage, x1, y1, 0);

		item.drawIcon(g, x1 + 1, y1 + 1);

		// The count is capped: holding 7 with a target of 5 shows "(5/5)". It leaves out the slot
		// bonus that onUpdate adds.
		if (current < this.targetCount) {
			stringbuffer.append(item.title)
						.append(" (")
						.append(current)
						.append('/')
						.append(this.targetCount)
						.append(')');
		} else {
			stringbuffer.append(item.title)
						.append(" (")
						.append(this.targetCount)
						.append('/')
						.append(this.targetCount)
						.append(')');
		}

		BitmapFont.getInstance().drawText(g, stringbuffer.toString().toCharArray(), x1 + slotImage.getWidth() + 3, y1 + 3);

		BitmapFont.getInstance();

		BitmapFont.getRowHeight();

		return 19;
	}
}
