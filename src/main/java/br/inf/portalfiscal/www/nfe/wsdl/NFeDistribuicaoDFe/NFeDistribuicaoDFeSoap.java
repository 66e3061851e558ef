/*
 * Client port for the DF-e distribution service. nfeDistDFeInteresse parses the request XML and
 * sends it through ClienteSefaz with no header, inside an nfeDistDFeInteresse wrapper. It returns
 * the element found in the response as text.
 */
package br.inf.portalfiscal.www.nfe.wsdl.NFeDistribuicaoDFe;

import java.rmi.RemoteException;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.axis2.AxisFault;

import br.inf.portalfiscal.www.nfe.wsdl.ClienteSefaz;

/**
 * Porta SOAP do serviço de distribuição de DF-e: envia o distDFeInt e devolve o retDistDFeInt.
 */
public class NFeDistribuicaoDFeSoap extends ClienteSefaz {

	public NFeDistribuicaoDFeSoap(String endpoint) throws AxisFault {
		// The service name becomes the last segment of the namespace that ClienteSefaz uses for
		// the body elements and the action.
		super(endpoint, "NFeDistribuicaoDFe");
	}

	public NfeDistDFeInteresseResponseNfeDistDFeInteresseResult nfeDistDFeInteresse(NfeDistDFeInteresseNfeDadosMsg dados) throws RemoteException {
		try {
			return new NfeDistDFeInteresseResponseNfeDistDFeInteresseResult(
					chamar("nfeDistDFeInteresse", "nfeDistDFeInteresse", null, AXIOMUtil.stringToOM(dados.getXml())).toString());
		} catch (XMLStreamException e) {
			// A parse failure in the request XML reaches the caller as a RemoteException that
			// carries the parser's message.
			throw new RemoteException(e.getMessage(), e);
		}
	}
}
