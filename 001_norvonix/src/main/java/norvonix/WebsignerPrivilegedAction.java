/*
 * Builds the dialog in run() and wires its buttons to load(), sign() and fail(). Each of these
 * writes its outcome into the shared WebsignerResponse and ends by disposing the dialog, which
 * releases run(). load() opens the LinuxStore held by the PKCS7Loader with the typed PIN, then
 * fills both the table model and the aliases list from one TableEntriesBean, so table row i and
 * aliases.get(i) name the same certificate. sign() depends on that pairing and on load() having
 * opened the store first.
 */
package norvonix;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionListener;
import java.security.PrivilegedAction;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import norvonix.sign.KeystoreEntry;
import norvonix.sign.LinuxStore;
import norvonix.sign.TableEntriesBean;
import norvonix.sign.Util;

import org.apache.commons.codec.binary.Base64;

import emas.sign.PKCS7sign1;

/**
 * Shows the modal signing dialog: the user enters the token PIN and loads the certificates that
 * pass the request's filters, then signs the request's data with the chosen one. The response
 * stays "canceled" unless signing ends in "success" or "failed".
 */
public class WebsignerPrivilegedAction implements PrivilegedAction<Object> {

	WebsignerRequest request;
	WebsignerResponse response;
	PKCS7Loader loader;
	JDialog dialog;
	JPasswordField pinField = new JPasswordField(12);
	/**
	 * Cells are read-only, so a double-click only selects a row and never starts an edit; the four
	 * columns match the four values in each row Util builds.
	 */
	DefaultTableModel model = new DefaultTableModel(new Object[] { "Common name", "Issuer", "Valid to", "Class" }, 0) {
		@Override
		public boolean isCellEditable(int row, int column) {
			return false;
		}
	};
	JTable table = new JTable(model);
	/**
	 * Null until a load succeeds; afterwards its order follows the table rows one for one.
	 */
	List<String> aliases;

	public WebsignerPrivilegedAction(WebsignerRequest request, WebsignerResponse response, PKCS7Loader loader) {
		this.request = request;
		this.response = response;
		this.loader = loader;
	}

	@Override
	public Object run() {
		// Set before anything else so that closing the window or pressing Cancel, which only
		// dispose the dialog, leave the request "canceled".
		response.setFinalaction("canceled");
		dialog = new JDialog((Frame) null, "Sign", true);
		// Kept in the static field so that another request or closeUI can close this dialog.
		WebsignerResponse.websigner = dialog;
		JButton load = new JButton("Load");
		JButton sign = new JButton("Sign");
		JButton cancel = new JButton("Cancel");
		ActionListener loadAction = e -> load();
		load.addActionListener(loadAction);
		// Pressing Enter in the PIN field runs the same load as the Load button.
		pinField.addActionListener(loadAction);
		sign.addActionListener(e -> sign());
		cancel.addActionListener(e -> dialog.dispose());
		JPanel top = new JPanel();
		top.add(new JLabel("PIN"));
		top.add(pinField);
		top.add(load);
		JPanel bottom = new JPanel();
		bottom.add(sign);
		bottom.add(cancel);
		dialog.add(top, BorderLayout.NORTH);
		dialog.add(new JScrollPane(table), BorderLayout.CENTER);
		dialog.add(bottom, BorderLayout.SOUTH);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		// Modal: returns once the dialog is disposed by Sign, Cancel, a failure or closeUI.
		dialog.setVisible(true);
		return null;
	}

	void load() {
		LinuxStore store = loader.store;
		// Any status other than "success" fails the whole request and closes the dialog, so a
		// wrong PIN ends the request rather than allowing a retry.
		String status = store.init(pinField.getPassword(), response.getLogData());
		if (!"success".equals(status)) {
			fail("Token could not be opened - " + status);
			return;
		}
		TableEntriesBean entries = store.getTableEntries(request.getCertificateDetails(), request.isEnableExpiryCheck(),
				request.getRegexFilterIssuerName(), request.getCertificateType(), request.getCertificateClass(), response.getLogData());
		// A null result and an empty one both end the request as failed.
		if (entries == null || entries.getAliases().isEmpty()) {
			fail("No certificate on the token matches the request");
			return;
		}
		aliases = entries.getAliases();
		// Clears rows from an earlier load before adding, keeping row indexes aligned with the new
		// aliases list.
		model.setRowCount(0);
		for (Object[] row : entries.getRows()) {
			model.addRow(row);
		}
	}

	void sign() {
		// The view index; no sorter is set on the table, so it equals the model index used for
		// aliases.
		int row = table.getSelectedRow();
		// -1 when nothing is selected, including before any load; the dialog stays open so the
		// user can pick a row.
		if (row < 0) {
			JOptionPane.showMessageDialog(dialog, "Please select a certificate to sign with.");
			return;
		}
		try {
			// The selected row maps straight to its alias through the pairing made in load().
			String alias = aliases.get(row);
			KeystoreEntry entry = loader.store.getKeyStoreEntry(alias);
			X509Certificate cert = entry.getCertificate();
			// Any exception from here on lands in the catch and fails the request, so no partial
			// response is marked "success".
			byte[] pkcs7 = new PKCS7sign1().generatePKCS7(alias, entry.getPrivateKey(), request.getTbs(), cert,
					entry.getCertificateChain(), loader.store.getInitProvider(), true, response.getLogData());
			SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			response.signature = Base64.encodeBase64String(pkcs7);
			response.commonName = Util.getCommonName(cert.getSubjectX500Principal().getName());
			// The serial is written as upper-case hex, e.g. 255 becomes "FF".
			response.serialNumber = cert.getSerialNumber().toString(16).toUpperCase();
			response.issuerCommonName = Util.getCommonName(cert.getIssuerX500Principal().getName());
			response.issuedDate = format.format(cert.getNotBefore());
			response.expiryDate = format.format(cert.getNotAfter());
			response.certificateClass = Util.getCertificateClass(cert);
			// The signing time is the local clock at this moment, in the same format as the
			// certificate dates.
			response.signedDate = format.format(new Date());
			// Set only after every field is filled, and before dispose, so run() returns with a
			// complete response.
			response.setFinalaction("success");
			response.getLogData().append("Signed with " + alias + "\n");
			dialog.dispose();
		} catch (Exception e) {
			// The stack trace goes to stderr, while the short exception text reaches the log
			// through fail.
			e.printStackTrace();
			fail("Signing failed - " + e);
		}
	}

	/**
	 * Marks the request failed, appends the reason as one log line and closes the dialog; every
	 * caller returns right after.
	 */
	void fail(String reason) {
		response.setFinalaction("failed");
		response.getLogData().append(reason + "\n");
		dialog.dispose();
	}
}
