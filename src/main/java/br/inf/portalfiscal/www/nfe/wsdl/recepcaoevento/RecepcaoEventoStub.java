/*
 * Stub-style client for RecepcaoEvento. nfeRecepcaoEvento sends the data element with the
 * nfeCabecMsg header through ClienteSefaz and wraps the element of the returned namespace in an
 * NfeRecepcaoEventoResult. The nested types only rename the shared holders.
 */
package br.inf.portalfiscal.www.nfe.wsdl.recepcaoevento;

import java.rmi.RemoteException;

import org.apache.axis2.AxisFault;

import br.inf.portalfiscal.www.nfe.wsdl.ClienteSefaz;

/**
 * Cliente do serviço RecepcaoEvento da SEFAZ, na forma de um stub gerado.
 */
public class RecepcaoEventoStub extends ClienteSefaz {

	public RecepcaoEventoStub(String endpoint) throws AxisFault {
		super(endpoint, "RecepcaoEvento");
	}

	/**
	 * cabecalho must not be null. The answer is the first element in the portal's nfe namespace.
	 */
	public NfeRecepcaoEventoResult nfeRecepcaoEvento(NfeDadosMsg dados, NfeCabecMsgE cabecalho) throws RemoteException {
		return chamar("nfeRecepcaoEvento", dados, cabecalho, new NfeRecepcaoEventoResult());
	}

	public static class NfeCabecMsg extends CabecMsg {
	}

	public static class NfeCabecMsgE extends CabecMsgE {
	}

	public static class NfeDadosMsg extends DadosMsg {
	}

	public static class NfeRecepcaoEventoResult extends Resultado {
	}
}
