/*
 * Keeps single bytes in a J2ME record store named "shushan003". Each operation opens the store,
 * reads or writes, then closes it, with the static store field shared between these steps. A store
 * found empty on opening is first filled with 64 one-byte records.
 */
import javax.microedition.rms.RecordStore;

public final class RecordStoreHelper {

    private static RecordStore store = null;

    static int readByteDifference(int recordId, int from) {
        RecordStoreHelper.openStore("shushan003", 64, null);
        byte[] buf = RecordStoreHelper.readRecord(recordId);
        RecordStoreHelper.closeStore();
        // The stored byte is sign-extended, so a stored 200 reads as -56, and from 10 gives 66.
        return from - buf[0];
    }

    static void writeRecord(int recordId, int data) {
        RecordStoreHelper.openStore("shushan003", 64, null);
        // Only the low eight bits of data are kept, so 300 is stored as 44.
        byte[] buf = new byte[] { (byte) data };
        try {
            if (store != null) {
                if (store.getNumRecords() > 0) {
                    store.setRecord(recordId, buf, 0, buf.length);
                } else {
                    store.addRecord(buf, 0, buf.length);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        RecordStoreHelper.closeStore();
    }

    private static void openStore(String storeName, int max, byte[][] defaultRecords) {
        try {
            boolean isFirstTime = false;
            // closeStore clears the field, so in practice each operation reopens the store here.
            if (store == null || !store.getName().equals(storeName)) {
                store = RecordStore.openRecordStore(storeName, true);
                if (store.getNumRecords() == 0) { isFirstTime = true; }
            }
            if (isFirstTime) {
                // A new store is filled with max empty one-byte records
                byte[] buffer = new byte[1];
                for (int i = 0; i < max; i++) {
                    store.addRecord(buffer, 0, buffer.length);
                }
            }
        } catch (Exception e) {
            e.printStackTrace(); 
        }
    }

    private static void closeStore() {
        if (store != null) {
            try {
                store.closeRecordStore();
                // Clearing the field keeps openStore from reusing a closed handle.
                store = null;
                System.gc(); 
            } catch (Exception e) {
                e.printStackTrace(); 
            }
        }
    }

    private static byte[] readRecord(int recordId) {
        try {
            if (store != null && store.getNumRecords() > 0) {
                return store.getRecord(recordId);
            }
        } catch (Exception e) {
            e.printStackTrace(); 
        }
        // Null is returned when the store is missing or empty, or when the read throws.
        return null;
    }
}
