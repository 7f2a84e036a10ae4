/*
 * Maps keys to arrays of strings, read in one pass at construction from either a classpath
 * resource or a byte array.
 */
package quickgame.client.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * The format is a byte entry count, then for each entry a UTF key, a byte value count and that
 * many UTF strings. Counts are signed bytes, so at most 127 keys and 127 strings per key fit. A
 * duplicate key keeps the later array. getString throws on a missing key, while getStrings returns
 * null.
 */
public final class StringTable {		public StringTable(String dat) throws IOException {					entries = new Hashtable();			DataInputStream data = new DataInputStream(getClass().getResourceAsStream(dat));			readEntries(data);		}			public StringTable(byte[] dat) throws IOException {					entries = new Hashtable();			DataInputStream data = new DataInputStream(new ByteArrayInputStream(dat));			readEntries(data);		}		final void readEntries(DataInputStream data) throws IOException {						byte x = 0;			byte y = 0;			String[] values = null;			byte entries = data.readByte();			for (x=0; x<entries; x++) {				String key = data.readUTF();				values = new String[data.readByte()];				for (y=0; y<values.length; y++) {					values[y] = data.readUTF();				}				this.entries.put(key, values);			}			data.close();	}				public final String getString(String key, int index) {		String[] array = (String[])entries.get(key);		return array[index];	} 	public final String[] getStrings(String key) {		return (String[])entries.get(key);	}		Hashtable entries; 	}
