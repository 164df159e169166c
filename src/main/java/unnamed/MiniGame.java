package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The layer of one mini-game, shown by ScreenManager.show: story script opcode 86 with kinds 0 to 2,
 * the premium menu's last row with kind 1. Kind 0 is the pipe puzzle (PuzzleScreen) on level n,
 * kind 1 the prize wheel (SpinWheelScreen, n spins; -1 is an open paid session), kind 2 the shooter
 * (FightScreen; n 0 is the boss fight, any other n the survival stage). Each game pops this layer
 * itself when it ends.
 */
public final class MiniGame extends Widget {
	private final int kind;
	private PuzzleScreen puzzle;
	private SpinWheelScreen wheel;
	private FightScreen fight;

	public MiniGame(int kind, int n) {
		this.kind = kind;
		switch (kind) {
		case 0:
			this.puzzle = loadPuzzle(n);
			break;
		case 1:
			this.wheel = new SpinWheelScreen(n);
			break;
		case 2:
			this.fight = new FightScreen(n);
			break;
		default:
			break;
		}
		// The puzzle and the wheel dim the stage and draw over it, so the stage below is painted
		// first; the shooter covers the whole screen.
		this.visible = kind == 2;
	}

	/**
	 * "/puzzle<n>.dat": byte columns, byte rows, byte moves, then columns*rows bytes of cell kinds
	 * in row order (0 = the gap, 1 to 6 = pipes), then four bytes: the entry's column and row and
	 * the exit's column and row (border cells, so -1 or columns/rows are allowed).
	 */
	private static PuzzleScreen loadPuzzle(int n) {
		int columns;
		int rows;
		int moves;
		int[] levelData;
		try {
			DataInputStream in = ImageUtil.openDataStream(new StringBuffer("/puzzle").append(n).append(".dat").toString());
			columns = in.readByte();
			rows = in.readByte();
			moves = in.readByte();
			levelData = new int[columns * rows + 4];
			for (int i = 0; i < levelData.length; i++) {
				levelData[i] = in.readByte();
			}
			in.close();
		} catch (Exception e) {
			return null;
		}
		return new PuzzleScreen(levelData, columns, rows, moves);
	}

	public final void paint(Graphics g) {
		switch (this.kind) {
		case 0:
			this.puzzle.render(g);
			return;
		case 1:
			this.wheel.render(g);
			return;
		case 2:
			this.fight.render(g);
			return;
		default:
			return;
		}
	}

	public final void onKey(int keyCode) {
		switch (this.kind) {
		case 0:
			this.puzzle.keyPressed(keyCode);
			return;
		case 1:
			this.wheel.onKeyPressed(keyCode);
			return;
		case 2:
			this.fight.handleKey(keyCode);
			return;
		default:
			return;
		}
	}

	/**
	 * The shooter moves the player while a key is held, until it is released.
	 */
	public final void onKeyReleased(int keyCode) {
		if (this.kind == 2) {
			this.fight.clearKey();
		}
	}
}
