/*
 * Stub-style client for NFeConsultaDest. nfeConsultaNFDest passes the caller's data element and
 * header to ClienteSefaz and stores the returned element in an NfeConsultaNFDestResult. The nested
 * classes only rename the ClienteSefaz holders.
 */
package br.inf.portalfiscal.www.nfe.wsdl.nfeconsultadest;

import java.rmi.RemoteException;

import org.apache.axis2.AxisFault;

import br.inf.portalfiscal.www.nfe.wsdl.ClienteSefaz;

/**
 * Cliente do serviço NFeConsultaDest da SEFAZ, na forma de um stub gerado.
 */
public class NFeConsultaDestStub extends ClienteSefaz {

	public NFeConsultaDestStub(String endpoint) throws AxisFault {
		super(endpoint, "NFeConsultaDest");
	}

	/**
	 * cabecalho must not be null, because chamar reads its nfeCabecMsg. The request has no wrapper
	 * element.
	 */
	public NfeConsultaNFDestResult nfeConsultaNFDest(NfeDadosMsg dados, NfeCabecMsgE cabecalho) throws RemoteException {
		return chamar("nfeConsultaNFDest", dados, cabecalho, new NfeConsultaNFDestResult());
	}

	public static class NfeCabecMsg extends CabecMsg {
	}

	public static class NfeCabecMsgE extends CabecMsgE {
	}

	public static class NfeDadosMsg extends DadosMsg {
	}

	public static class NfeConsultaNFDestResult extends Resultado {
	}
}
