package st.moregame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Numbered int records of the more-games page, kept in RMS: record 1 holds the send count of each
 * fee item, record 161 the card order (entries 0..2) and the last chosen game (entry 3). Writes
 * stay in memory until commit().
 */
public final class SaveStore {

    private static RecordStore store;
    /** record number -> int[] entries */
    private static final Hashtable records = new Hashtable();
    /** record number -> RMS record id */
    private static final Hashtable recordIds = new Hashtable();

    public static void open() {
        try {
            if (store == null) {
                store = RecordStore.openRecordStore("MoreGame", true);
            }
            records.clear();
            recordIds.clear();
            RecordEnumeration e = store.enumerateRecords(null, null, false);
            while (e.hasNextElement()) {
                int id = e.nextRecordId();
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
                Integer rec = Integer.valueOf(in.readInt());
                records.put(rec, readInts(in));
                recordIds.put(rec, Integer.valueOf(id));
            }
        } catch (IOException | RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /** Entry idx of record rec, 0 when absent. */
    public static int read(int rec, int idx) {
        int[] values = (int[]) records.get(Integer.valueOf(rec));
        return values == null || idx >= values.length ? 0 : values[idx];
    }

    public static void write(int value, int rec, int idx) {
        Integer key = Integer.valueOf(rec);
        int[] values = (int[]) records.get(key);
        if (values == null || idx >= values.length) {
            int[] grown = new int[idx + 1];
            if (values != null) {
                System.arraycopy(values, 0, grown, 0, values.length);
            }
            values = grown;
            records.put(key, values);
        }
        values[idx] = value;
    }

    /** Writes every record to RMS. */
    public static void commit() {
        try {
            for (Enumeration e = records.keys(); e.hasMoreElements();) {
                Integer rec = (Integer) e.nextElement();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeInt(rec.intValue());
                writeInts(out, (int[]) records.get(rec));
                byte[] data = bytes.toByteArray();
                Integer id = (Integer) recordIds.get(rec);
                if (id == null) {
                    recordIds.put(rec, Integer.valueOf(store.addRecord(data, 0, data.length)));
                } else {
                    store.setRecord(id.intValue(), data, 0, data.length);
                }
            }
        } catch (IOException | RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /** An int array as its length, then its entries (also the progress record's format). */
    public static void writeInts(DataOutputStream out, int[] values) throws IOException {
        out.writeInt(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    public static int[] readInts(DataInputStream in) throws IOException {
        int[] values = new int[in.readInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }
}
