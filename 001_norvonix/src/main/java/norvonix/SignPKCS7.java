/*
 * An applet that takes a signing request through open() and exposes the results through getters.
 * open() clears the shared log and replaces the response object. It rejects empty data or PAN with
 * a dialog and a "canceled" status. Otherwise it fills a WebsignerRequest and runs a
 * WebsignerPrivilegedAction under AccessController.doPrivileged with the request, the response and
 * the shared loader. Every getter reads from the current websignerResponse, so results always
 * reflect the latest call to open().
 */
package norvonix;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessController;

import javax.swing.JApplet;
import javax.swing.JOptionPane;

public class SignPKCS7 extends JApplet {
	
	private String jsSubmit = null;
	private String jsCancel = null; 
		
	WebsignerRequest websignerRequest;
	/**
	 * Created up front so the getters can be called before any open() without a
	 * NullPointerException.
	 */
	WebsignerResponse websignerResponse = new WebsignerResponse(this);
	/**
	 * A single loader instance is reused across every signing request.
	 */
	PKCS7Loader loader = new PKCS7Loader();
	
	boolean paramEnableExpiryCheck;
	String paramRegexFilterIssuerName;
	String certificateClass;
	String certificateType;	
	
	public SignPKCS7() {
		super();
	}

	@Override
	public void init() {
		super.init();
		System.out.println("Init of Applet");
	}
	
	/**
	 * The same buffer is cleared at each open() and handed to the new response, so getLogData()
	 * returns this buffer.
	 */
	StringBuffer logData = new StringBuffer();
	
	
	public void open(String uID, String tbs, String panNo, String signType, boolean expirycheck, String issuername,String certificateClass,String certificateType) {		
			System.out.println("Initiating Signing request....");
			logData.setLength(0);
			logData.append("Initiating Signing request....\n");
			// A fresh response per request means values from an earlier signing are no longer
			// visible through the getters.
			websignerResponse = new WebsignerResponse(this);
			System.out.println("checking if applet is open");
			// If the response refers to a signer window, it is hidden and disposed; any exception
			// is only printed.
			if(websignerResponse.getWebsigner()!=null){
				try {
					websignerResponse.getWebsigner().setVisible(false);					
					websignerResponse.getWebsigner().dispose();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// Whitespace-only data passes this check. When tbs or panNo is empty, the user sees a
			// dialog, the status becomes "canceled", the log is attached, and no signing is
			// attempted; tbs is checked before panNo.
			if(tbs==null || tbs.isEmpty() || tbs.equals("")){				
				JOptionPane.showMessageDialog(this,"Input data can't be empty, Please provide valid input data to sign.");
				websignerResponse.setFinalaction("canceled");
				logData.append("Input data can't be empty, Please provide valid input data to sign. \n");
				websignerResponse.setLogData(logData);
				return;
			} else if(panNo==null || panNo.isEmpty() || panNo.equals("")){
				JOptionPane.showMessageDialog(this,"PAN No can't be empty, Please provide valid PAN no to sign.");
				websignerResponse.setFinalaction("canceled");
				logData.append("PAN No can't be empty, Please provide valid PAN no to sign. \n");
				websignerResponse.setLogData(logData);
				return;
			}
			
			paramEnableExpiryCheck = expirycheck;
			paramRegexFilterIssuerName = issuername;		
			websignerRequest = new WebsignerRequest(tbs);	
			websignerRequest.setSignType(signType);
			websignerRequest.setEnableExpiryCheck(paramEnableExpiryCheck);
			websignerRequest.setCertificateType(certificateType);
			websignerRequest.setCertificateClass(certificateClass);
			websignerRequest.setPanNo(panNo);
			// The issuer filter is set only when non-blank, otherwise the request keeps null.
			if(paramRegexFilterIssuerName!=null && paramRegexFilterIssuerName.trim().length() > 0) {
				websignerRequest.setRegexFilterIssuerName(paramRegexFilterIssuerName);
			}
			websignerResponse.setLogData(logData);
			websignerResponse.setuID(uID);							
			WebsignerPrivilegedAction websignerPrivilegedAction = new WebsignerPrivilegedAction(websignerRequest,websignerResponse,loader);
			// doPrivileged runs the action with this code's own permissions instead of those of
			// less-privileged callers further up the stack. The return value is ignored; results
			// are read afterwards through websignerResponse, which the action receives.
			AccessController.doPrivileged(websignerPrivilegedAction);			
	}
	
	/**
	 * Unlike most getters here, this one returns an empty string rather than null when there is no
	 * signature.
	 */
	public String getGeneratedSignature(){
		if(websignerResponse.getSignature()!=null){
			System.out.println("signature is : "+websignerResponse.getSignature());
			return websignerResponse.getSignature();
		}
		else
			return "";
	}
	
	/**
	 * After rejected input this is "canceled"; it is null while nothing has set a final action.
	 */
	public String getFinalStatus(){
		if(websignerResponse.getFinalaction()!=null){
			return websignerResponse.getFinalaction();
		}else
			return null;
	}
	public String getuID(){
		if(websignerResponse.getuID()!=null){
			return websignerResponse.getuID();
		}else
			return null;
	}
	
	
	
	/**
	 * Returns "closed" when a window was present and dismissed, or null when there was none.
	 */
	public String closeUI(){
		if(websignerResponse.getWebsigner()!=null){
			try {
				websignerResponse.getWebsigner().setVisible(false);
				websignerResponse.getWebsigner().dispose();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "closed";
		}
		
		return null;
	}
	
	/**
	 * Returns an empty string, not null, when no common name is available.
	 */
	public String getCommonNameOfSigner(){
		if(websignerResponse.getCommonName()!=null){
			System.out.println("common name is : "+websignerResponse.getCommonName());
			return websignerResponse.getCommonName();
		}
		else
			return "";
	}
	
	public String getSerialNumber(){
		if(websignerResponse.getSerialNumber()!=null){
			return websignerResponse.getSerialNumber();
		}else
			return null;
	}
	
	public String getIssuerCommonName(){
		if(websignerResponse.getIssuerCommonName()!=null){
			return websignerResponse.getIssuerCommonName();
		}else
			return null;
	}
	
	public String getIssuedDate(){
		if(websignerResponse.getIssuedDate()!=null){
			return websignerResponse.getIssuedDate();
		}else
			return null;
	}
	
	public String getExpiryDate(){
		if(websignerResponse.getExpiryDate()!=null){
			return websignerResponse.getExpiryDate();
		}else
			return null;
	}
	
	public String getCertificateClass(){
		if(websignerResponse.getCertificateClass()!=null){
			return websignerResponse.getCertificateClass();
		}else
			return null;
	}
	
	public String getSignedDate(){
		if(websignerResponse.getSignedDate()!=null){
			return websignerResponse.getSignedDate();
		}else
			return null;
	}
	public StringBuffer getLogData(){
		if(websignerResponse.getLogData()!=null){
			return websignerResponse.getLogData();
		}else
			return null;
	}
	
	
	/**
	 * Runs one request with fixed sample values and writes the signature's bytes to a file. An
	 * empty string from getGeneratedSignature() produces an empty file rather than an exception.
	 */
	public static void main(String args[]) throws FileNotFoundException, IOException{
		
		SignPKCS7 websignerApplet = new SignPKCS7() ;
		
		websignerApplet.open("12345", "Test", "abcde1234h", "1", false, "","2|3","DSC");
		String finaloutput = websignerApplet.getGeneratedSignature();
		FileOutputStream fout = new FileOutputStream(new File("E:/DIPP.txt"));
		fout.write(finaloutput.getBytes());
		fout.close();
		
				
	}

}
