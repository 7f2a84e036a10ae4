/*
 * Loads a named bundle of binary resources into one shared static table and serves them by id.
 * loadResources reads the id list from the bundle's index file, then reads the blobs in the same
 * order from the data file. getBytes, getImage and getStream only look up that table, so they need
 * a prior load, and clearResources drops it.
 */
package quickgame.client.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * For dat "level" the index is "/dh_res/level.i" and the data is "/dh_res/level". The index holds
 * a short count, then for each entry a UTF id followed by four skipped bytes. The old table is
 * replaced before the data is read, so a caught failure leaves only the entries read so far.
 * getBytes returns null for an unknown id, while getImage and getStream throw on it.
 */
public final class ResourceLoader {			public static final void loadResources(String dat) {		try {						String indexName = dat;			if (!(indexName.charAt(0) == '/')) {				indexName = "/" + indexName;			}			if (!indexName.endsWith(".i")) {				indexName += ".i";			}			DataInputStream index = new DataInputStream(ResourceLoader.class.getResourceAsStream("/dh_res" + indexName));			String[] ids = new String[index.readShort()];			for (int x = 0; x < ids.length; x++) {				ids[x] = index.readUTF();				index.skip(4);			}			index.close();			resources = null; 			resources = new Hashtable();			InputStream resource = ResourceLoader.class.getResourceAsStream("/dh_res/" + dat);			for (int x = 0; x < ids.length; x++) {				/* Each entry is prefixed by its big-endian 32-bit length. */				int l = resource.read() & 0xff;				l = (l << 8) | (resource.read() & 0xff);				l = (l << 8) | (resource.read() & 0xff);				l = (l << 8) | (resource.read() & 0xff);				byte[] data = new byte[l];				resource.read(data);				resources.put(ids[x], data);			}			resource.close();			System.gc();		}		catch (Exception error) {			error.printStackTrace();		}		}	public static final byte[] getBytes(String id) {		return (byte[])resources.get(id);	}	 	public static final Image getImage(String id) {		byte[] data = (byte[])resources.get(id);		return Image.createImage(data, 0, data.length);	}		public static final DataInputStream getStream(String id) {		byte[] data = (byte[])resources.get(id);		return new DataInputStream(new ByteArrayInputStream(data));	}		public static final void clearResources() {		if (resources != null) {			resources.clear();			resources = null;			System.gc();		}	}		public static final boolean hasResources() {		if (resources != null && resources.size() > 0) {			return true;		}		return false;	} 	static Hashtable resources;}
