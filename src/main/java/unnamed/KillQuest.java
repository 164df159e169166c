/*
 * Tracks a quest that needs a set number of kills for each named target. Per-name counts live in
 * GameData and are read by name. onUpdate compares those counts with the targets, queues a message
 * whenever a count changes, and marks the quest started only when every target is met. render then
 * draws one 14-pixel line per name.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class KillQuest extends Task
{


    public KillQuest()
    {
    }

    public final void load(DataInputStream dm)
            throws IOException
    {
        super.load(dm);
        // After the base record come a short count and that many pairs of a UTF name and a short
        // target. progress starts at all zeros.
        short size = dm.readShort();
        names = new String[size];
        targets = new int[size];
        progress = new int[size];
        for(int i = 0; i < size; i++)
        {
            names[i] = dm.readUTF();
            targets[i] = dm.readShort();
        }

    }

    public final void reset()
    {
        // The shared GameData counter and the local progress copy are both zeroed, so the next
        // change is reported again.
        super.reset();
        int size = names.length;
        for(int i = 0; i < size; i++)
        {
            GameData.setValue(names[i], 0);
            progress[i] = 0;
        }

    }

    /**
     * Line i is drawn at y+3+i*14, and the return value is the height used; 3 names give 42. Once
     * started, every line shows the completed text. Before that, the one name matched by the
     * equals check shows the unfinished text instead of progress/target.
     */
    public final int render(Graphics g, int anchor, int y, int currentLine)
    {
        int size = names.length;
        for(int i = 0; i < size; i++)
        {
            StringBuffer sb;
            (sb = new StringBuffer()).append("Giết chết").append(names[i]).append('(');
            if(started)
            {
                sb.append("Hoàn thành)");
                BitmapFont.getInstance().drawText(g,sb.toString().toCharArray(), anchor, y + 3 + i * 14);
            } else
            {
                if(names[i].equals("Yêu Tộc Hộ Pháp")) {
                    sb.append("Chưa xong)");
                    BitmapFont.getInstance().drawText(g,sb.toString().toCharArray(), anchor, y + 3 + i * 14);
                } else {
                    sb.append(progress[i]).append('/').append(targets[i]).append(')');
                    BitmapFont.getInstance().drawText(g,sb.toString().toCharArray(), anchor, y + 3 + i * 14);
                }
            }
        }

        return size * 14;
    }

    public final void onUpdate()
    {
        if(tryStart())
            return;
        // started is assumed true, then cleared by any name whose count is zero or below target
        // and unchanged.
        started = true;
        int size = names.length;

        for(int i = 0; i < size; i++)
        {
            int cnt;
            if((cnt = GameData.getValue(names[i])) == 0)
                started = false;
            else if(cnt < targets[i] && cnt == progress[i])
                started = false;
            else if(cnt <= targets[i] && cnt != progress[i])
            {
                progress[i] = cnt;
                if(names[i].equals("Yêu Tộc Hộ Pháp"))
                    GameData.stage.queueMessage((names[i] + "Hoàn thành").toCharArray());
                else
                {
                    GameData.stage.queueMessage((names[i] + cnt + "/" + targets[i]).toCharArray());
                    if(cnt < targets[i])
                        started = false;
                }
            }
        }

        // buildLines runs only when all targets are met and there is no prerequisite.
        if(started && prerequisite == null)
            buildLines();
        if(tryStart())
            return;
    }

    private String[] names;
    private int targets[];
    private int progress[];
}
