/*
 * Reads a map header file. A leading short is skipped, then the first decoder block supplies the
 * engine code and four row-0 values. An optional second block supplies one extra value.
 */
package unnamed;

import java.io.DataInputStream;

public final class MapData {

	public MapData()
	{
		super();
	}

	public void load(String filepath)
	{
		DataInputStream dis = null;
		PlainDecoder pd = null;
		try
		{
			// Any exception abandons loading silently, leaving fields assigned so far in place.
			dis = ItemManager.getInstance().openStream(filepath);
			dis.readShort();
			pd = (PlainDecoder) Decoder.read(dis);
			headerValue = pd.code;
			Engine.getInstance().loadResource(headerValue);
			minValue = pd.lookup(0,0);
			defaultValue = pd.lookup(0,1);
			maxValue = pd.lookup(0,2);
			limitValue = pd.lookup(0,3);
			pd = (PlainDecoder) Decoder.read(dis);
			// The second block is optional; a null read leaves `extraValue` unchanged.
			if(pd != null) {
				extraValue = pd.lookup(0,0);
			}
		}
		catch(Exception e) { return; }
		finally
		{
			if(dis != null) {
				try { dis.close(); } catch(Exception e) { }
			}
		}
	}

	/**
	 * Indices 0 to 3 map to the four header values, and any other index falls back to the default
	 * value.
	 */
	public short getValue(int index) {
		switch(index)
		{
		case 0:
			return minValue;

		case 1:
			return defaultValue;

		case 2:
			return maxValue;

		case 3:
			return limitValue;
		}
		return defaultValue;
	}

	// role id of the file it was read from, set by ItemManager and written in saves
	public short id;
	public short headerValue;
	public short minValue;
	public short defaultValue;
	public short maxValue;
	public short limitValue;
	public short extraValue;
	public int entryCount;
}
