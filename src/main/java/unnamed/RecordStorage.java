/*
 * Wraps one named RMS record store used as a single-record slot. open must run before write, read
 * and isEmpty, which use the store field it sets; close sets that field back to null. write adds a
 * record when the store is empty and afterwards overwrites record 1, and read fetches record 1.
 * The instance methods report errors through the host's showMessage with a numbered suffix and
 * return false or null. deleteAll is static and removes every store of the suite.
 */
package unnamed;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStorage {

	private RecordStore store = null;
	private String storeName = null;
	private AppHost errorHandler;

	public RecordStorage(AppHost errorHandler, String storeName) {
		this.errorHandler = errorHandler;
		this.storeName = storeName;
	}

	public boolean open() {
		try {
			String names[] = RecordStore.listRecordStores();
			boolean toCreate = true;
			// listRecordStores returns null when the suite has no stores, hence the null check.
			for (int i = 0; names != null && i < names.length; i++) {
				if (names[i].equals(storeName)) {
					toCreate = false;
					break;
				}
			}
			// Creates the store only when the name is not listed.
			store = RecordStore.openRecordStore(storeName, toCreate);
			return true;
		} catch(Throwable e) {
			errorHandler.showMessage(Strings.msgDataError + " (1)");
			return false;
		}
	}

	public boolean write(int index, byte[] record) {
		try {
			// RMS record IDs start at 1, so the first addRecord creates record 1 and later writes
			// replace it.
			if (1 > store.getNumRecords()) {
				store.addRecord(record, 0, record.length);
			} else {
				store.setRecord(1, record, 0, record.length);
			}
			return true;
		} catch (Throwable e) {
			errorHandler.showMessage(Strings.msgDataError + " (2)");
			return false;
		}
	}

	public byte[] read(int index) {
		try {
			return store.getRecord(1);
		} catch (Throwable e) {
			errorHandler.showMessage(Strings.msgDataError + " (3)");
			return null;
		}
	}

	public void close() {
		try {
			if (store != null) {
				store.closeRecordStore();
				store = null;
			}
		} catch (Throwable e) {
			errorHandler.showMessage(Strings.msgDataError + " (4)");
		}
	}

	public boolean delete() {
		try {
			// deleteRecordStore fails on a store that is still open, so it is closed first.
			close();
			RecordStore.deleteRecordStore(storeName);
			return true;
		} catch (RecordStoreException e) {
			errorHandler.showMessage(Strings.msgDataError + " (5)");
			return false;
		}
	}

	/**
	 * Delete all record stores.
	 */
	public static boolean deleteAll() {
		try {
			final String names[] = RecordStore.listRecordStores();
			for (int i = 0; names != null && i < names.length; i++) {
				RecordStore.deleteRecordStore(names[i]);
			}
			return true;
		} catch (RecordStoreException e) {
			return false;					
		}
	}
	
	public boolean isEmpty() {
		try {
			// A failed count is reported and treated as not empty.
			if (0 != store.getNumRecords()) {
				return false;
			}
		} catch (RecordStoreException e) {
			errorHandler.showMessage(Strings.msgDataError + " (6)");
			return false;
		}
		return true;
	}
}
