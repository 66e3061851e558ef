/*
 * Signs a Ciência da Operação event with a PKCS12 file that CertificadoTeste creates in a
 * temporary folder. It then checks, with the JDK's DOM validator, that the signature verifies with
 * the certificate's public key and fails once a signed value is changed. The alias "empresa" and
 * the password "senha123" must match what CertificadoTeste writes.
 */
package bussiness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.StringReader;
import java.security.KeyStore;
import java.security.PublicKey;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class AssinarXMLsCertfificadoA1Test {

	private static final String CHAVE = "35200111222333000181550010000000021000000026";

	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	@Test
	public void eventoAssinadoValidaComOCertificadoEAlteradoNao() throws Exception {
		String certificado = CertificadoTeste.criar(pasta.getRoot());
		BussinessController bussiness = new BussinessController();
		String evento = bussiness.getXmlManifestacaoCienciaDaOperacao("1", CHAVE, "91", "1", "11222333000181", bussiness.getDateTemporalType());

		String assinado = new AssinarXMLsCertfificadoA1().assinaEnv(evento, certificado, "senha123");

		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(certificado)) {
			ks.load(in, "senha123".toCharArray());
		}
		PublicKey chavePublica = ks.getCertificate("empresa").getPublicKey();
		// The reference must point at "#ID210210" + key + "01", the Id of the generated infEvento.
		assertTrue(valida(assinado, chavePublica, "#ID210210" + CHAVE + "01"));
		// Changing tpAmb inside the signed infEvento changes its digest, so validation must return
		// false rather than throw.
		assertFalse(valida(assinado.replace("<tpAmb>1</tpAmb>", "<tpAmb>2</tpAmb>"), chavePublica, "#ID210210" + CHAVE + "01"));
	}

	private static boolean valida(String xml, PublicKey chavePublica, String uri) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		((Element) doc.getElementsByTagNameNS("*", "infEvento").item(0)).setIdAttribute("Id", true);
		// Validates the first Signature element in the document, which is the one appended to the
		// single evento.
		DOMValidateContext contexto = new DOMValidateContext(chavePublica, doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
		// Turns off the JDK's secure validation mode, whose restrictions could refuse the SHA-1
		// algorithms used by the signer.
		contexto.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
		XMLSignature assinatura = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(contexto);
		assertEquals(uri, ((Reference) assinatura.getSignedInfo().getReferences().get(0)).getURI());
		// validate checks both the signature value and the digest of every reference, so tampering
		// with the content shows up here.
		return assinatura.validate(contexto);
	}
}
