/*
 * Builds the XML requests for the national NF-e distribution, download and event-reception
 * services, sends them through Axis2 stubs, and offers helpers around them. The builders return
 * strings; getConsultaDestinatario, getDownloadNfe and buildManifestacaoNFe take such text, wrap
 * it as an AXIOM element in a data message with a cUF/versaoDados header, and return the response
 * element as text. getXmlReturnToDoc and getNodeValueFromDocument turn a response into a DOM and
 * read single values by XPath. The remaining methods format dates, CNPJ and CPF, compute the
 * access-key check digit, read and write files, and look for a key in a JTable. The class has no
 * fields, so its methods share no state and can be called in any order.
 */
package bussiness;

import br.inf.portalfiscal.www.nfe.wsdl.nfeconsultadest.NFeConsultaDestStub;
import br.inf.portalfiscal.www.nfe.wsdl.nfedownloadnf.NfeDownloadNFStub;
import br.inf.portalfiscal.www.nfe.wsdl.recepcaoevento.RecepcaoEventoStub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.TransformerException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.axis2.AxisFault;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class BussinessController {

	/**
	 * Parses XML text into a DOM Document; when the text cannot be parsed the error is only
	 * printed and null is returned, so callers must check for null.
	 */
	public Document getXmlReturnToDoc(String xml) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = null;
		try {
			// Reject DOCTYPE declarations so external entities are never resolved
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		Document doc = null;

		try {
			doc = builder.parse(new InputSource(new StringReader(xml)));

		} catch (SAXException | IOException e) {
			e.printStackTrace();
		}
		return doc;
	}

	/**
	 * Builds the distDFeInt query that asks for documents after the NSU ultNSU; no XML declaration
	 * is written and attributes use single quotes. Each argument is inserted as given, so it must
	 * not contain markup characters such as < or &.
	 */
	public String getXmlEnvioConsultaDestFactory(String tpAmbiente, String CNPJ, String ultNSU, String ufAutor) {
		StringBuilder xml = new StringBuilder();
		
		xml.append("<distDFeInt xmlns='http://www.portalfiscal.inf.br/nfe' versao='1.00'>");
		xml.append("<tpAmb>").append(tpAmbiente).append("</tpAmb>");
		
		xml.append("<cUFAutor>").append(ufAutor).append("</cUFAutor>");
		xml.append("<CNPJ>").append(CNPJ).append("</CNPJ>");
		
		xml.append("<distNSU>");
		
		xml.append("<ultNSU>").append(ultNSU).append("</ultNSU>");
		xml.append("</distNSU>");
		xml.append("</distDFeInt>");

		return xml.toString();
	}

	/**
	 * Builds the downloadNFe request for one access key, with a fixed xServ text; like the other
	 * builders it writes its arguments verbatim.
	 */
	public String getXmlEnvioDownloadPorChave(String tpAmbiente, String CNPJ, String chaveNFe) {
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
		xml.append("<downloadNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.00\">");
		
		xml.append("<tpAmb>").append(tpAmbiente).append("</tpAmb>");
		xml.append("<xServ>DOWNLOAD NFE</xServ>");
		
		xml.append("<CNPJ>").append(CNPJ).append("</CNPJ>");
		xml.append("<chNFe>").append(chaveNFe).append("</chNFe>");
		xml.append("</downloadNFe>");

		return xml.toString();
	}

	/**
	 * Sends the given XML to the NFeConsultaDest service with header version 1.01 and cUF set to
	 * uf, and returns the response element as XML text. On a parse or remote failure the error is
	 * printed and "" is returned, while getDownloadNfe returns null in the same case.
	 */
	public String getConsultaDestinatario(String xmlConsultaDest, String uf) {

		String xmlRetorno = "";

		String http = "https://www.nfe.fazenda.gov.br/NFeConsultaDest/NFeConsultaDest.asmx";
		NFeConsultaDestStub.NfeCabecMsg nfeCabecalho = new NFeConsultaDestStub.NfeCabecMsg();
		nfeCabecalho.setCUF(uf);
		nfeCabecalho.setVersaoDados("1.01");

		NFeConsultaDestStub.NfeCabecMsgE nfeCabecalhoMsgE = new NFeConsultaDestStub.NfeCabecMsgE();
		nfeCabecalhoMsgE.setNfeCabecMsg(nfeCabecalho);
		try {
			// stringToOM throws XMLStreamException on malformed input, before any network call is
			// made.
			OMElement ome = AXIOMUtil.stringToOM(xmlConsultaDest);

			NFeConsultaDestStub.NfeDadosMsg dadosMsg = new NFeConsultaDestStub.NfeDadosMsg();
			
			dadosMsg.setExtraElement(ome);

			// The stub constructor and call can throw AxisFault, a subclass of RemoteException, so
			// its catch must stay before the RemoteException one or it will not compile.
			NFeConsultaDestStub stub = new NFeConsultaDestStub(http);

			NFeConsultaDestStub.NfeConsultaNFDestResult result = stub.nfeConsultaNFDest(dadosMsg, nfeCabecalhoMsgE);

			xmlRetorno = result.getExtraElement().toString();
		} catch (XMLStreamException e) {
			e.printStackTrace();
		} catch (AxisFault e) {
			e.printStackTrace();
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return xmlRetorno;

	}

	/**
	 * Evaluates an XPath against the document and returns the first node's value. The selected
	 * node is cast to NodeList and its first child is read, so the expression should select an
	 * element that has a text child. Returns "" when nothing matches or on an XPath syntax error.
	 */
	public String getNodeValueFromDocument(Document doc, String node) {
		// Stays "" when nothing is selected or the XPath fails.
		String value = "";
		try {
			NodeList tag = (NodeList) XPathAPI.selectSingleNode(doc, node);
			if (tag != null) {
				// For a selected element such as <x>abc</x>, item(0) is its text child and this
				// reads "abc".
				value = tag.item(0).getNodeValue();
			}
		} catch (TransformerException e) {
			e.printStackTrace();
		}
		
		return value;
	}

	/**
	 * Sends the download request to NfeDownloadNF with header version 1.00. On failure it shows an
	 * error dialog, prints the trace and returns null, so the caller must handle null.
	 */
	public String getDownloadNfe(String xmlEnvioDownload, String uf) {

		String http = "https://www.nfe.fazenda.gov.br/NfeDownloadNF/NfeDownloadNF.asmx";
		String xmlRetorno = null;
		NfeDownloadNFStub.NfeCabecMsg nfeCabecalho = new NfeDownloadNFStub.NfeCabecMsg();
		nfeCabecalho.setCUF(uf);
		nfeCabecalho.setVersaoDados("1.00");

		NfeDownloadNFStub.NfeCabecMsgE cabecalho = new NfeDownloadNFStub.NfeCabecMsgE();
		cabecalho.setNfeCabecMsg(nfeCabecalho);

		NfeDownloadNFStub.NfeDownloadNFResult result = null;

		NfeDownloadNFStub.NfeDadosMsg dadosMsg = new NfeDownloadNFStub.NfeDadosMsg();
		try {
			OMElement ome = AXIOMUtil.stringToOM(xmlEnvioDownload);
			dadosMsg.setExtraElement(ome);

			NfeDownloadNFStub stub = new NfeDownloadNFStub(http);

			result = stub.nfeDownloadNF(dadosMsg, cabecalho);
			// Reached only when the call returned, so result is non-null here.
			xmlRetorno = result.getExtraElement().toString();
		} catch (XMLStreamException | RemoteException e) {
			JOptionPane.showMessageDialog(null, e.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}

		return xmlRetorno;

	}

	/**
	 * Current local time as yyyy-MM-ddTHH:mm:ss followed by the zone offset; XXX prints the offset
	 * as, for example, -03:00, or Z for a zero offset.
	 */
	public String getDateTemporalType() {

		SimpleDateFormat formatador = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");

		return formatador.format(new GregorianCalendar().getTime());
	}

	/**
	 * Parses dataTexto with oldFormat and prints the result with newFormat; throws ParseException
	 * when the text does not match oldFormat. A new formatter is made per call, so no
	 * SimpleDateFormat is shared between threads.
	 */
	public static String getDateType(String oldFormat, String newFormat, String dataTexto) throws ParseException {

		DateFormat formatador = new SimpleDateFormat(oldFormat);
		Date formatoData = formatador.parse(dataTexto);

		DateFormat formatador1 = new SimpleDateFormat(newFormat);
		String novoFormato = formatador1.format(formatoData);

		return novoFormato;
	}

	/**
	 * Same conversion as getDateType, then appends "T" and hora unchanged; with newFormat
	 * yyyy-MM-dd and hora 10:00:00-03:00 the result has the form yyyy-MM-ddT10:00:00-03:00.
	 */
	public String getDateTemporalType(String oldFormat, String newFormat, String dataTexto, String hora)
			throws ParseException {

		DateFormat formatador = new SimpleDateFormat(oldFormat);
		Date formatoData = formatador.parse(dataTexto);

		DateFormat formatador1 = new SimpleDateFormat(newFormat);
		String novoFormato = formatador1.format(formatoData);

		novoFormato += "T" + hora;
		return novoFormato;
	}

	/**
	 * Builds an envEvento batch with one event, code 210200 and description Confirmacao da
	 * Operacao. The three other builders below differ only in the code and description, and
	 * getXmlManifestacaoOperacaoNaoRealizada also adds xJust.
	 */
	public String getXmlManifestacaoConfirmacaoDaOperacao(String idLote, String chave, String cOrgao,
			String tpAmbiente, String cnpj, String dhEvento) {
		StringBuilder xml = new StringBuilder();

		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<envEvento versao=\"1.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
		xml.append("<idLote>").append(idLote).append("</idLote>");
		xml.append("<evento versao=\"1.00\">");
		// The Id joins "ID", the event code, the key and a fixed "01"; for key K it is
		// ID210200K01, and the code here must stay equal to the one in tpEvento.
		xml.append("<infEvento Id=\"ID").append(210200).append(chave).append("01").append("\">");
		xml.append("<cOrgao>").append(cOrgao).append("</cOrgao>");
		xml.append("<tpAmb>").append(tpAmbiente).append("</tpAmb>");
		xml.append("<CNPJ>").append(cnpj).append("</CNPJ>");
		xml.append("<chNFe>").append(chave).append("</chNFe>");
		xml.append("<dhEvento>").append(dhEvento).append("</dhEvento>");
		xml.append("<tpEvento>").append(210200).append("</tpEvento>");
	    // nSeqEvento and verEvento are fixed values, the same in every builder of this class.
	    xml.append("<nSeqEvento>1</nSeqEvento>");
	    xml.append("<verEvento>1.00</verEvento>");
		xml.append("<detEvento versao=\"1.00\">");
		xml.append("<descEvento>Confirmacao da Operacao</descEvento>");
    	xml.append("</detEvento>");
        xml.append("</infEvento>");
        xml.append("</evento>");
        xml.append("</envEvento>");

		return xml.toString();
	}

	public String getXmlManifestacaoCienciaDaOperacao(String idLote, String chave, String cOrgao, String tpAmbiente,
			String cnpj, String dhEvento) {
		StringBuilder xml = new StringBuilder();

		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<envEvento versao=\"1.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
		xml.append("<idLote>").append(idLote).append("</idLote>");
		xml.append("<evento versao=\"1.00\">");
		// Same Id layout as the confirmation event, with code 210210, which tpEvento repeats.
		xml.append("<infEvento Id=\"ID").append(210210).append(chave).append("01").append("\">");
		xml.append("<cOrgao>").append(cOrgao).append("</cOrgao>");
		xml.append("<tpAmb>").append(tpAmbiente).append("</tpAmb>");
		xml.append("<CNPJ>").append(cnpj).append("</CNPJ>");
		xml.append("<chNFe>").append(chave).append("</chNFe>");
		xml.append("<dhEvento>").append(dhEvento).append("</dhEvento>");
		xml.append("<tpEvento>").append(210210).append("</tpEvento>");
		xml.append("<nSeqEvento>1</nSeqEvento>");
		xml.append("<verEvento>1.00</verEvento>");
		xml.append("<detEvento versao=\"1.00\">");
		xml.append("<descEvento>Ciencia da Operacao</descEvento>");
		xml.append("</detEvento>");
		xml.append("</infEvento>");
		xml.append("</evento>");
		xml.append("</envEvento>");

		return xml.toString();
	}

	public String getXmlManifestacaoDesconhecimentoDaOperacao(String idLote, String chave, String cOrgao,
			String tpAmbiente, String cnpj, String dhEvento) {
		StringBuilder xml = new StringBuilder();

		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<envEvento versao=\"1.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
		xml.append("<idLote>").append(idLote).append("</idLote>");
		xml.append("<evento versao=\"1.00\">");
		// Same Id layout, with code 210220, which tpEvento repeats.
		xml.append("<infEvento Id=\"ID").append(210220).append(chave).append("01").append("\">");
		xml.append("<cOrgao>").append(cOrgao).append("</cOrgao>");
		xml.append("<tpAmb>").append(tpAmbiente).append("</tpAmb>");
		xml.append("<CNPJ>").append(cnpj).append("</CNPJ>");
		xml.append("<chNFe>").append(chave).append("</chNFe>");
		xml.append("<dhEvento>").append(dhEvento).append("</dhEvento>");
		xml.append("<tpEvento>").append(210220).append("</tpEvento>");
		xml.append("<nSeqEvento>1</nSeqEvento>");
		xml.append("<verEvento>1.00</verEvento>");
		xml.append("<detEvento versao=\"1.00\">");
		xml.append("<descEvento>Desconhecimento da Operacao</descEvento>");
		xml.append("</detEvento>");
		xml.append("</infEvento>");
		xml.append("</evento>");
		xml.append("</envEvento>");

		return xml.toString();
	}

	public String getXmlManifestacaoOperacaoNaoRealizada(String idLote, String chave, String cOrgao, String tpAmbiente,
			String cnpj, String dhEvento, String justificativa) {
		StringBuilder xml = new StringBuilder();

		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<envEvento versao=\"1.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
		xml.append("<idLote>").append(idLote).append("</idLote>");
		xml.append("<evento versao=\"1.00\">");
		// Same Id layout, with code 210240, which tpEvento repeats.
		xml.append("<infEvento Id=\"ID").append(210240).append(chave).append("01").append("\">");
		xml.append("<cOrgao>").append(cOrgao).append("</cOrgao>");
		xml.append("<tpAmb>").append(tpAmbiente).append("</tpAmb>");
		xml.append("<CNPJ>").append(cnpj).append("</CNPJ>");
		xml.append("<chNFe>").append(chave).append("</chNFe>");
		xml.append("<dhEvento>").append(dhEvento).append("</dhEvento>");
		xml.append("<tpEvento>").append(210240).append("</tpEvento>");
		xml.append("<nSeqEvento>1</nSeqEvento>");
		xml.append("<verEvento>1.00</verEvento>");
		xml.append("<detEvento versao=\"1.00\">");
		xml.append("<descEvento>Operacao nao Realizada</descEvento>");
		// justificativa is written verbatim; it is the only field this event adds to detEvento.
		xml.append("<xJust>").append(justificativa).append("</xJust>");
		xml.append("</detEvento>");
		xml.append("</infEvento>");
		xml.append("</evento>");
		xml.append("</envEvento>");

		return xml.toString();
	}

	/**
	 * Writes the text to the given path, replacing any existing file; getBytes uses the platform
	 * default charset. Errors are only printed, and the stream is closed either way.
	 */
	public void CreateNFeXmlArchive(String archiveContent, String archiveCreateLocale) {

		try (FileOutputStream file = new FileOutputStream(new File(archiveCreateLocale))) {
			file.write(archiveContent.getBytes());

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads the whole file with the platform default charset and joins its lines without
	 * separators, so line breaks are dropped. An IOException reaches the caller, and the reader is
	 * closed either way.
	 */
	public static String readArchive(String fileXML) throws IOException {

		String linha = "";
		StringBuilder xml = new StringBuilder();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileXML)))) {
			while ((linha = in.readLine()) != null) {
				xml.append(linha);
			}
		}

		return xml.toString();
	}


	/**
	 * Sends a signed event batch. Returns null when parsing or the call fails; the error is only
	 * printed.
	 */
	public String buildManifestacaoNFe(String xmlManifestoAssinado, String uf) {
		String http = "https://www.nfe.fazenda.gov.br/RecepcaoEvento/RecepcaoEvento.asmx";


		RecepcaoEventoStub.NfeRecepcaoEventoResult resultManifesto;

		RecepcaoEventoStub.NfeDadosMsg dadosMsg = new RecepcaoEventoStub.NfeDadosMsg();
		
		RecepcaoEventoStub.NfeCabecMsg nfeCabecalho = new RecepcaoEventoStub.NfeCabecMsg();
		nfeCabecalho.setCUF(uf);
		nfeCabecalho.setVersaoDados("1.00");
		
		RecepcaoEventoStub.NfeCabecMsgE nfeCabecMsgE = new RecepcaoEventoStub.NfeCabecMsgE();
		nfeCabecMsgE.setNfeCabecMsg(nfeCabecalho);

				
		try {
			OMElement omeManifestacao = AXIOMUtil.stringToOM(xmlManifestoAssinado);
			dadosMsg.setExtraElement(omeManifestacao);

			RecepcaoEventoStub stub = new RecepcaoEventoStub(http);

			resultManifesto = stub.nfeRecepcaoEvento(dadosMsg, nfeCabecMsgE);

		} catch (XMLStreamException | RemoteException e) {
			e.printStackTrace();
			return null;
		}

		// Reached only when the call succeeded, which is why resultManifesto is assigned here.
		return resultManifesto.getExtraElement().toString();

	}

	// Modulo 11 check digit of the access key, computed over all but its last character
	public String getDigitoVerificador(String chave) {
		
		int tamanho = chave.length();
		// The last character is dropped and tamanho shrinks with it, so only the preceding
		// characters are weighed.
		chave = chave.substring(0, chave.length() - 1);
		tamanho = tamanho - 1;
		// The character at index i uses weight pesoModular[i], counted from the left and ending in
		// 2 at index 42; the array has 43 entries, so more than 43 weighed characters raise
		// ArrayIndexOutOfBoundsException.
		int[] pesoModular = { 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2, 9, 8, 7,
				6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2 };

		int valorUnico = 0;
		int restoDivisao = 0;
		int digito = 0;
		String cDV = "";
		for (int i = tamanho - 1; i >= 0; i--) {

			// getNumericValue turns '7' into 7; the loop runs right to left, but the order does
			// not change the sum.
			valorUnico += (Character.getNumericValue(chave.charAt(i)) * pesoModular[i]);

		}
		restoDivisao = (valorUnico % 11);
		// Example: a sum of 100 gives 100 % 11 = 1 and 11 - 1 = 10, which becomes "0" below; a sum
		// of 101 gives remainder 2 and digit 9.
		digito = (11 - restoDivisao);
		cDV = String.valueOf(digito);

		// Remainders 0 and 1 give 11 and 10, which are not single digits, so both map to "0".
		if (cDV.equals("10") || cDV.equals("11")) {
			cDV = "0";
		}

		return cDV;
	}
	
	/**
	 * Masks a CNPJ as XX.XXX.XXX/XXXX-XX, so 12345678000190 becomes 12.345.678/0001-90; input
	 * shorter than 12 characters throws StringIndexOutOfBoundsException.
	 */
	public static String getCNPJFormated(String cnpj) {
		String cnpjMask = cnpj.substring(0, 2).concat(".");
		cnpjMask = cnpjMask.concat(cnpj.substring(2, 5).concat("."));
		cnpjMask = cnpjMask.concat(cnpj.substring(5, 8).concat("/"));
		cnpjMask = cnpjMask.concat(cnpj.substring(8, 12).concat("-"));
		cnpjMask = cnpjMask.concat(cnpj.substring(12));
		return cnpjMask;
	}
	
	/**
	 * Masks a CPF as XXX.XXX.XXX-XX, so 12345678901 becomes 123.456.789-01; input shorter than 9
	 * characters throws StringIndexOutOfBoundsException.
	 */
	public static String getCPFFormatado(String cpf) {
		String mascaraCpf = cpf.substring(0, 3).concat(".");
		mascaraCpf = mascaraCpf.concat(cpf.substring(3, 6).concat("."));
		mascaraCpf = mascaraCpf.concat(cpf.substring(6, 9).concat("-"));
		mascaraCpf = mascaraCpf.concat(cpf.substring(9));
		return mascaraCpf;
	}
	
	

	/**
	 * Returns true when any row's first column equals chave, and false for an empty table; equals
	 * is called on the cell, so column 0 cells must be non-null.
	 */
	public static boolean verificaChaveDuplicada(JTable table, String chave) {

		for (int i = 0; i < table.getRowCount(); i++) {
			if (table.getValueAt(i, 0).equals(chave)) {
				return true;
			}
		}

		return false;
	}
}
