package br.inf.portalfiscal.www.nfe.wsdl.NFeDistribuicaoDFe;

import javax.xml.rpc.ServiceException;

import org.apache.axis2.AxisFault;

/**
 * Localizador do serviço NFeDistribuicaoDFe da SEFAZ, na forma de um cliente gerado.
 */
public class NFeDistribuicaoDFeLocator {

	/**
	 * AxisFault from building the client is rethrown as the ServiceException that a JAX-RPC
	 * locator declares.
	 */
	public NFeDistribuicaoDFeSoap getNFeDistribuicaoDFeSoap() throws ServiceException {
		try {
			return new NFeDistribuicaoDFeSoap("https://www1.nfe.fazenda.gov.br/NFeDistribuicaoDFe/NFeDistribuicaoDFe.asmx");
		} catch (AxisFault e) {
			throw new ServiceException(e);
		}
	}
}
