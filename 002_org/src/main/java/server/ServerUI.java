/*
 * Opens a window whose text area mirrors every line given to println, and starts a ChatServer on
 * the first entry of ChatServer.ports. ChatServer receives this window, and the tests show its
 * connection messages appearing in the console.
 */
package server;

import java.net.UnknownHostException;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The service's window: starts ChatServer and shows its console lines.
 */
public class ServerUI extends JFrame {

	JTextArea consoleArea = new JTextArea(20, 60);

	public ServerUI() {
		super("Signing service");
		consoleArea.setEditable(false);
		add(new JScrollPane(consoleArea));
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		pack();
	}

	public void println(String line) {
		System.out.println(line);
		// Swing components are updated on the event thread, so the append is queued there, while
		// the stdout copy is written at once.
		SwingUtilities.invokeLater(() -> consoleArea.append(line + "\n"));
	}

	public void restartServer(int port) {
		println("Starting server on port " + port);
		try {
			// Only UnknownHostException is caught and printed to the console; any other exception
			// from start() propagates to the caller.
			new ChatServer(port, this).start();
		} catch (UnknownHostException e) {
			println("Failed to start server in port " + port + " - " + e);
		}
	}

	public static void main(String[] args) {
		ServerUI ui = new ServerUI();
		ui.setVisible(true);
		ui.restartServer(ChatServer.ports[0]);
	}
}
