package ssl;

/**
 * Aponta o cliente TLS da JVM para o certificado A1 da empresa (PKCS12) como key store e para o
 * arquivo localKeystore (JKS) como trust store.
 */
public class ConfigurarSSL {

	/**
	 * These are JVM-wide properties, so they affect every TLS connection opened afterwards, not
	 * only SEFAZ calls.
	 */
	public void configurarSSL(String certificado, String localKeystore, String senha) {
		System.setProperty("javax.net.ssl.keyStoreType", "PKCS12");
		System.setProperty("javax.net.ssl.keyStore", certificado);
		System.setProperty("javax.net.ssl.keyStorePassword", senha);
		System.setProperty("javax.net.ssl.trustStoreType", "JKS");
		System.setProperty("javax.net.ssl.trustStore", localKeystore);
	}
}
