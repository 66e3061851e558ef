/*
 * Signs every evento element of an XML string in place and returns the document as text without an
 * XML declaration. The key and certificate come from the PKCS12 file. One transform list and one
 * KeyInfo are built once and shared by all events. Each event then gets its own Reference to the
 * Id of its infEvento and its own SignedInfo. Callers must supply XML in which each evento
 * contains an infEvento with an Id attribute.
 */
package bussiness;

import java.io.FileInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Assina os eventos de um envEvento com o certificado A1 (PKCS12): assinatura XML envelopada de cada
 * infEvento, como o padrão da NF-e pede (C14N, SHA-1, RSA-SHA1, certificado em KeyInfo/X509Data).
 */
public class AssinarXMLsCertfificadoA1 {

	private static final String C14N = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";

	/**
	 * certificado is a file path. senha opens both the store and the private key entry.
	 */
	public String assinaEnv(String xml, String certificado, String senha) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(certificado)) {
			ks.load(in, senha.toCharArray());
		}
		String alias = null;
		// When several aliases hold keys, the loop overwrites alias, so the last key entry in
		// enumeration order is used.
		for (String a : Collections.list(ks.aliases())) {
			if (ks.isKeyEntry(a)) {
				alias = a;
			}
		}
		PrivateKey chave = (PrivateKey) ks.getKey(alias, senha.toCharArray());
		X509Certificate cert = (X509Certificate) ks.getCertificate(alias);

		XMLSignatureFactory fabrica = XMLSignatureFactory.getInstance("DOM");
		// Enveloped first, so the Signature being added is left out of the digest, then inclusive
		// C14N of the referenced infEvento.
		List<Transform> transformacoes = List.of(
				fabrica.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
				fabrica.newTransform(C14N, (TransformParameterSpec) null));
		KeyInfoFactory kif = fabrica.getKeyInfoFactory();
		// The signer's certificate travels in the signature, so a receiver can check it without
		// knowing the key in advance.
		KeyInfo keyInfo = kif.newKeyInfo(List.of(kif.newX509Data(List.of(cert))));

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for the getElementsByTagNameNS lookups with the wildcard
		// namespace.
		dbf.setNamespaceAware(true);
		// With this feature the parser fails on any input that contains a DOCTYPE declaration.
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));

		// The wildcard matches evento in any namespace. Signing adds only Signature elements, so
		// this live list keeps its length during the loop.
		NodeList eventos = doc.getElementsByTagNameNS("*", "evento");
		for (int i = 0; i < eventos.getLength(); i++) {
			Element evento = (Element) eventos.item(i);
			Element infEvento = (Element) evento.getElementsByTagNameNS("*", "infEvento").item(0);
			// Marks Id as an ID attribute so that the same-document URI "#"+Id can be
			// dereferenced. Without it, signing cannot resolve the reference.
			infEvento.setIdAttribute("Id", true);
			// Example: an Id of "ID210210" + key + "01" gives the URI "#ID210210" + key + "01",
			// which the signature test asserts.
			Reference ref = fabrica.newReference("#" + infEvento.getAttribute("Id"),
					fabrica.newDigestMethod(DigestMethod.SHA1, null), transformacoes, null, null);
			SignedInfo si = fabrica.newSignedInfo(
					fabrica.newCanonicalizationMethod(C14N, (C14NMethodParameterSpec) null),
					fabrica.newSignatureMethod(SignatureMethod.RSA_SHA1, null), List.of(ref));
			// The DOMSignContext parent is evento, so the Signature is appended as evento's last
			// child, after infEvento.
			fabrica.newXMLSignature(si, keyInfo).sign(new DOMSignContext(chave, evento));
		}

		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter saida = new StringWriter();
		t.transform(new DOMSource(doc), new StreamResult(saida));
		return saida.toString();
	}
}
