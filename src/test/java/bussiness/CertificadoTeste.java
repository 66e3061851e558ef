/*
 * Creates certificado.pfx in the given folder by running the JDK's keytool, and returns its path.
 * The file is a PKCS12 keystore holding an RSA key pair under alias empresa, with a 30-day
 * self-signed certificate.
 */
package bussiness;

import java.io.File;

/**
 * Certificado A1 de teste (PKCS12, senha "senha123"), feito pelo keytool do JDK.
 */
public class CertificadoTeste {

	public static String criar(File pasta) throws Exception {
		File pfx = new File(pasta, "certificado.pfx");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "empresa",
				"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=EMPRESA TESTE:11222333000181", "-validity", "30",
				"-storetype", "PKCS12", "-keystore", pfx.getPath(), "-storepass", "senha123").inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IllegalStateException("keytool falhou");
		}
		return pfx.getPath();
	}
}
