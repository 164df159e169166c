package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Keeps every quest (Task) of the game, indexed by its id, from the quest table.
 */
public final class MissionManager {
    private static MissionManager instance;
    private Task[] missions;
    /** Set for the tasks that are another task's chained step; they stay out of the quest log. */
    private boolean[] chained;

    public static MissionManager getInstance() {
        if (instance == null) {
            instance = new MissionManager();
        }
        return instance;
    }

    /**
     * Reads the quest table /mission: short n, then n tasks in id order, each a byte type (0
     * KillQuest, 1 QuestItem, 2 StoredNamedItem), then Task.load's fields, then the subclass's.
     */
    private MissionManager() {
        missions = new Task[0];
        try {
            DataInputStream in = ImageUtil.openDataStream("/mission");
            int n = in.readShort();
            Task[] list = new Task[n];
            for (int i = 0; i < n; i++) {
                Task task;
                switch (in.readByte()) {
                    case 0:
                        task = new KillQuest();
                        break;
                    case 1:
                        task = new QuestItem();
                        break;
                    default:
                        task = new StoredNamedItem();
                        break;
                }
                task.load(in);
                list[i] = task;
            }
            in.close();
            missions = list;
        } catch (Exception e) {
        }
        chained = new boolean[missions.length];
        for (int i = 0; i < missions.length; i++) {
            short next = missions[i].nextId;
            if (next >= 0 && next < missions.length) {
                missions[i].prerequisite = missions[next];
                chained[next] = true;
            }
        }
    }

    public final Task getMission(short id) {
        return missions[id];
    }

    /** Updates the accepted tasks, and runs the turn-in hook of the tasks built since. */
    public final void updateActive() {
        for (int i = 0; i < missions.length; i++) {
            Task task = missions[i];
            if (task.showing) {
                task.onUpdate();
            }
            if (task.built && !task.consumed) {
                task.consumed = true;
                task.onBuild();
            }
        }
    }

    /** The upper list of the quest log: the repeatable tasks, in id order. */
    public final Task[] getActive() {
        return collect(true);
    }

    /**
     * The lower list of the quest log: the other tasks, accepted ones first, then those not yet
     * accepted, then those turned in, each group in id order; null when there is none.
     */
    public final Task[] getSortedMissions() {
        Task[] list = collect(false);
        if (list.length == 0) {
            return null;
        }
        Task[] sorted = new Task[list.length];
        int k = 0;
        for (int rank = 0; rank < 3; rank++) {
            for (int i = 0; i < list.length; i++) {
                Task task = list[i];
                int r = task.showing ? 0 : (task.built ? 2 : 1);
                if (r == rank) {
                    sorted[k++] = task;
                }
            }
        }
        return sorted;
    }

    private Task[] collect(boolean repeatable) {
        int n = 0;
        for (int i = 0; i < missions.length; i++) {
            if (!chained[i] && missions[i].repeatable == repeatable) {
                n++;
            }
        }
        Task[] list = new Task[n];
        n = 0;
        for (int i = 0; i < missions.length; i++) {
            if (!chained[i] && missions[i].repeatable == repeatable) {
                list[n++] = missions[i];
            }
        }
        return list;
    }

    /** The world-map node of the first accepted task that has one, or -1. */
    public final int findActiveId() {
        for (int i = 0; i < missions.length; i++) {
            if (missions[i].showing && missions[i].mapId >= 0) {
                return missions[i].mapId;
            }
        }
        return -1;
    }

    /** Saved with the game: short n, then per task its showing, started, built and consumed flags. */
    public final void saveState(DataOutputStream out) throws IOException {
        out.writeShort(missions.length);
        for (int i = 0; i < missions.length; i++) {
            Task task = missions[i];
            out.writeBoolean(task.showing);
            out.writeBoolean(task.started);
            out.writeBoolean(task.built);
            out.writeBoolean(task.consumed);
        }
    }

    public final void loadState(DataInputStream in) throws IOException {
        resetProgress();
        int n = in.readShort();
        for (int i = 0; i < n; i++) {
            boolean showing = in.readBoolean();
            boolean started = in.readBoolean();
            boolean built = in.readBoolean();
            boolean consumed = in.readBoolean();
            if (i < missions.length) {
                Task task = missions[i];
                task.showing = showing;
                task.started = started;
                task.built = built;
                task.consumed = consumed;
            }
        }
    }

    /** New game: every task back to its first state. */
    public final void resetProgress() {
        for (int i = 0; i < missions.length; i++) {
            missions[i].reset();
        }
    }
}
