/*
 * Sends sign requests to a fresh service through one shared client, with the methods run in name
 * order so the wrong PIN comes first. Most tests start Driver helpers on background threads before
 * sending, so the helpers act on whatever dialog or message box the request opens while the test
 * blocks in client.next() for the reply. Replies are "signing failed", "signing canceled", or
 * properties holding the signature and certificate details.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Signing requests sent to the service as a web page would; the wrong PIN goes first, before any login. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SignServiceTest {

	/**
	 * tobesigned comes last so each test can append its data; certdetails "Class 3" with classes
	 * "2|3" is expected to leave only the class3 certificate.
	 */
	static final String REQUEST = "action=sign\nuniqueId=42\npanNo=abcde1234h\ncerttype=DSC\ncertclass=2|3\nexpirycheck=true\ncertdetails=Class 3\nsigntype=1\ntobesigned=";

	static Driver.Client client;

	@BeforeClass
	public static void startService() throws Exception {
		new ServerUI().restartServer(ChatServer.ports[0]);
		// Gives the server time to listen before the client connects.
		Thread.sleep(1000);
		client = new Driver.Client(1585);
		// Discards the greeting.
		client.next();
	}

	@Test
	public void a_wrongPinFails() throws Exception {
		// The wrong PIN makes load fail and close the dialog, so Driver.sign finds it no longer
		// displayable and skips the Sign click.
		Driver.sign("0000", "Sign");
		client.send(REQUEST + "Test data");
		assertEquals("signing failed", client.next());
	}

	@Test
	public void b_cancelAfterSignWithoutChoice() throws Exception {
		client.send(REQUEST + "Test data");
		Dialog dialog = Driver.waitFor("Sign");
		// With nothing loaded and no row selected, the click opens a modal message box;
		// invokeLater keeps the test thread free to close it.
		SwingUtilities.invokeLater(() -> Driver.find(dialog, AbstractButton.class, "Sign").doClick());
		Driver.waitFor("Message").dispose();
		assertTrue(dialog.isShowing());
		// Cancel only disposes the dialog, so the response keeps the "canceled" set at the start
		// of run().
		SwingUtilities.invokeLater(() -> Driver.find(dialog, AbstractButton.class, "Cancel").doClick());
		assertEquals("signing canceled", client.next());
	}

	@Test
	public void c_signs() throws Exception {
		File log = new File(System.getProperty("user.dir"), "emsigner.log");
		// Deleted first so the later check sees only this run's log.
		log.delete();
		Driver.sign(Driver.PIN, "Sign");
		client.send(REQUEST + "Test data");
		Properties reply = new Properties();
		// The reply is in properties format, one key = value per line.
		reply.load(new StringReader(client.next()));

		assertEquals("Test data", Driver.verify(reply.getProperty("signature")));
		assertEquals("Class 3 Signer abcde1234h", reply.getProperty("CommonName"));
		// For the token's class3 certificate the issuer and subject common names are equal.
		assertEquals("Class 3 Signer abcde1234h", reply.getProperty("IssuerName"));
		assertEquals("3", reply.getProperty("CertClass"));
		assertEquals("42", reply.getProperty("uniqueID"));
		for (String key : new String[] { "SerialNo", "IssuedDate", "ExpiryDate", "SigningTime" }) {
			assertNotNull(key, reply.getProperty(key));
		}
		// The "Signed with class3" line comes from sign()'s log entry and shows that the log
		// buffer reaches emsigner.log in the working directory.
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("Signed with class3"));
	}

	@Test
	public void d_emptyDataIsRefused() throws Exception {
		// Started before sending: the request with empty data is expected to raise a message box,
		// and closing it leads to the canceled reply.
		Driver.closeMessage();
		client.send(REQUEST);
		assertEquals("signing canceled", client.next());
	}
}
