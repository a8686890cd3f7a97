package server;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/** Acts as the user in front of the dialogs, and as a web page talking to the service. */
public class Driver {

	public static final String PIN = "1234";

	/** Waits up to 20 s for a showing dialog with the title, or returns null. */
	public static Dialog waitFor(String title) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			for (Window window : Window.getWindows()) {
				if (window instanceof Dialog && window.isShowing() && title.equals(((Dialog) window).getTitle())) {
					return (Dialog) window;
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

	public static <T> T find(Container container, Class<T> type, String text) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component) && (text == null || text.equals(((AbstractButton) component).getText()))) {
				return type.cast(component);
			}
			if (component instanceof Container) {
				T found = find((Container) component, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** In the background: enters the PIN in the signing dialog, loads, picks the first row and presses the button. */
	public static void sign(String pin, String button) {
		background(() -> {
			Dialog dialog = waitFor("Sign");
			SwingUtilities.invokeAndWait(() -> {
				find(dialog, JPasswordField.class, null).setText(pin);
				find(dialog, AbstractButton.class, "Load").doClick();
			});
			SwingUtilities.invokeAndWait(() -> {
				JTable table = find(dialog, JTable.class, null);
				if (dialog.isDisplayable() && table.getRowCount() > 0) {
					table.setRowSelectionInterval(0, 0);
					find(dialog, AbstractButton.class, button).doClick();
				}
			});
			return null;
		});
	}

	/** In the background: closes the next message box. */
	public static void closeMessage() {
		background(() -> {
			waitFor("Message").dispose();
			return null;
		});
	}

	interface Step {
		Object run() throws Exception;
	}

	static void background(Step step) {
		new Thread(() -> {
			try {
				step.run();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
	}

	/** The content of a Base64 PKCS#7 signature, as openssl reads it after checking the signature. */
	public static String verify(String signature) throws Exception {
		File file = File.createTempFile("signature", ".p7");
		Files.write(file.toPath(), Base64.getDecoder().decode(signature.trim()));
		Process openssl = new ProcessBuilder("openssl", "cms", "-verify", "-noverify", "-inform", "DER", "-in",
				file.getPath()).start();
		String content = new String(openssl.getInputStream().readAllBytes());
		return openssl.waitFor() == 0 ? content : null;
	}

	/** A web page's connection to the service; the service's replies queue up. */
	public static class Client extends WebSocketClient {
		BlockingQueue<String> messages = new LinkedBlockingQueue<String>();

		public Client(int port) throws Exception {
			super(new URI("ws://localhost:" + port));
			connectBlocking();
		}

		public String next() throws InterruptedException {
			return messages.poll(30, TimeUnit.SECONDS);
		}

		@Override
		public void onMessage(String message) {
			messages.add(message);
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
		}

		@Override
		public void onError(Exception ex) {
			ex.printStackTrace();
		}
	}
}
