/*
 * Keeps a save in the RMS store "jms" as two records: record 1 is a 22-byte header (an int, start
 * time, last run time, a registered flag and a run-count byte), and record 2 holds game data of a
 * length the caller gives. open creates both records on the first run or loads them into the
 * static arrays, and has to run before the other save calls. Reads use the in-memory copies;
 * writes go through RecordStoreOutputStream.open with a record number, buffer and offset. The
 * header drives a trial check by days or by run count, and the class also loads strings, images
 * and MIDI players from resources.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * MIDP存檔管理類別
 */
public final class RecordStorage {
	public static byte[] headerData;
	public static byte[] recordData;

	/**
	 * Length given to open; openReadStream bounds reads by it rather than by the stored record's
	 * size.
	 */
	public static int recordLength;

	public static long startTime, lastRunTime;
	public static boolean registered;
	/**
	 * Written as one byte and read back unsigned, so only 0 to 255 survive: 256 is saved as 0.
	 */
	public static int runCount;

	/**
	 * Opened lazily by openStore and reset to null by closeStore so the next call reopens it.
	 */
	private static RecordStore store = null;

	/**
	 * 寫入標題區
	 */
	private static void writeHeader() throws IOException {
		DataOutputStream output = RecordStoreOutputStream.open(1, headerData,
				0);

		try {
			// The leading int is always written as 0, and open reads it and discards it.
			output.writeInt(0);
			output.writeLong(startTime);
			output.writeLong(lastRunTime);
			output.writeBoolean(registered);
			output.writeByte(runCount);
			output.flush();
		} finally {
			output.close();
		}
	}

	/**
	 * 讀取存檔
	 */
	public static void open(int length) throws IOException {
		try {
			openStore(true);

			// Fewer than two records is treated as a new save; adding the header first and the
			// data second gives them ids 1 and 2 in a fresh store.
			if (store.getNumRecords() < 2) {
				headerData = new byte[22];
				store.addRecord(headerData, 0, headerData.length);

				recordLength = length;
				recordData = new byte[recordLength];
				store.addRecord(recordData, 0, recordData.length);

				// Written last: the header's stream closes the store, and a host that does not
				// count nested opens would refuse the addRecord above.
				startTime = lastRunTime = System.currentTimeMillis();
				writeHeader();
			} else {
				RecordStorage.headerData = store.getRecord(1);
				RecordStorage.recordData = store.getRecord(2);
				// The stored record is used as is; length only sets the range that reads may
				// cover.
				RecordStorage.recordLength = length;

				DataInputStream headerInput = new DataInputStream(
						new ByteArrayInputStream(headerData, 0, 22));

				try {
					headerInput.readInt();
					startTime = headerInput.readLong();
					lastRunTime = headerInput.readLong();
					registered = headerInput.readBoolean();
					runCount = headerInput.readUnsignedByte();
				} finally {
					headerInput.close();
				}
			}
		} catch (RecordStoreException e) {
			throw new IOException(e.getMessage());
		} finally {
			// Closing repeatedly undoes every open made here, whether or not the try succeeded.
			closeStore(false);
		}
	}

	/**
	 * Stamps this run; resetTrial also restarts the trial clock and the count, and registered
	 * saves never increase runCount.
	 */
	public static void recordRun(boolean resetTrial) throws IOException {
		lastRunTime = System.currentTimeMillis();

		if (resetTrial) {
			startTime = lastRunTime;
			RecordStorage.runCount = 0;
		}

		if (!registered)
			++RecordStorage.runCount;

		writeHeader();
	}

	/**
	 * Positive trialDays is a time limit, over once more than that many days have passed since
	 * startTime or the clock reads earlier than lastRunTime. Otherwise it is a run limit: -5 ends
	 * the trial at runCount 5, and 0 ends it at once.
	 */
	public static boolean isTrialOver(int trialDays) {
		if (trialDays > 0) {
			long currentTime = System.currentTimeMillis();

			if (currentTime < lastRunTime
					|| currentTime - startTime > 1000L * 60L * 60L * 24L
							* trialDays) {
				return true;
			}
		} else if (runCount >= -trialDays) {
			return true;
		}

		return false;
	}

	/**
	 * 取得存檔寫入串流
	 */
	public static DataOutputStream openWriteStream(int offset)
			throws IOException {
		return RecordStoreOutputStream.open(2, recordData, offset);
	}

	/**
	 * 取得存檔讀取串流
	 */
	public static DataInputStream openReadStream(int offset) throws IOException {
		// Reads see bytes offset up to recordLength - 1 of the in-memory copy, not the store.
		return new DataInputStream(new ByteArrayInputStream(recordData, offset,
				recordLength - offset));
	}

	/**
	 * 開啟資源
	 */
	public static DataInputStream openResource(String path) throws IOException {
		return new DataInputStream(GameEngine.midlet.getClass()
				.getResourceAsStream('/' + path));
	}

	/**
	 * 讀取字串陣列
	 */
	public static String[] readStrings(String path, LoadingScreen loading)
			throws IOException {
		DataInputStream input = openResource(path);
		String[] strings;

		try {
			// Format: an unsigned short count, then that many readUTF strings; loading advances
			// once per string.
			strings = new String[input.readUnsignedShort()];

			for (int i = 0; i < strings.length; i++) {
				strings[i] = input.readUTF();

				if (loading != null)
					loading.update();
			}
		} finally {
			input.close();
		}

		return strings;
	}

	/**
	 * 從記憶體取得影像資源
	 */
	public static Image loadImage(String imageName) throws IOException {
		// A name without a dot gets ".png" appended.
		if (imageName.indexOf(".") == -1)
			imageName += ".png";

		return Image.createImage('/' + imageName);
	}

	/**
	 * 從記憶體取得MIDI資源
	 */
	public static MidiPlayer[] loadMidiPlayers(String listName,
			LoadingScreen loading) throws IOException {
		String[] fileNames = readStrings(listName, loading);
		MidiPlayer[] players = new MidiPlayer[fileNames.length];

		for (int i = 0; i < fileNames.length; i++) {
			try {
				// A player that fails to load stays null in the array and does not advance
				// loading.
				players[i] = MidiPlayer.create(fileNames[i]);

				if (loading != null)
					loading.update();
			} catch (Throwable ex) {
			}
		}

		return players;
	}

	/**
	 * With closeOnce false it keeps calling closeRecordStore until it throws; openStore(false)
	 * here never creates the store.
	 */
	private static void closeStore(boolean closeOnce) {
		try {
			openStore(false);

			// 重複關閉, 直到所有開啟都已關閉
			do {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException e) {
					break;
				}
			} while (!closeOnce);
		} catch (RecordStoreException e) {
		}

		store = null;
	}

	private static void openStore(boolean firstOpen) throws RecordStoreException {
		if (store == null)
			store = RecordStore.openRecordStore("jms", firstOpen);
	}
}
