/*
 * Immutable holder for the response element's text, set once by the distribution call's
 * constructor.
 */
package br.inf.portalfiscal.www.nfe.wsdl.NFeDistribuicaoDFe;

/**
 * Resultado da distribuição: o retDistDFeInt em texto.
 */
public class NfeDistDFeInteresseResponseNfeDistDFeInteresseResult {

	private final String retorno;

	public NfeDistDFeInteresseResponseNfeDistDFeInteresseResult(String retorno) {
		this.retorno = retorno;
	}

	public String getRetorno() {
		return retorno;
	}
}
