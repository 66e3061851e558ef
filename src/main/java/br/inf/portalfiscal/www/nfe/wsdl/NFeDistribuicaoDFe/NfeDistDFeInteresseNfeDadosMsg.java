package br.inf.portalfiscal.www.nfe.wsdl.NFeDistribuicaoDFe;

/**
 * nfeDadosMsg do pedido de distribuição: o XML do distDFeInt.
 */
public class NfeDistDFeInteresseNfeDadosMsg {

	/**
	 * Kept as text and parsed only when the request is sent, so malformed XML fails at that point.
	 */
	private final String xml;

	public NfeDistDFeInteresseNfeDadosMsg(String xml) {
		this.xml = xml;
	}

	public String getXml() {
		return xml;
	}
}
