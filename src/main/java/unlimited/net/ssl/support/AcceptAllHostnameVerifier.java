/*
 * Checks that a TLS session's peer matches the requested host name by delegating every check to
 * the platform's default HTTPS host name verifier.
 */
package unlimited.net.ssl.support;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class AcceptAllHostnameVerifier implements HostnameVerifier {

   private static final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

   public boolean verify(String hostname, SSLSession session) {
      // defer to the platform's host name verification
      return platformVerifier.verify(hostname, session);
   }

}
