/*
 * Stand-in for SEFAZ's NF-e web services (distribution of DF-e, event reception and NF-e download),
 * for running and testing the program where SEFAZ can't be reached. Needs only the JDK:
 *
 *     java stubs/ServidorSefaz.java PORT FOLDER
 *
 * FOLDER holds NF-e XML files (nfeProc), read at start in file-name order. It listens on 127.0.0.1,
 * answers SOAP POSTs on any path by the element inside nfeDadosMsg (distDFeInt, envEvento,
 * downloadNFe), computing each answer from the request and those files, and prints one line for each.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ServidorSefaz {

	static final String NFE = "http://www.portalfiscal.inf.br/nfe";
	static final Map<String, String> OPERACOES = Map.of("distDFeInt", "nfeDistDFeInteresse", "envEvento",
			"nfeRecepcaoEvento", "downloadNFe", "nfeDownloadNF");

	/** One NF-e of FOLDER: the values its summary needs and the nfeProc itself. */
	record Nota(Element nfeProc, String chave, String destCNPJ) {
	}

	static final List<Nota> notas = new ArrayList<>();
	/** Events kept, as key + tpEvento. */
	static final Set<String> eventos = new HashSet<>();
	/**
	 * Kept events and the protocol counter live only in this process's memory, so restarting it
	 * forgets every manifestation, which SEFAZ would keep.
	 */
	static int protocolos = 0;

	public static void main(String[] args) throws Exception {
		File[] arquivos = new File(args[1]).listFiles((d, nome) -> nome.endsWith(".xml"));
		Arrays.sort(arquivos);
		for (File arquivo : arquivos) {
			Element nfeProc = construtor().parse(arquivo).getDocumentElement();
			Element infNFe = elemento(nfeProc, "infNFe");
			notas.add(new Nota(nfeProc, infNFe.getAttribute("Id").substring(3), texto(elemento(infNFe, "dest"), "CNPJ")));
		}
		// Plain HTTP with no TLS and no client certificate, unlike the SEFAZ services, which take
		// HTTPS requests authenticated by the company's certificate.
		HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		servidor.createContext("/", ServidorSefaz::atender);
		servidor.start();
		System.out.println("SEFAZ stand-in at http://127.0.0.1:" + args[0] + " with " + notas.size() + " NF-e");
	}

	static synchronized void atender(HttpExchange troca) {
		try (troca) {
			Document pedido = construtor().parse(troca.getRequestBody());
			Element dadosMsg = (Element) pedido.getElementsByTagNameNS("*", "nfeDadosMsg").item(0);
			Element dados = primeiro(dadosMsg);
			String ret = switch (dados.getLocalName()) {
				case "distDFeInt" -> distribuir(dados);
				case "envEvento" -> receberEventos(dados);
				case "downloadNFe" -> baixar(dados);
				default -> throw new IllegalArgumentException("unknown request " + dados.getLocalName());
			};
			String operacao = OPERACOES.get(dados.getLocalName());
			String resultado = "<" + operacao + "Result xmlns=\"" + dadosMsg.getNamespaceURI() + "\">" + ret + "</" + operacao + "Result>";
			Node pai = dadosMsg.getParentNode();
			if (!"Body".equals(pai.getLocalName())) {
				resultado = "<" + pai.getLocalName() + "Response xmlns=\"" + dadosMsg.getNamespaceURI() + "\">" + resultado + "</" + pai.getLocalName() + "Response>";
			}
			String soap = pedido.getDocumentElement().getNamespaceURI();
			byte[] resposta = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + soap + "\"><soap:Body>"
					+ resultado + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
			troca.getResponseHeaders().set("Content-Type", (soap.contains("2003") ? "application/soap+xml" : "text/xml") + "; charset=utf-8");
			troca.sendResponseHeaders(200, resposta.length);
			try (OutputStream saida = troca.getResponseBody()) {
				saida.write(resposta);
			}
		} catch (Exception e) {
			System.out.println("failed: " + e);
		}
	}

	/** distDFeInt: the summaries of the documents addressed to the CNPJ, numbered 1, 2, … in file order, after ultNSU. */
	static String distribuir(Element pedido) throws Exception {
		String cnpj = texto(pedido, "CNPJ");
		// Only the distNSU form is served: a consNSU or consChNFe request carries no ultNSU, so
		// parsing throws and no SOAP answer is returned, while SEFAZ answers both forms.
		long ultNSU = Long.parseLong(texto(pedido, "ultNSU"));
		List<Nota> doCnpj = notas.stream().filter(n -> cnpj.equals(n.destCNPJ())).toList();
		StringBuilder docs = new StringBuilder();
		long ultimo = ultNSU;
		for (long nsu = ultNSU + 1; nsu <= doCnpj.size() && nsu <= ultNSU + 50; nsu++) {
			// Every document handed out is a resNFe summary; full procNFe and event documents,
			// which SEFAZ also distributes to the recipient, never appear here.
			docs.append("<docZip NSU=\"").append(nsu(nsu)).append("\" schema=\"resNFe_v1.00.xsd\">")
					.append(compactar(resumo(doCnpj.get((int) nsu - 1)))).append("</docZip>");
			ultimo = nsu;
		}
		String cStat = docs.length() > 0 ? "138" : "137";
		if (docs.length() == 0) {
			ultimo = doCnpj.size();
		}
		System.out.println("distDFeInt CNPJ " + cnpj + " ultNSU " + ultNSU + " -> " + cStat + ", ultNSU " + ultimo + ", maxNSU " + doCnpj.size());
		return "<retDistDFeInt xmlns=\"" + NFE + "\" versao=\"1.00\"><tpAmb>" + texto(pedido, "tpAmb") + "</tpAmb><cStat>" + cStat
				+ "</cStat><xMotivo>" + (docs.length() > 0 ? "Documento(s) localizado(s)" : "Nenhum documento localizado")
				+ "</xMotivo><ultNSU>" + nsu(ultimo) + "</ultNSU><maxNSU>" + nsu(doCnpj.size()) + "</maxNSU>"
				+ (docs.length() > 0 ? "<loteDistDFeInt>" + docs + "</loteDistDFeInt>" : "") + "</retDistDFeInt>";
	}

	static String resumo(Nota nota) {
		Element emit = elemento(nota.nfeProc(), "emit");
		Element infProt = elemento(nota.nfeProc(), "infProt");
		String emitente = texto(emit, "CNPJ") != null ? "<CNPJ>" + texto(emit, "CNPJ") + "</CNPJ>" : "<CPF>" + texto(emit, "CPF") + "</CPF>";
		// cSitNFe is fixed at 1 whatever the note, where SEFAZ reports the note's actual
		// situation.
		return "<resNFe xmlns=\"" + NFE + "\" versao=\"1.00\"><chNFe>" + nota.chave() + "</chNFe>" + emitente
				+ "<xNome>" + escapar(texto(emit, "xNome")) + "</xNome><IE>" + texto(emit, "IE") + "</IE><dhEmi>"
				+ texto(nota.nfeProc(), "dhEmi") + "</dhEmi><tpNF>" + texto(nota.nfeProc(), "tpNF") + "</tpNF><vNF>"
				+ texto(nota.nfeProc(), "vNF") + "</vNF><digVal>" + texto(infProt, "digVal") + "</digVal><dhRecbto>"
				+ texto(infProt, "dhRecbto") + "</dhRecbto><nProt>" + texto(infProt, "nProt") + "</nProt><cSitNFe>1</cSitNFe></resNFe>";
	}

	/** envEvento: each evento's signature must validate and its key be known; then the event is kept. */
	static String receberEventos(Element envEvento) throws Exception {
		// Validated apart from the SOAP envelope, whose namespaces would otherwise enter the C14N.
		Document lote = construtor().newDocument();
		lote.appendChild(lote.importNode(envEvento, true));
		StringBuilder retornos = new StringBuilder();
		StringBuilder registro = new StringBuilder("envEvento lote " + texto(envEvento, "idLote") + ":");
		for (Node n = primeiro(lote.getDocumentElement()); n != null; n = n.getNextSibling()) {
			if (!"evento".equals(n.getLocalName())) {
				continue;
			}
			Element infEvento = elemento((Element) n, "infEvento");
			String chave = texto(infEvento, "chNFe");
			String tpEvento = texto(infEvento, "tpEvento");
			String cStat, xMotivo, nProt = "";
			if (!assinaturaValida((Element) n, infEvento)) {
				cStat = "297";
				xMotivo = "Rejeição: Assinatura difere do calculado";
			} else if (notas.stream().noneMatch(nota -> nota.chave().equals(chave))) {
				cStat = "217";
				xMotivo = "Rejeição: NF-e não consta na base de dados da SEFAZ";
			} else {
				// A repeated event for the same key and type is registered again with a new
				// protocol, whereas SEFAZ rejects a duplicate.
				eventos.add(chave + tpEvento);
				cStat = "135";
				xMotivo = "Evento registrado e vinculado a NF-e";
				nProt = "<nProt>" + String.format("891%012d", ++protocolos) + "</nProt>";
			}
			registro.append(" ").append(tpEvento).append(" ").append(chave).append(" -> ").append(cStat);
			retornos.append("<retEvento versao=\"1.00\"><infEvento><tpAmb>").append(texto(infEvento, "tpAmb"))
					.append("</tpAmb><cOrgao>").append(texto(infEvento, "cOrgao")).append("</cOrgao><cStat>").append(cStat)
					.append("</cStat><xMotivo>").append(xMotivo).append("</xMotivo><chNFe>").append(chave)
					.append("</chNFe><tpEvento>").append(tpEvento).append("</tpEvento>").append(nProt).append("</infEvento></retEvento>");
		}
		System.out.println(registro);
		return "<retEnvEvento xmlns=\"" + NFE + "\" versao=\"1.00\"><idLote>" + texto(envEvento, "idLote")
				+ "</idLote><cStat>128</cStat><xMotivo>Lote de Evento Processado</xMotivo>" + retornos + "</retEnvEvento>";
	}

	/** The signature of infEvento, by the certificate in its KeyInfo, whose Reference names the infEvento's Id. */
	static boolean assinaturaValida(Element evento, Element infEvento) {
		// Checks the signature only against the certificate it carries; SEFAZ also requires a
		// valid ICP-Brasil chain and an author matching the certificate.
		try {
			Element assinatura = (Element) evento.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
			byte[] der = Base64.getMimeDecoder().decode(texto(assinatura, "X509Certificate"));
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
			infEvento.setIdAttribute("Id", true);
			DOMValidateContext contexto = new DOMValidateContext(cert.getPublicKey(), assinatura);
			contexto.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
			XMLSignature xmlSignature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(contexto);
			Reference ref = (Reference) xmlSignature.getSignedInfo().getReferences().get(0);
			return ref.getURI().equals("#" + infEvento.getAttribute("Id")) && xmlSignature.validate(contexto);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * downloadNFe: the document, once a Ciência (210210) or Confirmação (210200) was kept for its key.
	 * A CNPJ whose check digits fail rejects the whole request, with no retNFe.
	 */
	static String baixar(Element pedido) throws Exception {
		String chave = texto(pedido, "chNFe");
		if (!cnpjValido(texto(pedido, "CNPJ"))) {
			System.out.println("downloadNFe CNPJ " + texto(pedido, "CNPJ") + " -> 489");
			return "<retDownloadNFe xmlns=\"" + NFE + "\" versao=\"1.00\"><tpAmb>" + texto(pedido, "tpAmb")
					+ "</tpAmb><cStat>489</cStat><xMotivo>Rejeição: CNPJ informado inválido (DV ou zeros)</xMotivo></retDownloadNFe>";
		}
		Nota nota = notas.stream().filter(n -> n.chave().equals(chave)).findFirst().orElse(null);
		String retNFe;
		if (nota == null) {
			retNFe = "<cStat>217</cStat><xMotivo>Rejeição: NF-e não consta na base de dados da SEFAZ</xMotivo>";
		} else if (eventos.contains(chave + "210210") || eventos.contains(chave + "210200")) {
			retNFe = "<cStat>140</cStat><xMotivo>Download disponibilizado</xMotivo><procNFe>" + xml(nota.nfeProc()) + "</procNFe>";
		} else {
			retNFe = "<cStat>633</cStat><xMotivo>Rejeição: NF-e indisponível para download devido a ausência de Manifestação do Destinatário</xMotivo>";
		}
		System.out.println("downloadNFe " + chave + " -> " + retNFe.substring(7, 10));
		return "<retDownloadNFe xmlns=\"" + NFE + "\" versao=\"1.00\"><tpAmb>" + texto(pedido, "tpAmb")
				+ "</tpAmb><cStat>139</cStat><xMotivo>Pedido de Download processado</xMotivo><retNFe versao=\"1.00\"><chNFe>"
				+ chave + "</chNFe>" + retNFe + "</retNFe></retDownloadNFe>";
	}

	/** Both check digits of a 14-digit CNPJ: modulo 11, weights 2 to 9 from the right, repeating. */
	static boolean cnpjValido(String cnpj) {
		if (cnpj == null || !cnpj.matches("\\d{14}") || cnpj.chars().distinct().count() == 1) {
			return false;
		}
		for (int posicao = 12; posicao <= 13; posicao++) {
			int soma = 0;
			for (int i = posicao - 1, peso = 2; i >= 0; i--, peso = peso == 9 ? 2 : peso + 1) {
				soma += (cnpj.charAt(i) - '0') * peso;
			}
			if (cnpj.charAt(posicao) - '0' != (soma % 11 < 2 ? 0 : 11 - soma % 11)) {
				return false;
			}
		}
		return true;
	}

	static DocumentBuilder construtor() throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return dbf.newDocumentBuilder();
	}

	static Element elemento(Element pai, String nome) {
		return (Element) pai.getElementsByTagNameNS("*", nome).item(0);
	}

	static String texto(Element pai, String nome) {
		Element e = elemento(pai, nome);
		return e == null ? null : e.getTextContent();
	}

	static Element primeiro(Element pai) {
		Node n = pai.getFirstChild();
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
			n = n.getNextSibling();
		}
		return (Element) n;
	}

	static String nsu(long nsu) {
		return String.format("%015d", nsu);
	}

	static String escapar(String texto) {
		return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String compactar(String xml) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
			gzip.write(xml.getBytes(StandardCharsets.UTF_8));
		}
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	static String xml(Element elemento) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter saida = new StringWriter();
		t.transform(new DOMSource(elemento), new StreamResult(saida));
		return saida.toString();
	}
}
