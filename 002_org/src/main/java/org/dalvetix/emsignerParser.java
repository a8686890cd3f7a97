/*
 * Entry point for text requests: ParseRequest reads the request as Java properties. When action
 * equals sign in any case, it hands them, with a log buffer, to a single HandleRequest. Requests
 * with any other action get an empty reply. Both the buffer and the HandleRequest are fields
 * reused across calls, and closeUI reaches the same HandleRequest. decryptData is a separate
 * AES/CBC helper that main runs on a sample value.
 */
package org.dalvetix;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.java_websocket.util.Base64;

public class emsignerParser {
    HandleRequest handleRequest = new HandleRequest();
    /**
     * Reused for every request: ParseRequest clears it first, then it collects this class's lines,
     * HandleRequest's lines and the signer's log before being written out.
     */
    StringBuffer logData =new StringBuffer();
    public String ParseRequest(String request) {
        // Only null and zero-length input get the error string; a request of just spaces is parsed
        // and yields an empty reply.
        if(request!=null && !request.isEmpty()){
       String response = "";
        try {
            // Clearing first means the log written for a request holds only that request's lines.
            logData.setLength(0);
            Date date = new Date();
            System.out.println("Date " + date);
            logData.append("Date "+date+"\n");            
            System.out.println("inside parse method");
            logData.append("inside parse method \n");
            Properties property = new Properties();
            // Properties.load reads the bytes as ISO-8859-1 and accepts '=' or ':' separators. For
            // example, "action=sign\nuniqueId=42" gives action "sign" and uniqueId "42".
            InputStream is = new ByteArrayInputStream(request.getBytes());
            property.load(is);
            String action = property.getProperty("action");
            // Putting the constant first means a request with no action key returns "" instead of
            // throwing.
            if ("sign".equalsIgnoreCase(action)) {
                response = pdfSign(property, logData);
            }
        } catch (IOException ex) {
            // A malformed request is only printed, so the reply stays "".
            ex.printStackTrace();

        }
        return response;
        }else{
            return "error - request is null";
        }
    }
    public String closeUI() {
        return handleRequest.closeUI();
    }

    /**
     * Decodes Base64 input and decrypts it with AES in CBC mode with PKCS5 padding, using a key
     * and IV decoded from the constants below. Returns the plaintext bytes, or null when decoding,
     * cipher setup or unpadding throws.
     */
    public byte[] decryptData(String encryptedData){		
        try {		     
        byte[] encBytes = Base64.decode(encryptedData);		          
        byte[] key = Base64.decode("+jkIuBzeNhigGYHj1cq+fp7Goj8L1cCJxq20n5L3CRI=");		        
        byte[] iv = Base64.decode("lvfWIMr3Lc9gSMHcuMIuxw==");		        
        SecretKeySpec secret = new SecretKeySpec(key, "AES");		        
        AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);		        
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");		      
        cipher.init(Cipher.DECRYPT_MODE, secret, ivSpec);		        
        // doFinal strips the padding. Input whose length is not a multiple of 16 bytes, or whose
        // padding does not check out, throws and ends in the null return.
        return cipher.doFinal(encBytes);		        
	} catch (Exception ex) {        		
            ex.printStackTrace();		
	}		
        return null;	
    }

    private String pdfSign(Properties property, StringBuffer logData) {
        return handleRequest.pdfSign(property, logData);
    }
    public static void main(String[] args){
       String encryptedData = "sL/2XEYIZV2XnDciA07icQqcbfbW0sIIwkuoQj0HisLgDOrImrdgaWmcFv6XhbGq0/AjlBnRGBjG7LPukNo8fA5G70ShIX7l04drCcMDHCd7mdDNFFDL++m+xmViHnBLnFurGMtCyDgf2nXiv4akv0RDF4U19KYlz+pTbcdg9UkzEIPGMUYnQU1ZbpqnHT7y88WGHZcUHchj+bKg8Zcx8Z4TNltXdPqjelxBgvAnK7OQrxD5r0SHKE3pd+BQwVtAl3zT0R8mh/RBQfIOMK8nDLF7H4v0mEmpFrpQNDBahsKXX7oeclvQGOY6t/APj/Py1a6dDMU/gh80ac5gcTkyJUX/H5MhcpFReYmL6hadA8QTHej5/Fckm5vQPtMd7vL6qDntHDIw3EH4lbLYicpUADWmffXBfwv29vpoahvNV8/j6X/CINnfjiVKXB8wOJIKQGJBu+xXAwjY4dNnN5YlTduAm+Ovm+/QZorTu/TZFYATunNRmTwxXb0Yuv5WIjRnmiPBrKpeI13LtERaMfiLwzqNbPxz2aCCvcrRC+srzgPabJHK6Fkfvt+5TF4QGmr4QLCtQ8rUSk782uC2rfioghRQgxrIxu3EGFzrJ17xfWP9KE1OtD5SlYzSu+ZMdRz4H9FnhteNPUopB1o6vUX4iYchGmUoehiD13FY57nBzNtUKVcBF5FHuyowc8x3uODe";
       emsignerParser parser = new emsignerParser(); 	
       byte[] data = parser.decryptData(encryptedData);
        System.out.println(new String(data));
       
   } 
}
