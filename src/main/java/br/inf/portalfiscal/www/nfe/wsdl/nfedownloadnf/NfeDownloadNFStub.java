/*
 * Stub-style client for NfeDownloadNF. nfeDownloadNF sends the data element with the nfeCabecMsg
 * header and returns the answering element inside an NfeDownloadNFResult. The nested types only
 * rename the shared holders.
 */
package br.inf.portalfiscal.www.nfe.wsdl.nfedownloadnf;

import java.rmi.RemoteException;

import org.apache.axis2.AxisFault;

import br.inf.portalfiscal.www.nfe.wsdl.ClienteSefaz;

/**
 * Cliente do serviço NfeDownloadNF da SEFAZ, na forma de um stub gerado.
 */
public class NfeDownloadNFStub extends ClienteSefaz {

	public NfeDownloadNFStub(String endpoint) throws AxisFault {
		super(endpoint, "NfeDownloadNF");
	}

	/**
	 * The action is the service namespace plus /nfeDownloadNF. cabecalho must not be null.
	 */
	public NfeDownloadNFResult nfeDownloadNF(NfeDadosMsg dados, NfeCabecMsgE cabecalho) throws RemoteException {
		return chamar("nfeDownloadNF", dados, cabecalho, new NfeDownloadNFResult());
	}

	public static class NfeCabecMsg extends CabecMsg {
	}

	public static class NfeCabecMsgE extends CabecMsgE {
	}

	public static class NfeDadosMsg extends DadosMsg {
	}

	public static class NfeDownloadNFResult extends Resultado {
	}
}
