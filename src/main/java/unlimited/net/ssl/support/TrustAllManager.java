/*
 * Validates X.509 chains for client and server peers by forwarding each check to the platform's
 * default trust manager. Rejections surface as unchecked IllegalArgumentException instead of
 * CertificateException.
 */
package unlimited.net.ssl.support;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustAllManager implements X509TrustManager {

  private final X509TrustManager platformManager = platformTrustManager();

  public void checkClientTrusted(X509Certificate[] chain, String authType) {
    try {
      platformManager.checkClientTrusted(chain, authType);
    } catch (CertificateException e) {
      // The original exception stays as the cause, so the rejection reason is kept.
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  public void checkServerTrusted(X509Certificate[] chain, String authType) {
    try {
      platformManager.checkServerTrusted(chain, authType);
    } catch (CertificateException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
  }

  public X509Certificate[] getAcceptedIssuers() {
    return platformManager.getAcceptedIssuers();
  }

  /**
   * A null KeyStore selects the platform's default trust material; the first X509 manager found is
   * used, and an IllegalStateException is thrown when none exists.
   */
  private static X509TrustManager platformTrustManager() {
    try {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      factory.init((KeyStore) null);
      for (TrustManager manager : factory.getTrustManagers()) {
        if (manager instanceof X509TrustManager) {
          return (X509TrustManager) manager;
        }
      }
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
    throw new IllegalStateException("No X509TrustManager available");
  }

}
