/*
 * Fills the static fields of the ticket library's BufferingTicket from a KeyStore, its input
 * stream, a password and a key alias supplied by the caller. Private members of the superclass are
 * reached through reflection: one private static method reads the trusted certificates from the
 * store, another installs them, and the private flag _s_isInitialized is set last. Every failure
 * is logged to the cookies logger and swallowed, so callers never receive an exception from init.
 */
package com.weldero.deliveryserver.authentication;

import com.sap.security.core.ticket.imp.BufferingTicket;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.ReflectionHelper;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import iaik.x509.X509Certificate;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;

@RevisionInfo(revision = "$Revision: 1.3 $", name = "$Name: 11.0.0.329_201201102318 $")
public class ConfigurableBufferingTicket extends BufferingTicket {
  private static Logger cookiesLogger = 
          LoggerFactory.getLogger(BasicLoggerConstants.COOKIES);

  /**
   * The method is synchronized on the class, so concurrent calls cannot interleave their writes to
   * the shared static fields. The six plain fields are assigned before the keystore is loaded, so
   * they keep the new values even when loading fails.
   */
  public static synchronized void init(KeyStore keystore, InputStream keystoreInputStream, char[] keypass, String keyalias, String storetype, String iss, String cli, int validity, int validmin, boolean includeowncert) {
    _s_iss = iss;
    _s_cli = cli;
    _s_validity = validity;
    _s_validmin = validmin;
    _s_includeowncert = includeowncert;
    _s_keystore_type = storetype;
    try {
      Certificate cert = null;
      // keypass opens the keystore and is used again to recover the private key under keyalias.
      keystore.load(keystoreInputStream, keypass);
      cert = keystore.getCertificate(keyalias);
      // A certificate that is not already the library's X509Certificate type is rebuilt from its
      // encoded bytes. An alias with no certificate leads to a NullPointerException, which the
      // general catch logs.
      _s_mycert = (Object)cert instanceof X509Certificate ? (X509Certificate)(Object)cert : new X509Certificate(cert.getEncoded());
      _s_skey = (PrivateKey)keystore.getKey(keyalias, keypass);
      // A reflective failure inside either helper is logged there and does not stop this method,
      // so null certificates can be passed on and the flag is still set.
      callSetTrustedCertificates(callGetTrustedCertsFromKeyStore(keystore));
      
      // The flag is reached only when loading the keystore, reading the certificate and reading
      // the key all completed without an exception.
      setIsInitialized();
    } catch (KeyStoreException kse) {
      cookiesLogger.error("Can not initialize SAP SSO Ticket", kse, new Object[0]);
    } catch (UnrecoverableKeyException uke) {
      cookiesLogger.error("Can not initialize SAP SSO Ticket", uke, new Object[0]);
    } catch (Exception e) {
      cookiesLogger.error("Can not initialize SAP SSO Ticket", e, new Object[0]);
    } 
  }
  
  private static void setIsInitialized() {
    try {
      Field f = BufferingTicket.class.getDeclaredField("_s_isInitialized");
      f.setAccessible(true);
      // A null target on setBoolean writes the static field.
      f.setBoolean(null, true);
    } catch (SecurityException e) {
      cookiesLogger.error("Can not initialize SAP SSO Ticket", e, new Object[0]);
    } catch (IllegalArgumentException e) {
      cookiesLogger.error("Can not initialize SAP SSO Ticket", e, new Object[0]);
    } catch (IllegalAccessException e) {
      cookiesLogger.error("Can not initialize SAP SSO Ticket", e, new Object[0]);
    } catch (NoSuchFieldException e) {
      cookiesLogger.error("Can not initialize SAP SSO Ticket", e, new Object[0]);
    }
    
  }
  
  private static void callSetTrustedCertificates(java.security.cert.X509Certificate[] certs) {
    try {
      // The method is invoked with a null target because it is static.
      Method m = BufferingTicket.class.getDeclaredMethod("setTrustedCertificates", new Class[] {java.security.cert.X509Certificate[].class});
      m.setAccessible(true);
      ReflectionHelper.invoke("ConfigurableBufferingTicket.callSetTrustedCertificates", m, null, new Object[] {certs});
    }
    catch (SecurityException e) {
      cookiesLogger.error("Can not initialize SAP SSO Ticket", e, new Object[0]);
    }
    catch (IllegalArgumentException e) {
      cookiesLogger.error("Can not initialize SAP SSO Ticket", e, new Object[0]);
    }
    catch (NoSuchMethodException e) {
      cookiesLogger.error("Can not initialize SAP SSO Ticket", e, new Object[0]);
    }
    catch (IllegalAccessException e) {
      cookiesLogger.error("Can not initialize SAP SSO Ticket", e, new Object[0]);
    }
    catch (InvocationTargetException e) {
      cookiesLogger.error("Can not initialize SAP SSO Ticket", e, new Object[0]);
    }
  }
  
  private static java.security.cert.X509Certificate[] callGetTrustedCertsFromKeyStore(KeyStore keystore) {
    java.security.cert.X509Certificate[] result = null;
    try {
      Method m = BufferingTicket.class.getDeclaredMethod("getTrustedCertsFromKeyStore", new Class[] {KeyStore.class });
      m.setAccessible(true);
      result = (java.security.cert.X509Certificate[])ReflectionHelper.invoke("ConfigurableBufferingTicket.callGetTrustedCertsFromKeyStore", m, null, new Object[] {keystore});
    }
    catch (SecurityException e) {
      cookiesLogger.error("Can not initialize SAP SSO Ticket", e, new Object[0]);
    }
    catch (IllegalArgumentException e) {
      cookiesLogger.error("Can not initialize SAP SSO Ticket", e, new Object[0]);
    }
    catch (NoSuchMethodException e) {
      cookiesLogger.error("Can not initialize SAP SSO Ticket", e, new Object[0]);
    }
    catch (IllegalAccessException e) {
      cookiesLogger.error("Can not initialize SAP SSO Ticket", e, new Object[0]);
    }
    catch (InvocationTargetException e) {
      cookiesLogger.error("Can not initialize SAP SSO Ticket", e, new Object[0]);
    }
    // Returns null whenever the reflective lookup or the call fails.
    return result;
  }
  
}
