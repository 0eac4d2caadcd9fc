package se.toolkit.serial.midp.rms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import se.talvora.Persistable;
import se.talvora.PersistenceException;

/**
 * Keeps a Persistable as the one record of a record store.
 */
public class RmsUtils {

    /**
     * The id of a store's first record
     */
    private static final int RECORD_ID = 1;

    /**
     * Hands the store's record to the object's read(). A missing store, or a
     * record that fails to read, leaves the object as it was.
     */
    public static void load(Persistable object, String storeName,
                            boolean createIfNecessary) {
        byte[] before = null;
        try {
            RecordStore store =
                RecordStore.openRecordStore(storeName, createIfNecessary);
            try {
                if (store.getNumRecords() > 0) {
                    byte[] data = store.getRecord(RECORD_ID);
                    before = toBytes(object);
                    object.read(new DataInputStream(new ByteArrayInputStream(data)));
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        } catch (IOException e) {
            restore(object, before);
        } catch (PersistenceException e) {
            restore(object, before);
        }
    }

    /**
     * Keeps what the object's write() produces as the store's one record.
     */
    public static void save(Persistable object, String storeName) {
        try {
            byte[] data = toBytes(object);
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(RECORD_ID, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (IOException e) {
        } catch (RecordStoreException e) {
        }
    }

    private static byte[] toBytes(Persistable object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        object.write(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    /**
     * Reads back what the object wrote before a failed read
     */
    private static void restore(Persistable object, byte[] before) {
        if (before != null) {
            try {
                object.read(new DataInputStream(new ByteArrayInputStream(before)));
            } catch (Exception e) {
            }
        }
    }
}
