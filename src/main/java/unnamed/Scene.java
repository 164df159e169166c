package unnamed;

/**
 * Told when a dialog box opens and closes over it; getPage gives the script waiting on the box.
 */
public interface Scene {
	void onShow();

	void onHide();

	ScriptPlayer getPage();
}
