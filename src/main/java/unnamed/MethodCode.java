/*
 * Holds a record with a name, a kind, a sprite decoder and a compact block of stat effects. read
 * parses the record and re-encodes its effect list into block. apply walks block and adds each
 * effect to GameData.player, and revert walks it again and subtracts the same amounts. The applied
 * flag pairs the two, so effects are added at most once and removed only after being added.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class MethodCode {
	/**
	 * Every instance shares this reader, and each apply or revert resets it with setData, so those
	 * calls must not overlap.
	 */
	private static ByteReader reader = new ByteReader();
	private boolean applied;
	public boolean flag;
	// stat modifiers as a count followed by opcode/value entries
	private byte[] block;

	public Decoder decoder;

	public char[] name;

	public int kind;

	// learning progress; ScriptPlayer's learn op sets it back to 0 for the first normal skill
	public int progress;

	/**
	 * Parses the header and effect list as read's inner block does, without read's leading byte.
	 * Failures are swallowed.
	 */
	private void readHeader(DataInputStream in) {
		try {
			this.name = in.readUTF().toCharArray();
			in.readUTF().toCharArray();
			in.readByte();
			in.readByte();
			readKind(in);
			readEffects(in);
			in.readShort();
			in.readShort();
		} catch (Exception e) {
		}
	}

	private void readKind(DataInputStream in) throws IOException {
		// kind is unsigned; kind 1 carries a trailing short, kind 4 a trailing byte and the others
		// nothing.
		this.kind = in.readByte() & 0xFF;
		switch (this.kind) {
			case 1:
				in.readShort();
				return;
			case 4:
				in.readByte();
				break;
			default:
				break;
		}
	}

	/**
	 * Encodes like read, except that an opcode 1 entry's trailing byte is written as a short.
	 */
	private void readEffects(DataInputStream in) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);

		byte count = in.readByte();
		out.writeByte(count);

		for (int i = 0; i < count; i++) {
			int opcode = in.readByte() & 0xFF;
			out.writeByte(opcode);
			switch (opcode) {
				case 0:
					out.writeShort(in.readShort() & 0xFFFF);
					break;
				case 1:
					{
						short value = in.readShort();
						byte extra = in.readByte();
						out.writeShort(value);
						out.writeShort(extra);
					}
					break;
				case 2:
				case 4:
				case 5:
				case 6:
				case 7:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
					out.writeShort(in.readShort());
					break;
				case 14:
					{
						short first = in.readShort();
						short second = in.readShort();
						out.writeShort(first);
						out.writeShort(second);
					}
					break;
				default:
					break;
			}
		}

		this.block = baos.toByteArray();
	}

	/**
	 * Subtracts each stored amount, but only if apply ran last. Opcode 9 skips recalcStats.
	 * Opcodes 5 and 10 recalc without changing anything.
	 */
	public final void revert() {
		if (!this.applied)
			return;
		this.applied = false;

		reader.setData(this.block);
		byte count = reader.readByte();

		Player2 player = GameData.player;

		for (int i = 0; i < count; i++) {
			int opcode = reader.readByte() & 0xFF;
			switch (opcode) {
				case 0:
					int value0 = reader.readShort() & 0xFFFF;
					player.hpBonusPct -= value0;
					player.recalcStats();
					break;
				case 5:
				case 10:
					reader.readShort();
					player.recalcStats();
					break;
				case 6:
					{
						int value1 = reader.readShort();
						player.buffEvasion -= value1;
						player.recalcStats();
					}
					break;
				case 7:
					{
						int value2 = reader.readShort();
						player.buffAccuracy -= value2;
						player.recalcStats();
					}
					break;
				case 9:
					{
						int value3 = reader.readShort();
						player.buffDefense -= value3;
					}
					break;
				case 1:
					{
						// Opcode 1 entries are stored by read as a short and a byte, and both
						// are consumed here.
						reader.readShort();
						reader.readByte();
					}
					break;
				case 2:
				case 4:
					reader.readShort();
					break;
				case 11:
				case 12:
					reader.readShort();
					break;
				case 14:
					{
						reader.readShort();
						reader.readShort();
					}
					break;
				case 13:
					reader.readShort();
					break;
				default:
					break;
			}
		}
	}

	public final void apply() {
		if (this.applied) {
			return;
		}
		this.applied = true;

		reader.setData(this.block);
		// count is a signed byte, so a stored count above 127 is negative and the loop runs zero
		// times.
		byte count = reader.readByte();

		Player2 player = GameData.player;

		// Each payload must be consumed even when its value is unused, or the next opcode would be
		// read mid-value. An unknown opcode is taken to have no payload.
		for (int i = 0; i < count; i++) {
			int opcode = reader.readByte() & 0xFF;
			switch (opcode) {
				case 0:
					// Opcode 0 is unsigned, so a stored 0xFFFF adds 65535, not -1; opcodes 6, 7
					// and 9 are signed.
					int value0 = reader.readShort() & 0xFFFF;
					player.hpBonusPct += value0;
					player.recalcStats();
					break;
				case 5:
				case 10:
					reader.readShort();
					break;
				case 6:
					int value1 = reader.readShort();
					player.buffEvasion += value1;
					player.recalcStats();
					break;
				case 7:
					int value2 = reader.readShort();
					player.buffAccuracy += value2;
					player.recalcStats();
					break;
				case 9:
					int value3 = reader.readShort();
					player.buffDefense += value3;
					break;
				case 1:
					reader.readShort();
					reader.readByte();
					break;
				case 2:
				case 4:
					reader.readShort();
					break;
				case 11:
				case 12:
				case 13:
					reader.readShort();
					break;
				case 14:
					reader.readShort();
					reader.readShort();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * If the inner try fails, reading continues from wherever the stream stopped. Next come the
	 * decoder, an optional second decoder that is dropped, flags, a record skipped by
	 * RecordReader, and a byte pair whose last byte exists only when the one before it is
	 * non-zero.
	 */
	public final void read(DataInputStream in) {
		try {
			byte unused = in.readByte();

			{
				try {
					this.name = in.readUTF().toCharArray();
					char[] unused2 = in.readUTF().toCharArray();
					byte unused3 = in.readByte();
					byte unused4 = in.readByte();

					this.kind = in.readByte() & 0xFF;

					switch (this.kind) {
						case 1:
							short unused5 = in.readShort();
							break;
						case 4:
							byte unused6 = in.readByte();
							break;
					}

					DataInputStream control = in;
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream out = new DataOutputStream(baos);

					byte count = control.readByte();

					out.writeByte(count);

					for (int i = 0; i < count; i++) {
						int opcode = control.readByte() & 0xFF;
						out.writeByte(opcode);
						switch (opcode) {
							case 0:
								int value0 = control.readShort() & 0xFFFF;
								out.writeShort(value0);
								break;
							case 1:
								short value2 = control.readShort();
								byte value3 = control.readByte();
								out.writeShort(value2);
								out.writeByte(value3);
								break;
							case 2:
							case 4:
							case 5:
							case 6:
							case 7:
							case 9:
							case 10:
							case 11:
							case 12:
							case 13:
								short value1 = control.readShort();
								out.writeShort(value1);
								break;
							case 14:
								short value2a = control.readShort();
								short value3a = control.readShort();
								out.writeShort(value2a);
								out.writeShort(value3a);
								break;
						}
					}

					// block keeps the count byte first, so apply and revert can walk it without
					// the stream.
					this.block = baos.toByteArray();

					short unused7 = in.readShort();
					short unused8 = in.readShort();
				} catch (Exception e) {
				}
			}

			this.decoder = Decoder.read(in);

			if (in.readBoolean()) {
				Decoder.read(in);
			}

			in.readBoolean();
			boolean unused9 = in.readBoolean();
			byte unused10 = in.readByte();

			skipBlock(in);

			byte unused11 = in.readByte();
			int extra = in.read() & 0xFF;
			if (extra > 0) {
				int unused13 = in.read();
			}
		} catch (Exception e) {
		}
	}

	private static void skipBlock(DataInputStream in) throws IOException {
		RecordReader.skip(in);
	}
}
