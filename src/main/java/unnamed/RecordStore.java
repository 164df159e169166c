/*
 * Wraps a MIDP record store and also serves as a native callable for the script engine. On class
 * load, the static block creates the shared engine, registers four instances with kinds 1 to 4,
 * then loads the `/drm` resource into a holder and runs it. `addRecord`, `getRecord2` and
 * `setRecord` never touch the store directly. Each looks up a script function under its own key
 * and invokes it with the raw platform store. Record bytes go to the script as a
 * `ByteArrayInputStream`, and results come back at index 1 of the returned array. The kind 1 and
 * kind 2 evaluators expose direct record reads and writes on a raw store to scripts.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordListener;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RecordStore implements Evaluator {
	private RecordStore(javax.microedition.rms.RecordStore store){
		super();
		this.store=store;
	}
	static public RecordStore open(final String name, final boolean create) throws RecordStoreException { return new RecordStore(javax.microedition.rms.RecordStore.openRecordStore(name,true)); }
	static private RecordStore openEx(final String name, final boolean create, final int authmode, final boolean writable) throws RecordStoreException { return new RecordStore(javax.microedition.rms.RecordStore.openRecordStore(name,create,authmode,writable)); }
	static private RecordStore open2(final String name, final String vendorName, final String suiteName) throws RecordStoreException { return new RecordStore(javax.microedition.rms.RecordStore.openRecordStore(name,vendorName,suiteName)); }
	public void close() throws RecordStoreException { store.closeRecordStore(); }
	static private void delete(final String recordStoreName) throws RecordStoreException { javax.microedition.rms.RecordStore.deleteRecordStore(recordStoreName);   }
	private void setAuthMode(final int authmode, final boolean writable) throws RecordStoreException { store.setMode(authmode,writable); }
	static private String[] listStores() { return javax.microedition.rms.RecordStore.listRecordStores(); }
	private String getName() throws RecordStoreNotOpenException { return store.getName(); }
	private int getVersion() throws RecordStoreNotOpenException { return store.getVersion(); }
	public int getNumRecords() throws RecordStoreNotOpenException {  return store.getNumRecords(); }
	private int getSize() throws RecordStoreNotOpenException {  return store.getSize(); }
	private int getSizeAvailable() throws RecordStoreNotOpenException {  return store.getSizeAvailable(); }
	private long getLastModified() throws RecordStoreNotOpenException {  return store.getLastModified(); }
	private void addListener(final RecordListener listener) { store.addRecordListener(listener); }
	private void removeListener(RecordListener listener) { store.removeRecordListener(listener); }
	private int getNextRecordId() throws RecordStoreException { return store.getNextRecordID(); }
	/**
	 * Adds a record by handing the bytes to the script function stored under `rs_a`, rather than
	 * calling the platform store.
	 */
	public int addRecord(final byte[] data, final int offset, final int numBytes) {
		final Store store = RecordStore.registry.getStore();
		Object action = null;
		Object [] result = null;
		action = store.get("rs_a");
        // The stream covers bytes 0 to numBytes-1 of data, so the first numBytes bytes are what
        // gets sent; a null array is passed on as null.
        result = RecordStore.registry.invoke(action,new Object[] { this.store, data == null ? null : new ByteArrayInputStream(data,0,numBytes), new Integer(numBytes)});
        // The new record id is expected at result index 1; a null result or one with fewer than
        // two entries yields 0.
        return result == null || result.length <= 1 ? 0 : ( (Integer) result[1]).intValue();          	    
    }
	private void deleteRecord(final int id) throws RecordStoreException { store.deleteRecord(id); }
	private int getRecordSize(final int id) throws RecordStoreException {
		int ret;
		ret = store.getRecordSize(id);
		return ret;
	}
	/**
	 * Copies the record fetched through the script into buffr starting at startOffset and returns
	 * the number of bytes copied, truncating to fit. For example, a 10-byte record, an 8-byte
	 * buffer and offset 3 give n = 5.
	 */
	private int readRecord(final int id, final byte[] buffr, final int startOffset) {
		final byte [] data = getRecord2(id);
		int n = data.length;
		if(startOffset + n > buffr.length)
			n = buffr.length - startOffset;
		System.arraycopy(data,0,buffr,startOffset,n);
		return n;
	}
	/**
	 * Fetches record `code` through the script function under `rs_g`, which must return a
	 * `ByteArrayOutputStream` at index 1; any missing piece makes this return null.
	 */
	public byte[] getRecord2(final int code) {
		final Store store = RecordStore.registry.getStore();
		Object action = null;
		Object [] result = null;
		byte [] ret = null;
		action = store.get("rs_g");
        result = RecordStore.registry.invoke(action,new Object[] { this.store, new Integer(code)});
        if(result == null || result.length <= 1 || result[1] == null)
    		ret = null;
        else {
			final ByteArrayOutputStream baos = (ByteArrayOutputStream) result[1];
			ret = baos.toByteArray(); 
        }
		return ret;
	}
	/**
	 * Replaces record `code` through the script function under `rs_s`, with the same stream
	 * wrapping as `addRecord`; the script's result is ignored.
	 */
	public void setRecord(final int code, final byte[] data, final int offset, final int numBytes) {
		final Store store = RecordStore.registry.getStore();
		Object action = null;
		action = store.get("rs_s");
        RecordStore.registry.invoke(action,new Object[] { this.store, new Integer(code), data == null ? null : new ByteArrayInputStream(data,0,numBytes), new Integer(numBytes)});
	}
	public RecordEnumeration enumerateRecords(RecordFilter filter, RecordComparator comparator, boolean keepUpdated) throws RecordStoreNotOpenException {
		return store.enumerateRecords(null,null,false);
	}
	/**
	 * Shared engine whose store holds both the native callables and the script functions that the
	 * record methods invoke.
	 */
	static public Engine2 registry; 
	static {
		// The natives are put into the store before the script runs, so the script can refer to
		// them by these keys when it executes.
		registry = new Engine2();
		Store store = registry.getStore();
		// Instances built with the int constructor have no platform store; they act only through
		// `evaluate`, switching on `kind`.
		store.put("_rg",new RecordStore(1));
		store.put("_ra",new RecordStore(2));
		store.put("rs",new RecordStore(3));
		store.put("rso",new RecordStore(4));
		try {
			// Any failure here, including a missing resource, is only printed, so the registry is
			// left without whatever the script would have defined.
			final InputStream ins = "".getClass().getResourceAsStream("/drm");
			final Holder f = Level.load(ins,store);
			ins.close();		
			registry.run(f,null,null,null);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}        
	}	
	private RecordStore(int kind){
		super();
		this.kind=kind;
	}
	/**
	 * Native entry point: arguments are read from frame slots, results are pushed, and the return
	 * value is the number of values pushed. Any exception is printed and 0 is returned.
	 */
	public int evaluate(Scene2 frame, int arg) {
        try {
            switch(kind) {
            case 1:
                // With one argument, slot 0 holds a wrapper and its platform store is pushed;
                // otherwise slot 0 is already a platform store.
                if(arg == 1)
                    return frame.push(((RecordStore) (RecordStore) frame.getSlot(0)).store);
                javax.microedition.rms.RecordStore thiz = (javax.microedition.rms.RecordStore) frame.getSlot(0);
                // Reads the record whose id is in slot 1 and pushes it as a stream followed by its
                // length; no data means no results.
                byte [] data = thiz.getRecord(frame.getInt(1));
                if(data != null) {
                	frame.push(new ByteArrayInputStream(data));
                    frame.push(new Integer(data.length));
                    return 2;
                }
                break;
            case 2:
                // Slot 0 is a platform store, and slot 1 holds either null or a
                // `ByteArrayOutputStream` of the bytes to write.
                javax.microedition.rms.RecordStore thiz3 = (javax.microedition.rms.RecordStore) frame.getSlot(0);
                byte [] data3;
                if(frame.getSlot(1) == null) {
                	// Two arguments mean add and push the new id; otherwise slot 2 holds the id of
                	// the record to overwrite.
                	if(arg == 2)
                		return frame.push(new Integer(thiz3.addRecord(null,0,0)));
                	thiz3.setRecord(frame.getInt(2),null,0,0);
                	return 0;
                }
            	final ByteArrayOutputStream baos = (ByteArrayOutputStream) frame.getSlot(1);
                data3 = baos.toByteArray();
                // Same add-or-set choice as the null case, now with the collected bytes.
                if(arg == 2)          
                	return frame.push(new Integer(thiz3.addRecord(data3,0,data3.length)));
                thiz3.setRecord(frame.getInt(2),data3,0,data3.length);
                return 0;
            case 3:
                // reads the first record of the named store, or replaces the store's content
                try {
                	// Slot 0 holds a store name, and the store is opened (created if needed) on
                	// every call.
                	final String name = (String)frame.getSlot(0);
                    RecordStore rs = RecordStore.open(name,true);
                    // Read mode: one argument returns the first record as UTF-8 text; two
                    // arguments with a Boolean in slot 1 select the variants below.
                    if(arg == 1 || (arg == 2 && (frame.getSlot(1)) instanceof Boolean)) {
                    	RecordEnumeration re = rs.enumerateRecords(null,null,false);
                    	if(re.hasNextElement()) {
                    		if(arg == 2) {
                    			// A true flag only reports that at least one record exists by
                    			// pushing 1; false pushes the first record as a stream.
                    			boolean emptyOnly = frame.getBoolean(1);
                    			if(emptyOnly) {
                    				rs.store.closeRecordStore();
                    				return frame.push(new Integer(1));
                    			}
	                    		byte[] dr = rs.getRecord2(re.nextRecordId());
	                    		rs.store.closeRecordStore();
	                    		return frame.push(new ByteArrayInputStream(dr));
                    		}
                    		byte[] dr = rs.getRecord2(re.nextRecordId());
                    		rs.store.closeRecordStore();
                    		return frame.push(new String(dr,"UTF-8"));
                    	}
                    } else {
                    	// Write mode: the store must be closed before `deleteRecordStore` is
                    	// called, and its old content is dropped before the new data is checked.
                    	rs.store.closeRecordStore();
                    	javax.microedition.rms.RecordStore.deleteRecordStore(name);
                    	final Object o = frame.getSlot(1);
                    	// A null value in slot 1 leaves the store deleted and returns no results.
                    	if(o == null)
                    		return 0;
                    	rs = RecordStore.open(name,true);
                    	byte []data4;
                    	// The value may be a `String` (encoded as UTF-8), a
                    	// `ByteArrayOutputStream` or a raw byte array; any other type fails the
                    	// cast and is caught below.
                    	if(o instanceof String)
                			data4 = ((String)o).getBytes("UTF-8");
            			else if(o instanceof ByteArrayOutputStream)
            				data4 = ((ByteArrayOutputStream) o).toByteArray();
                    	else
                    		data4 = (byte[]) o;
                    	// The single new record goes through the scripted `addRecord` path, not
                    	// straight to the platform store.
                    	rs.addRecord(data4,0,data4.length);
                    }
                    // Reached after a write, or after a read that found no record; the early read
                    // returns close the store themselves.
                    rs.store.closeRecordStore();
                }
                catch (final Exception e)
                {
                	e.printStackTrace();
                }
                return 0;
            case 4:
                // A string in slot 0 opens that store and pushes a new wrapper; anything else is
                // taken as a wrapper and its store is closed.
                Object var = frame.getSlot(0);
                if(var instanceof String) {
                    return frame.push(RecordStore.open((String)var,true));
                }
                else {
                	RecordStore rso = (RecordStore) var;
                	rso.store.closeRecordStore();
                }
            }
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        return 0;
    }	
	/**
	 * Platform store, set only by the private wrapping constructor; null for native instances.
	 */
	private javax.microedition.rms.RecordStore store;
	/**
	 * Selects the native behaviour in `evaluate`; it is 0 for plain wrappers.
	 */
	private int kind;
}
