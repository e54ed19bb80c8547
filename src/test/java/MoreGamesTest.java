import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The main menu's "more games" entry ends the program, as the exit that closes GameTest does, so it
 * runs in a JVM of its own.
 */
public class MoreGamesTest {

	@BeforeClass
	public static void startGame() throws Exception {
		GameTest.startGame();
	}

	@Test
	public void moreGamesHandsTheLinkToTheDeviceAndEndsTheProgram() throws Exception {
		// The headless emulator reports the link of platformRequest as a message.
		final Vector messages = new Vector();
		// Added before the key press, so a message sent while the program ends is still caught.
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				messages.addElement(text);
			}
		});
		GameTest.moveTo(156);
		GameTest.press('5');
		GameTest.assertEnded();
		// The message may come after the end, so poll every 50 ms for up to 10 s.
		long end = System.currentTimeMillis() + 10000;
		while (messages.isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertTrue(messages.contains("MIDlet requests that the device handle the following URL: http://127.0.0.1/"));
	}
}
