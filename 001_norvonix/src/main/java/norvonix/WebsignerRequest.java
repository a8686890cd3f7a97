/*
 * Holds the parameters of one signing request. The data to sign is fixed at construction, and the
 * other settings are set through setters. SignPKCS7.open() fills it before passing it to the
 * privileged action.
 */
package norvonix;

public class WebsignerRequest {


	/**
	 * This field has no setter, so the data to sign cannot change after construction.
	 */
	String tbs;
	String tbd;
	String signType;
	boolean enableExpiryCheck;
	/**
	 * Stays null unless open() received a non-blank issuer filter.
	 */
	String regexFilterIssuerName;
	private String certificateType;
	private String certificateClass;
	/**
	 * Neither certificateDetails nor tbd is set by open(), so any value here comes from another
	 * caller.
	 */
	private String certificateDetails;
	String panNo;
	
	
	public String getPanNo(){
		return panNo;
	}
	public void setPanNo(String pan_No){
		this.panNo = pan_No;
	}
	
	
	public String getSignType() {
		return signType;
	}
	public void setSignType(String signType) {
		this.signType = signType;
	}
	public void setTbd(String tbd){
		this.tbd = tbd;
	}
	public String getTbd(){
		return tbd;
	}
	
	public void setCertificateDetails(String certificateDetails){
		this.certificateDetails = certificateDetails;
	}
	public String getCertificateDetails(){
		return certificateDetails;
	}
	public WebsignerRequest(String tbs) {
		this.tbs = tbs;
	}
	public String getTbs() {
		return tbs;
	}
	public String getRegexFilterIssuerName() {
		return regexFilterIssuerName;
	}
	public boolean isEnableExpiryCheck() {
		return enableExpiryCheck;
	}
	public void setEnableExpiryCheck(boolean enableExpiryCheck) {
		this.enableExpiryCheck = enableExpiryCheck;
	}
	public void setRegexFilterIssuerName(String regexFilterIssuerName) {
		this.regexFilterIssuerName = regexFilterIssuerName;
	}


	public String getCertificateType() {
		return certificateType;
	}
	public void setCertificateType(String certificateType) {
		this.certificateType = certificateType;
	}
	public String getCertificateClass() {
		return certificateClass;
	}
	public void setCertificateClass(String certClass) {
		this.certificateClass = certClass;
	}
}
