/*
 * Turns a property set describing a signing request into a text reply by driving one SignPKCS7
 * instance created in the constructor. pdfSign passes the request fields to its open call and
 * reads its final status. On any status other than canceled or failed, it builds a multi-line
 * reply from the signer's getters. The signer's log is then appended to the caller's buffer, and
 * the whole buffer is appended to a file in the working directory. closeUI forwards to the same
 * signer instance.
 */
package org.dalvetix;

import norvonix.SignPKCS7;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class HandleRequest {
    /**
     * Kept between calls, but every path through pdfSign assigns it before returning: canceled,
     * failed, success, or an exception in the outer try.
     */
    String response = "";
    SignPKCS7 pkcs7;
    public HandleRequest() {
        pkcs7 = new SignPKCS7();
    }
    public String pdfSign(Properties details, StringBuffer logData) {
        System.out.println("inside pdfsign");
        logData.append("inside pdfsign \n");
        String uID = details.getProperty("uniqueId");
        String tbs = details.getProperty("tobesigned");
        String panNo = details.getProperty("panNo");
        String certtype = details.getProperty("certtype");
        String certclass = details.getProperty("certclass");
        // parseBoolean is true only for "true" in any case, so a missing or misspelled property
        // turns the expiry check off.
        boolean ExpiryCheck = Boolean.parseBoolean(details.getProperty("expirycheck"));
        String IssuerName = details.getProperty("certdetails");
        String signType = details.getProperty("signtype");
        try {            
            pkcs7.open(uID, tbs, panNo, signType, ExpiryCheck, IssuerName, certclass, certtype);
            String finalstatus = pkcs7.getFinalStatus();
            // A null status throws NullPointerException here, which the outer catch turns into
            // "signing failed".
            if (finalstatus.equalsIgnoreCase("canceled")) {
                response = "signing canceled";
            } else if (finalstatus.equalsIgnoreCase("failed")) {
                response = "signing failed";
            } else {
                System.out.println("getting signature value");
                pkcs7.getGeneratedSignature();
                // Each field goes on its own line as "name= value", from "signature= ..." down to
                // "uniqueID= ...", so the reply can be split on newlines.
                response = "signature= " + pkcs7.getGeneratedSignature() + "\n" + "SerialNo= " + pkcs7.getSerialNumber() + "\nCommonName= " + pkcs7.getCommonNameOfSigner() + "\nIssuerName= " + pkcs7.getIssuerCommonName() + "\nIssuedDate= " + pkcs7.getIssuedDate() + "\nExpiryDate= " + pkcs7.getExpiryDate() + "\nCertClass= " + pkcs7.getCertificateClass() + "\nSigningTime= " + pkcs7.getSignedDate() + "\nuniqueID= " + pkcs7.getuID();
            }           
            // Kept in its own try so that a failure while collecting or writing the log cannot
            // replace a reply that has already been built.
            try{
                StringBuffer sb = pkcs7.getLogData();
                logData.append(sb);
                System.out.println("logData.... "+logData);
               	writeLog(new String(logData));      
            }catch(Exception ee){
                ee.printStackTrace();
            }		
        } catch (Exception e) {
            e.printStackTrace();
            response = "signing failed";
        }
        return response;
    }

    public String closeUI() {
        return pkcs7.closeUI();
    }
    
    public void writeLog(String message){
		
            try{
           
                // The file sits in the JVM's current working directory, so its location depends on
                // where the process was started.
                String logPath=System.getProperty("user.dir")+File.separator+"emsigner.log";
                File logFile=new File(logPath);
                if(!logFile.exists()){
                    logFile.createNewFile();
                }
                // Append mode adds each request's log after earlier ones; the text is encoded with
                // the platform default charset and followed by a newline.
                FileOutputStream fos=new FileOutputStream(logFile, true);
                fos.write(message.getBytes());
                fos.write("\n".getBytes());
                fos.close();       
            }catch(Exception ex){
                // Write errors are printed and swallowed, so logging never fails a signing call.
                System.out.println("Error in writing log - "+ex.getLocalizedMessage()); 
            }
	}

    public static void main(String[] args) throws IOException {

    }
}
