package unnamed;

/**
 * State of the story script that other parts may check.
 */
public final class SceneFlags {
	/**
	 * True while a sub-script runs inside another script.
	 */
	public static boolean subScriptActive;

	public static boolean paused;
}
