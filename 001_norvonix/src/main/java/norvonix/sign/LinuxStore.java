/*
 * Finds a PKCS#11 smart-card token on Linux by trying a fixed sequence of native libraries through
 * the JDK's SunPKCS11 provider. It then serves certificates, aliases and private keys from the key
 * store it opened. init must run first: it stores the PIN, builds a provider from an in-memory
 * configuration for each library in turn, and keeps the first provider and key store whose load
 * succeeds. getTableEntries reopens a key store from that provider with the same PIN and records
 * its aliases, while getPrivateKey, getCertificate and getKeyStoreEntry all read from the last
 * loaded store. Most failures end in a null or "fail" result plus printed or logged text.
 */
package norvonix.sign;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;

/**
 * Instances are stateful: the fields below carry the PIN, the provider and the loaded store from
 * init to the other methods, so the same instance must be used for init and for the later lookups.
 */
public class LinuxStore {
/**
 * "PKCS11" is the key store type registered by the SunPKCS11 provider; both init and
 * getTableEntries request it from a specific provider instance rather than by global lookup.
 */
private static String keyStoreType = "PKCS11";
    private List<String> aliasesList = null;
    /**
     * Last store that loaded successfully, set by init or getTableEntries; every lookup method
     * reads it, so one of those must have succeeded first.
     */
    private KeyStore loadedKeyStore = null;
    
    /**
     * Written only by getTableEntries; init works with a local variable of the same name instead.
     */
    KeyStore keystore=null;
    /**
     * PIN captured by init and reused for every load, including later getTableEntries calls; the
     * caller's array is kept by reference, so clearing it afterwards changes what later loads
     * send.
     */
    char[] pin=null;

/**
 * Set true before each library attempt and back to false when that attempt fails, so each later
 * block runs only after the previous one failed; it stays true after a success, so a repeated init
 * call skips every block and returns the earlier status.
 */
boolean tokenpresent=false;
Provider initProvider=null;

String pkcs11ConfigSettings;
String pkcs11ConfigSettingsWs;

byte[] pkcs11ConfigBytes;
ByteArrayInputStream confStream;

byte[] pkcs11ConfigBytesWs;
ByteArrayInputStream confStreamWs;

/**
 * Provider from the most recent attempt in init; after a failed load it can still hold the
 * provider whose key store failed, and getTableEntries uses whatever is stored here.
 */
Provider pkcs11Provider = null;
/**
 * "success" or "fail" from the last attempt in init; null until an attempt has run.
 */
String status=null;




     public Provider getInitProvider(){return initProvider;}
 
    /**
     * Opens a fresh key store from the provider chosen by init with the stored PIN, then lets Util
     * build the table from it using the given filters. On success the aliases and the new store
     * replace the saved ones. A CertificateException from load prints a stack trace and returns
     * null at once; any other failure also prints a stack trace and returns null, leaving the
     * earlier saved state untouched.
     */
    public TableEntriesBean getTableEntries(String certDetails, boolean enableExpiryCheck, String regexFilterIssuerName, String certType, String certClass,StringBuffer logData) {

        try {

           
            //Loading.
            keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);
            try {
                // PKCS#11 key stores take a null stream, because the data lives on the token; the
                // PIN logs into it.
                keystore.load(null, pin);
            } catch (CertificateException ex) {
                ex.printStackTrace();
                return null;
            }

            TableEntriesBean tableEntries = Util.getTableEntries(certDetails, keystore, enableExpiryCheck, regexFilterIssuerName, certType, certClass);

            // Saved only after Util returns, so a failure leaves aliasesList and loadedKeyStore
            // from the previous call.
            aliasesList = tableEntries.getAliases();
            loadedKeyStore = keystore;
            return tableEntries;
        } catch (IOException ex) {
             ex.printStackTrace();
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        } catch (KeyStoreException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
           e.printStackTrace();
        }
        return null;
    }

     /**
      * Looks the alias up in loadedKeyStore with a null password, relying on the token login done
      * with the PIN during load. Returns null when the alias has no key. It also returns null when
      * the entry is not a private key, because the cast's ClassCastException is caught by the
      * generic handler, and when loadedKeyStore is still null, through the caught
      * NullPointerException.
      */
     public PrivateKey getPrivateKey(String alias) {
        try {
            Key key = loadedKeyStore.getKey(alias, null);
            if (key == null) {
                return null;
            }
            return (PrivateKey) key;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Tries candidate libraries in a fixed order (two vendor libraries, a third library on slot 1,
     * then a fourth library on slots 0 through 3) and returns "success" as soon as one key store
     * loads with the PIN. If every attempt fails it returns "fail". If a failure message is the
     * "load failed" literal, that string is returned and no later library is tried. Progress and
     * error text go both to standard output and to logData.
     */
    public String init(char[] password, StringBuffer logData) {


       System.out.println("inside init");
       logData.append("inside init \n");
        // Stored before any attempt, so it stays set even when every load fails.
        pin = password;
        KeyStore keystore = null;
        String errormsg=null;
       System.out.println("Loading inside Linux Store....");
       logData.append("Loading inside Linux Store....\n");
        /***********************Watchdata code started here*******************************************************/

        if (tokenpresent == false) {
            // Marks an attempt in progress; the catch below resets it so that the next candidate
            // block can run.
            tokenpresent = true;

            System.out.println("Loading windows store inside Linux for watchdata...");
            logData.append("Loading windows store inside Linux for watchdata...\n");
           
            // SunPKCS11 configuration giving a provider name and the native library path; it is
            // built in memory instead of read from a file.
            pkcs11ConfigSettings = "name = SmartCard\n"
                    + "library =/usr/lib/WatchData/dalveTix_3.4.3/lib/libwdpkcs_dalveTix_343.so";
           
            System.out.println("Configuration settings. \n" + pkcs11ConfigSettings);
             logData.append("Configuration settings. \n" + pkcs11ConfigSettings + "\n");

            // getBytes uses the platform default charset; the text is plain ASCII, so the bytes
            // match under common charsets.
            pkcs11ConfigBytes = pkcs11ConfigSettings.getBytes();
            confStream = new ByteArrayInputStream(pkcs11ConfigBytes);

            pkcs11Provider = null;
            
            try {

                // The JDK's SunPKCS11 provider is configured from the text itself ("--" marks inline
                // configuration rather than a file name). This loads the native library, so a missing
                // library file fails here, before any key store exists, and the catch treats it like
                // a failed load.
                pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);

               keystore = KeyStore.getInstance(keyStoreType,
                        pkcs11Provider);
                // A wrong PIN or an absent token makes this step or the ones above throw; that
                // exception's message is what errormsg captures.
                keystore.load(null, pin);
                loadedKeyStore = keystore;
                initProvider = pkcs11Provider;
                status = "success";
                return status;

            } catch (Exception e) {
                status = "fail";
                tokenpresent = false;
    
                System.out.println("Failed for Watchdata check in Linux - " + e);
                logData.append("Failed for Watchdata check in Linux - " + e + "\n");
            // getMessage can return null; in that case the "load failed" check below does not
            // match and the next library is tried.
            errormsg=e.getMessage();   
           System.out.println("error msg==>>" + errormsg);              
            logData.append("error msg==>>" + errormsg + "\n");
            }
        }
        System.out.println("check==>>" + errormsg);
        logData.append("check==>>" + errormsg + "\n");
        // When errormsg is the "load failed" literal, that message is returned and no further
        // library is tried.
        if (errormsg == "load failed") {

            System.out.println("returning status");
            logData.append("returning status \n");
            return errormsg;
        }
        
       if (tokenpresent == false) {
            // Second candidate, the same steps with another library; reached only when the first
            // attempt reset tokenpresent.
            tokenpresent = true;

            System.out.println("Loading windows store inside Linux for trustkey...");

            logData.append("Loading windows store inside Linux for trustkey...\n");
            
            pkcs11ConfigSettings = "name = SmartCard\n"
                    + "library =/usr/lib/WatchData/TRUSTKEY/lib/libwdpkcs_TRUSTKEY.so";
           
            System.out.println("Configuration settings. \n" + pkcs11ConfigSettings);
           
            pkcs11ConfigBytes = pkcs11ConfigSettings.getBytes();
            confStream = new ByteArrayInputStream(pkcs11ConfigBytes);

            pkcs11Provider = null;
        
            try {

                pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);

               keystore = KeyStore.getInstance(keyStoreType,
                        pkcs11Provider);
                keystore.load(null, pin);
                loadedKeyStore = keystore;
                initProvider = pkcs11Provider;
                status = "success";
                return status;

            } catch (Exception e) {
                 status = "fail";
                tokenpresent = false;

                System.out.println("Failed for Watchdata check in Linux - " + e);
                logData.append("Failed for Watchdata check in Linux - " + e + "\n");
            errormsg=e.getMessage();  
            System.out.println("error msg==>>" + errormsg);              
            logData.append("error msg==>>" + errormsg + "\n");
            }
        }
        // Same early exit as after the first attempt, applied to the second attempt's message.
        if (errormsg == "load failed") {

            System.out.println("returning status");
            logData.append("returning status \n");
            return errormsg;
        }
        

        /***********************Epass code started here*******************************************************/

         
       if (tokenpresent == false) {
           
       // Third candidate, reached only when both earlier attempts failed; this one names an
       // explicit slot.
       tokenpresent = true;
         
        System.out.println("Loading windows store inside Ubuntu for epass2003...");
       
        logData.append("Loading windows store inside Ubuntu for epass2003...\n");
        
        String pkcs11LibName = "libcastle.so.1.0.0";
        String name = "ePass2003";
        String PKCS11Library = "/usr/lib/redist/" + pkcs11LibName;
        // Attribute override for every operation, key type and algorithm (the three wildcards),
        // setting CKA_TOKEN and CKA_LOCAL to true on objects the provider creates.
        String ext = "attributes(*,*,*)=\n{\nCKA_TOKEN=true\nCKA_LOCAL=true\n}";
        // Builds the name line with spaces turned into underscores (unchanged here, since the name
        // has none), then the library path, slot 1, the compatibility attribute preset, and
        // finally the override block from ext.
        pkcs11ConfigSettings = "name = " + name.replace(' ', '_') + "\n" + "library = " + PKCS11Library + "\n slot = 1 " + "\n attributes = compatibility \n" + ext;
        pkcs11ConfigBytes = pkcs11ConfigSettings.getBytes();
        confStream = new ByteArrayInputStream(pkcs11ConfigBytes);
        pkcs11Provider = null;
        
        try {
         
            pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
               
            keystore = KeyStore.getInstance(keyStoreType, pkcs11Provider);
            keystore.load(null, pin);
            loadedKeyStore = keystore;
            initProvider = pkcs11Provider;
            status = "success";
            return status;

        } catch (Exception e) {
            status = "fail";
            tokenpresent = false;

            System.out.println("Failed for epass2003 check in Ubuntu 12 - " + e);
            logData.append("Failed for epass2003 check in Ubuntu 12 - " + e + "\n");
           errormsg=e.getMessage(); 
            System.out.println("error msg==>>" + errormsg);              
            logData.append("error msg==>>" + errormsg + "\n");
        }
       }
         // Early exit for the third attempt's message, as after the earlier ones.
         if (errormsg == "load failed") {

            System.out.println("returning status");
            logData.append("returning status \n");
            return errormsg;
        }
        /*****************************Aladdin code Started here***************************************************/

         if (tokenpresent == false) {
            // Fourth candidate: one library tried on slots 0 to 3 in turn.
            tokenpresent = true;
        // Local flag that starts true; each failing slot sets it false, which lets the next slot
        // block run, while a success returns before any later slot is tried.
        boolean alpresent=true;
        pkcs11ConfigSettings = "name = eToken\n"
                + "library = /usr/lib/libeTPkcs11.so\n"
                +"attributes = compatibility\n"
                +"attributes(*, *, *) = {\n"
                +"CKA_TOKEN = true\n"
                +"}\n"
                +"slot = 0";
        
        System.out.println("Loading windows store inside Linux for Aladdin slot 0 ...");
        logData.append("Loading windows store inside Linux for Aladdin slot 0 ...\n");
        pkcs11ConfigBytes = pkcs11ConfigSettings.getBytes();
        confStream = new ByteArrayInputStream(pkcs11ConfigBytes);
        pkcs11Provider = null;
        
        try {
           
            pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
            keystore = KeyStore.getInstance(keyStoreType,
                    pkcs11Provider);
            keystore.load(null, pin);
            loadedKeyStore = keystore;
            initProvider = pkcs11Provider;
            status = "success";
            return status;
           
        } catch (Exception e) {
            System.out.println("Exception inside windowsstore..."+e);
            alpresent=false;
            tokenpresent = false;
            status = "fail";
            errormsg = e.getMessage();
              System.out.println("error msg==>>"+errormsg);               
              logData.append("error msg==>>" + errormsg + "\n");
        }if (errormsg == "load failed") {

            System.out.println("returning status");
            logData.append("returning status \n");
            return errormsg;
        }
        
        // Slot 1 attempt, nested inside the fourth candidate's block, so slots 1 to 3 are tried
        // only when that candidate is reached at all.
        if (alpresent == false) {
            alpresent = true;
            
        pkcs11ConfigSettings = "name = eToken\n"
                + "library = /usr/lib/libeTPkcs11.so\n"
                +"attributes = compatibility\n"
                +"attributes(*, *, *) = {\n"
                +"CKA_TOKEN = true\n"
                +"}\n"
                +"slot = 1";
        
        System.out.println("Loading windows store inside Linux for Aladdin slot 1 ...");
        logData.append("Loading windows store inside Linux for Aladdin slot 1 ...\n");
        pkcs11ConfigBytes = pkcs11ConfigSettings.getBytes();
        confStream = new ByteArrayInputStream(pkcs11ConfigBytes);
        pkcs11Provider = null;
        try {
           
            pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
            keystore = KeyStore.getInstance(keyStoreType,
                    pkcs11Provider);
            keystore.load(null, pin);
            loadedKeyStore = keystore;
            initProvider = pkcs11Provider;
            status = "success";
            return status;
           
        } catch (Exception e) {
            System.out.println("Exception inside windowsstore..."+e);
            alpresent=false;
            tokenpresent = false;
            status = "fail";
             errormsg = e.getMessage(); 
              System.out.println("error msg==>>" + errormsg);              
            logData.append("error msg==>>" + errormsg + "\n");
        }
        }
        // Early exit if the slot 1 attempt failed with the "load failed" literal, before slot 2 is
        // tried.
        if (errormsg == "load failed") {

            System.out.println("returning status");
            logData.append("returning status \n");
            return errormsg;
        }
        // Slot 2 attempt; runs only when slots 0 and 1 both failed.
        if (alpresent == false) {
            alpresent = true;
            
        pkcs11ConfigSettings = "name = eToken\n"
                + "library = /usr/lib/libeTPkcs11.so\n"
                +"attributes = compatibility\n"
                +"attributes(*, *, *) = {\n"
                +"CKA_TOKEN = true\n"
                +"}\n"
                +"slot = 2";
        
        System.out.println("Loading windows store inside Linux for Aladdin slot 2 ...");
        logData.append("Loading windows store inside Linux for Aladdin slot 2 ...\n");
        pkcs11ConfigBytes = pkcs11ConfigSettings.getBytes();
        confStream = new ByteArrayInputStream(pkcs11ConfigBytes);
        pkcs11Provider = null;
        try {
           
            pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
            keystore = KeyStore.getInstance(keyStoreType,
                    pkcs11Provider);
            keystore.load(null, pin);
            loadedKeyStore = keystore;
            initProvider = pkcs11Provider;
            status = "success";
            return status;
           
        } catch (Exception e) {
            System.out.println("Exception inside windowsstore..."+e);
            alpresent=false;
            tokenpresent = false;
            status = "fail";
             errormsg = e.getMessage(); 
              System.out.println("error msg==>>" + errormsg);              
            logData.append("error msg==>>" + errormsg + "\n");
        }
        }
         if (errormsg == "load failed") {

            System.out.println("returning status");
            logData.append("returning status \n");
            return errormsg;
        }
        // Slot 3 attempt, the last candidate; if it fails, status remains "fail" for the return
        // below.
        if (alpresent == false) {
            alpresent = true;
            
        pkcs11ConfigSettings = "name = eToken\n"
                + "library = /usr/lib/libeTPkcs11.so\n"
                +"attributes = compatibility\n"
                +"attributes(*, *, *) = {\n"
                +"CKA_TOKEN = true\n"
                +"}\n"
                +"slot = 3";
        
        System.out.println("Loading windows store inside Linux for Aladdin slot 3 ...");
        logData.append("Loading windows store inside Linux for Aladdin slot 3 ...\n");
        pkcs11ConfigBytes = pkcs11ConfigSettings.getBytes();
        confStream = new ByteArrayInputStream(pkcs11ConfigBytes);
        pkcs11Provider = null;
        try {
           
            pkcs11Provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11ConfigSettings);
            keystore = KeyStore.getInstance(keyStoreType,
                    pkcs11Provider);
            keystore.load(null, pin);
            loadedKeyStore = keystore;
            initProvider = pkcs11Provider;
            status = "success";
            return status;
           
        } catch (Exception e) {
            System.out.println("Exception inside windowsstore..."+e);
            alpresent=false;
            tokenpresent = false;
            status = "fail";
             errormsg = e.getMessage(); 
              System.out.println("error msg==>>" + errormsg);              
            logData.append("error msg==>>" + errormsg + "\n");
        }
        }
    }     
 
    // Reached when every attempted library failed (status "fail"), or when tokenpresent was
    // already true on entry, in which case the status left by the earlier successful call is
    // returned.
    return status;
}
    /**
     * Aliases recorded by the last successful getTableEntries call; null before any such call.
     */
    public List<String> getAliasesList() {

        return aliasesList;
    }

   
    //To return key store entry object.
    public KeystoreEntry getKeyStoreEntry(String password, String alias, JDialog parentFrame) {

        // Wraps loadedKeyStore and the alias, then attaches the key from getPrivateKey, which is
        // null when the alias has no private key or the lookup failed.
        KeystoreEntry keystoreEntry = new KeystoreEntry(loadedKeyStore, alias);
        if (keystoreEntry != null) {

            keystoreEntry.setPrivateKey(getPrivateKey(alias));
            return keystoreEntry;
        }
        return null;
    }
       //To return key store entry object.
    public KeystoreEntry getKeyStoreEntry(String alias) {

        // Same result as the three-argument overload.
        KeystoreEntry keystoreEntry = new KeystoreEntry(loadedKeyStore, alias);
        if (keystoreEntry != null) {

            keystoreEntry.setPrivateKey(getPrivateKey(alias));
            return keystoreEntry;
        }
        return null;
    }

    //Method to return certificate object for the given alias.
    public Certificate getCertificate(String alias) {
        Certificate certificate = null;
        try {
            // Null when the alias is absent; a KeyStoreException (for example, the store was never
            // loaded) is logged and null is returned.
            certificate = loadedKeyStore.getCertificate(alias);
        } catch (KeyStoreException ex) {
            Logger.getLogger(LinuxStore.class.getName()).log(Level.SEVERE, null, ex);
        }
        return certificate;
    }


}
