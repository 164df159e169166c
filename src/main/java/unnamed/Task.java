package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every quest (KillQuest, QuestItem, StoredNamedItem), kept by MissionManager. A script
 * accepts a task (showing), each update sets started while its goal is met, and a script turns it
 * in (built). A chained follow-up step (prerequisite) takes over the update and the drawing once
 * this step's goal is met.
 */
public abstract class Task {
    /** Accepted and not yet turned in. */
    public boolean showing;
    /** The goal is met, as of the last update. */
    public boolean started;
    /** Turned in. */
    public boolean built;
    /** Upper list of the quest log (MissionManager.getActive); the others go to the lower list. */
    public boolean repeatable;
    public char[] title;
    public char[] description;
    /** Reward words: kind in bits 24-31 (0 level, 1 rank: low 16 bits; 2 item: id bits 16-23, amount bits 0-7). */
    public int[] goals;
    /** World-map node the task leads to, or -1. */
    public short mapId;
    /** Chained follow-up step, linked by MissionManager from nextId; null when there is none. */
    public Task prerequisite;
    short nextId;
    /** Set once onBuild has run for the current turn-in. */
    boolean consumed;
    /** Completion lines, built once when the goal is met. */
    protected String[] lines;

    public Task() {
    }

    /**
     * The task's own fields, before the subclass's: UTF title, UTF description, boolean
     * repeatable, short mapId (-1 none), short nextId (chained step, -1 none), byte n, n int goals.
     */
    public void load(DataInputStream in) throws IOException {
        title = in.readUTF().toCharArray();
        description = in.readUTF().toCharArray();
        repeatable = in.readBoolean();
        mapId = in.readShort();
        nextId = in.readShort();
        int n = in.readByte();
        goals = new int[n];
        for (int i = 0; i < n; i++) {
            goals[i] = in.readInt();
        }
    }

    /** Back to the state of a new game. */
    public void reset() {
        showing = false;
        started = false;
        built = false;
        consumed = false;
        lines = null;
    }

    /** Accepted by a script: the progress starts again, the chained steps with it. */
    public void activate() {
        started = false;
        built = false;
        consumed = false;
        lines = null;
        if (prerequisite != null) {
            prerequisite.activate();
        }
    }

    public abstract void onUpdate();

    /**
     * Once the goal is met and a chained step exists, that step is updated instead and true is
     * returned.
     */
    public boolean tryStart() {
        if (started && prerequisite != null) {
            prerequisite.onUpdate();
            return true;
        }
        return false;
    }

    /**
     * Builds the completion lines (title with "Hoàn thành", then getExtraLines()) and shows them as
     * stage messages, once until the task is activated or reset again.
     */
    public void buildLines() {
        if (lines != null) {
            return;
        }
        String[] extra = getExtraLines();
        int n = extra == null ? 0 : extra.length;
        lines = new String[n + 1];
        lines[0] = new String(title) + " Hoàn thành";
        for (int i = 0; i < n; i++) {
            lines[i + 1] = extra[i];
        }
        for (int i = 0; i <= n; i++) {
            GameData.stage.queueMessage(lines[i].toCharArray());
        }
    }

    public String[] getExtraLines() {
        return null;
    }

    /** Turn-in hook, run once by MissionManager after the task is built. */
    public void onBuild() {
    }

    /** The goal of this step and of every chained step is met. */
    public boolean isUnlocked() {
        return started && (prerequisite == null || prerequisite.isUnlocked());
    }

    /** Draws the progress lines at (x, y) and returns the height used. */
    public int render(Graphics g, int x, int y, int width) {
        if (started && prerequisite != null) {
            return prerequisite.render(g, x, y, width);
        }
        String s = started ? "Hoàn thành" : "Chưa xong";
        BitmapFont.getInstance().drawText(g, s.toCharArray(), x, y + 3);
        return 14;
    }
}
