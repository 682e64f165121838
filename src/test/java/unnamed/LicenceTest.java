/*
 * Checks the trial and licence flow over several starts of the program in one host. The tests run
 * in name order, so the record store carries over from one to the next. The first test reads
 * record 1 of store "jms" as a header: an int 0, the trial start time, a later time, a false flag
 * and a run count of 1. The second leaves through the main menu's last row and rewrites that
 * header with both times 40 days back. It then starts the program twice, once while a server from
 * stubs/ listens on port 8089 and once after it stops, and each start ends on its own dialog and
 * result code.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.Socket;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import au.Authorize;

/**
 * The trial and the licence check, through Authorize.authorize() as GameScreen.nextScene calls
 * it. The first test starts the program; the second ends it, writes a header whose trial began
 * 40 days ago and starts it again, with the stand-in of stubs/ and then without any server.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LicenceTest extends MidletCase {
	static final String ASK = "請按下確認鍵(功能鍵), 開始驗證您的會員身份.( 若進行網路連線檢驗, 可能需時10~20秒, 請耐心等候 )";

	@Test
	public void a_aFirstStartRunsTheTrialAndRecordsTheRun() throws Exception {
		long before = System.currentTimeMillis();
		start();
		title();
		DataInputStream header = record(1);
		assertEquals(0, header.readInt());
		long startTime = header.readLong();
		assertTrue(startTime >= before && startTime <= System.currentTimeMillis());
		assertTrue(header.readLong() >= startTime);
		assertFalse(header.readBoolean());
		assertEquals(1, header.readUnsignedByte());
	}

	@Test
	public void b_afterTheTrialTheCheckRefusesAndTheProgramEnds() throws Exception {
		title();
		press(Canvas.FIRE);
		mainMenuRow(6);
		settle(TextScreen.class);
		key(-6);
		ended();

		// 40L keeps the product in long: 40 × 86,400,000 = 3,456,000,000 ms, which is past the int
		// maximum of 2,147,483,647.
		long then = System.currentTimeMillis() - 40L * 24 * 60 * 60 * 1000;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream header = new DataOutputStream(bytes);
		header.writeInt(0);
		header.writeLong(then);
		header.writeLong(then);
		header.writeBoolean(false);
		header.writeByte(1);
		RecordStore store = RecordStore.openRecordStore("jms", false);
		store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
		store.closeRecordStore();

		Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/LicenceServer.java").redirectErrorStream(true)
				.redirectOutput(new File("target/licence-server.log")).start();
		try {
			// Wait until the port accepts, and after destroy until it refuses, so that each
			// checkEnds meets the server state it expects.
			waitFor("the licence server stand-in", () -> serving());
			checkEnds("抱歉! 您必須先申請或續訂本服務才能進入遊戲.", 10);
		} finally {
			server.destroy();
		}
		waitFor("no licence server", () -> !serving());
		checkEnds("連線異常, 請確認已啟動網路連結功能, 或請稍後再試, 謝謝!", 21);
		// The refused starts leave the in-memory start time as written and the run count at the 1
		// written.
		assertEquals(then, RecordStorage.startTime);
		assertEquals(1, RecordStorage.runCount);
	}

	/**
	 * The first dialog asks for the key press before the check; dismissing it starts the check,
	 * whose outcome message comes next.
	 */
	private static void checkEnds(String message, int result) throws Exception {
		start();
		assertEquals(ASK, dialog());
		dismiss();
		assertEquals(message, dialog());
		dismiss();
		ended();
		assertEquals(result, Authorize.authResult);
	}

	/**
	 * Any failure to connect, refused or otherwise, counts as not serving.
	 */
	private static boolean serving() {
		try {
			new Socket("localhost", 8089).close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
