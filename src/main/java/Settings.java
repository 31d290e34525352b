/*
 * Every value lives in one Hashtable, read from a single record when constructed and written back
 * whole as that record by each setInt.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * Integer settings kept in a RecordStore, so they last from one start to the next. A key never
 * stored falls back to the MIDlet's application property (JAD attribute) of that name, else 0.
 */
final class Settings {

	private Hashtable values = new Hashtable();
	private RecordStore store;
	/**
	 * 0 means no record written yet; record ids start at 1, so the first setInt adds a record and
	 * later ones replace it.
	 */
	private int recordId = 0;

	Settings() {
		try {
			store = RecordStore.openRecordStore("settings", true);
			if (store.getNumRecords() > 0) {
				recordId = store.enumerateRecords(null, null, false).nextRecordId();
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(recordId)));
				// Record layout: an int count, then a UTF key and an int value per entry.
				for (int n = in.readInt(); n > 0; n--) {
					values.put(in.readUTF(), new Integer(in.readInt()));
				}
			}
		} catch (Exception e) {
			ErrorLog.log("st", this, e);
		}
	}

	int getInt(String key) {
		Integer value = (Integer) values.get(key);
		if (value != null) {
			return value.intValue();
		}
		try {
			// A missing property throws on trim and gives 0, as does text that isn't a number; "
			// 12 " gives 12.
			return Integer.parseInt(main.session().getAppProperty(key).trim());
		} catch (Exception e) {
			return 0;
		}
	}

	void setInt(String key, int value) {
		// The table changes before the write, so a failed write still shows in getInt until
		// restart.
		values.put(key, new Integer(value));
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(values.size());
			for (Enumeration keys = values.keys(); keys.hasMoreElements();) {
				String k = (String) keys.nextElement();
				out.writeUTF(k);
				out.writeInt(((Integer) values.get(k)).intValue());
			}
			byte[] data = bytes.toByteArray();
			if (recordId == 0) {
				recordId = store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(recordId, data, 0, data.length);
			}
		} catch (Exception e) {
			ErrorLog.log("ss", this, e);
		}
	}
}
