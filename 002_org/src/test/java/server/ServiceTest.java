/*
 * Starts the service window once for the class and talks to it over WebSocket as a page would. The
 * tests check the greeting and the console, a request with no body, the move to another port when
 * the first is taken, and that dropping the connection closes an open signing dialog.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;

import org.junit.BeforeClass;
import org.junit.Test;

public class ServiceTest {

	static ServerUI ui;

	@BeforeClass
	public static void startService() throws Exception {
		ui = new ServerUI();
		ui.setVisible(true);
		ui.restartServer(ChatServer.ports[0]);
		// Gives the server time to listen before the first client connects.
		Thread.sleep(1000);
	}

	@Test
	public void handshakeAndConsole() throws Exception {
		Driver.Client client = new Driver.Client(1585);
		// The first message after connecting is the greeting, carrying the port and version.
		assertEquals("status = success\nport = 1585\nversion = 2.6\nID = gstnInfy", client.next());
		// Console lines arrive through invokeLater, so the test waits before reading the text
		// area.
		Thread.sleep(500);
		assertTrue(ui.consoleArea.getText().contains("Starting server on port 1585\n"));
		assertTrue(ui.consoleArea.getText().contains("127.0.0.1 connected to the server\n"));
	}

	@Test
	public void emptyRequest() throws Exception {
		Driver.Client client = new Driver.Client(1585);
		// Discards the greeting.
		client.next();
		client.send("");
		assertEquals("error - request is null", client.next());
	}

	@Test
	public void takenPortFallsBackToNext() throws Exception {
		// A second server started on the same first port, while the first still runs, is expected
		// to answer on 2095.
		new ServerUI().restartServer(ChatServer.ports[0]);
		Thread.sleep(1000);
		assertEquals("status = success\nport = 2095\nversion = 2.6\nID = gstnInfy", new Driver.Client(2095).next());
	}

	@Test
	public void disconnectClosesSigningDialog() throws Exception {
		Driver.Client client = new Driver.Client(1585);
		client.next();
		// No PIN is entered, so the dialog stays open while the connection drops.
		client.send("action=sign\nuniqueId=7\ntobesigned=Test\npanNo=abcde1234h\ncerttype=DSC\ncertclass=2|3");
		Dialog dialog = Driver.waitFor("Sign");
		assertNotNull(dialog);
		// The page goes away: its connection drops while the dialog is open.
		client.getConnection().closeConnection(1006, "page closed");
		Thread.sleep(1000);
		// The service is expected to have disposed the dialog within the second.
		assertFalse(dialog.isShowing());
	}
}
