package norvonix;

import javax.swing.JDialog;

/**
 * Outcome of one signing request: the final action ("success", "failed" or "canceled"), the
 * signature and the signer's certificate details, filled in by WebsignerPrivilegedAction.
 */
public class WebsignerResponse {

	// The signing dialog; shared so that a new open, or closeUI, closes the one still showing.
	static JDialog websigner;

	String finalaction;
	StringBuffer logData;
	String uID;
	String signature;
	String commonName;
	String serialNumber;
	String issuerCommonName;
	String issuedDate;
	String expiryDate;
	String certificateClass;
	String signedDate;

	// SignPKCS7 hands itself in; nothing here needs it.
	public WebsignerResponse(SignPKCS7 owner) {
	}

	public JDialog getWebsigner() {
		return websigner;
	}
	public String getFinalaction() {
		return finalaction;
	}
	public void setFinalaction(String finalaction) {
		this.finalaction = finalaction;
	}
	public StringBuffer getLogData() {
		return logData;
	}
	public void setLogData(StringBuffer logData) {
		this.logData = logData;
	}
	public String getuID() {
		return uID;
	}
	public void setuID(String uID) {
		this.uID = uID;
	}
	public String getSignature() {
		return signature;
	}
	public String getCommonName() {
		return commonName;
	}
	public String getSerialNumber() {
		return serialNumber;
	}
	public String getIssuerCommonName() {
		return issuerCommonName;
	}
	public String getIssuedDate() {
		return issuedDate;
	}
	public String getExpiryDate() {
		return expiryDate;
	}
	public String getCertificateClass() {
		return certificateClass;
	}
	public String getSignedDate() {
		return signedDate;
	}
}
