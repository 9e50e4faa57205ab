/*
 * Reaches the API through a fixed IP address for two known HTTPS hosts, trusting only a server
 * certificate whose SHA-256 digest equals a pinned value. client and request work as a pair.
 * request rewrites the URL host to the address and keeps the original name in the Host header. The
 * client's hostname verifier then accepts only that address with a certificate that passes the pin
 * check. Any URI that supports refuses is rejected, with client returning null and request
 * throwing.
 */
package app.selvifen.dating;

import java.net.Proxy;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;

final class DatingOriginFallback {
  private static final String ADDRESS = "203.0.113.10";
  private static final String CERTIFICATE =
      "9c6ed85c54f84d50e200ed824391e1a2d8b6be26281aa3563024a3367a5bd20b";

  /**
   * Accepts only https, one of the two host names in any letter case, no user info, and the
   * default or 443 port.
   */
  static boolean supports(URI uri) {
    return uri != null
        && "https".equalsIgnoreCase(uri.getScheme())
        && ("api-one.example".equalsIgnoreCase(uri.getHost())
        || "api-two.example".equalsIgnoreCase(uri.getHost()))
        && uri.getRawUserInfo() == null
        && (uri.getPort() == -1 || uri.getPort() == 443);
  }

  static OkHttpClient client(URI uri, OkHttpClient base) {
    if (!supports(uri)) {
      return null;
    }
    // One trust manager instance serves both the TLS handshake and the hostname verifier below.
    OriginCertificate certificate = new OriginCertificate();
    try {
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(null, new X509TrustManager[] {certificate}, null);
      // Disabling the proxy makes the connection go straight to the fixed address.
      return base.newBuilder()
          .proxy(Proxy.NO_PROXY)
          .sslSocketFactory(context.getSocketFactory(), certificate)
          .hostnameVerifier((host, session) -> {
            // After request rewrites it, the URL host is the address itself, so any other host is
            // refused.
            if (!ADDRESS.equals(host)) {
              return false;
            }
            try {
              // Only the leaf certificate is rechecked; checkServerTrusted ignores the type
              // argument, hence the empty string.
              certificate.checkServerTrusted(
                  new X509Certificate[] {(X509Certificate) session.getPeerCertificates()[0]},
                  ""
              );
              return true;
            } catch (CertificateException | SSLPeerUnverifiedException error) {
              return false;
            }
          })
          .callTimeout(10, TimeUnit.SECONDS)
          .build();
    } catch (GeneralSecurityException error) {
      return null;
    }
  }

  static Request request(Request original) {
    if (!supports(original.url().uri())) {
      throw new IllegalArgumentException("Unexpected API origin");
    }
    return original.newBuilder()
        .url(original.url().newBuilder().host(ADDRESS).build())
        .header("Host", original.url().host())
        .build();
  }

  /** Trusts only the server certificate whose SHA-256 digest matches the pinned value. */
  private static final class OriginCertificate implements X509TrustManager {
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
      throw new CertificateException("Client certificate authentication is not supported");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
      if (chain == null || chain.length == 0) {
        throw new CertificateException("Missing origin certificate");
      }
      X509Certificate certificate = chain[0];
      // Throws for a certificate outside its validity period before any digest is computed.
      certificate.checkValidity();
      try {
        // The hex constant is parsed two characters per byte into the expected digest.
        byte[] expected = new byte[CERTIFICATE.length() / 2];
        for (int index = 0; index < expected.length; index++) {
          expected[index] = (byte) Integer.parseInt(
              CERTIFICATE.substring(index * 2, index * 2 + 2),
              16
          );
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The digest covers the DER encoding of the leaf certificate, and isEqual compares it in
        // constant time.
        if (!MessageDigest.isEqual(expected, digest.digest(certificate.getEncoded()))) {
          throw new CertificateException("Unexpected origin certificate");
        }
      } catch (GeneralSecurityException error) {
        throw new CertificateException(error);
      }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      // No issuer is advertised because trust rests on the pin alone.
      return new X509Certificate[0];
    }
  }
}
