package unnamed;

/**
 * Shows the mini-games: each goes on top of the canvas's layer stack and pops itself when it ends.
 */
public final class ScreenManager {
	/** The mini-game shown last (null before the first one). */
	public static MiniGame current;

	public static void show(MiniGame game) {
		current = game;
		GameCanvas.pushLayer(game);
	}
}
