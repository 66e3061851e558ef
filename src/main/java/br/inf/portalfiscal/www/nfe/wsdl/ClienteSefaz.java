package br.inf.portalfiscal.www.nfe.wsdl;

import java.net.URI;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAP12Constants;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.ServiceClient;

/**
 * A chamada SOAP 1.2 comum aos clientes dos serviços da SEFAZ: nfeCabecMsg (cUF, versaoDados) no
 * Header e nfeDadosMsg com o XML do pedido no Body, no namespace do serviço. Devolve o elemento ret…
 * da resposta. A propriedade de sistema nfe.url (por exemplo http://127.0.0.1:8089), quando dada,
 * toma o lugar do esquema e do host do endereço do serviço; o caminho fica.
 */
public class ClienteSefaz {

	/**
	 * The response is walked down first child by first child until an element in this namespace,
	 * so the ret… element is found under whatever wrappers the service puts around it.
	 */
	private static final String NFE = "http://www.portalfiscal.inf.br/nfe";
	private final ServiceClient cliente;
	private final String namespace;

	public ClienteSefaz(String endpoint, String servico) throws AxisFault {
		namespace = "http://www.portalfiscal.inf.br/nfe/wsdl/" + servico;
		String url = System.getProperty("nfe.url");
		cliente = new ServiceClient();
		cliente.getOptions().setTo(new EndpointReference(url == null ? endpoint : url + URI.create(endpoint).getPath()));
		cliente.getOptions().setSoapVersionURI(SOAP12Constants.SOAP_ENVELOPE_NAMESPACE_URI);
	}

	/**
	 * envoltorio, quando não é null, é o elemento da operação que leva nfeDadosMsg no Body; sem
	 * cabecalho não vai Header.
	 */
	protected OMElement chamar(String operacao, String envoltorio, CabecMsg cabecalho, OMElement dados) throws AxisFault {
		OMFactory fabrica = OMAbstractFactory.getOMFactory();
		// An empty prefix makes this the default namespace of the elements built below.
		OMNamespace ns = fabrica.createOMNamespace(namespace, "");
		// The client is reused across calls, so the action is set on every call.
		cliente.getOptions().setAction(namespace + "/" + operacao);
		// Headers from an earlier call are dropped first; otherwise a call without cabecalho would
		// still send them.
		cliente.removeHeaders();
		if (cabecalho != null) {
			OMElement cabec = fabrica.createOMElement("nfeCabecMsg", ns);
			fabrica.createOMElement("cUF", ns, cabec).setText(cabecalho.cUF);
			fabrica.createOMElement("versaoDados", ns, cabec).setText(cabecalho.versaoDados);
			cliente.addHeader(cabec);
		}
		OMElement corpo = fabrica.createOMElement("nfeDadosMsg", ns);
		corpo.addChild(dados);
		if (envoltorio != null) {
			OMElement operacaoMsg = fabrica.createOMElement(envoltorio, ns);
			operacaoMsg.addChild(corpo);
			corpo = operacaoMsg;
		}
		try {
			OMElement retorno = cliente.sendReceive(corpo);
			// The response is read from the transport stream, so it must be fully built before
			// cleanupTransport runs in finally.
			retorno.build();
			// The response must hold an element in NFE on this first-child path, or the walk runs
			// out of elements.
			while (!NFE.equals(retorno.getNamespaceURI())) {
				retorno = retorno.getFirstElement();
			}
			return retorno;
		} finally {
			cliente.cleanupTransport();
		}
	}

	/**
	 * Sends no operation wrapper. cabecalho and its nfeCabecMsg must be set, because they are read
	 * without checks.
	 */
	protected <T extends Resultado> T chamar(String operacao, DadosMsg dados, CabecMsgE cabecalho, T resultado) throws AxisFault {
		((Resultado) resultado).extraElement = chamar(operacao, null, cabecalho.nfeCabecMsg, dados.extraElement);
		return resultado;
	}

	public static class CabecMsg {
		private String cUF;
		private String versaoDados;

		public void setCUF(String cUF) {
			this.cUF = cUF;
		}

		public void setVersaoDados(String versaoDados) {
			this.versaoDados = versaoDados;
		}
	}

	public static class CabecMsgE {
		private CabecMsg nfeCabecMsg;

		public void setNfeCabecMsg(CabecMsg nfeCabecMsg) {
			this.nfeCabecMsg = nfeCabecMsg;
		}
	}

	public static class DadosMsg {
		private OMElement extraElement;

		public void setExtraElement(OMElement extraElement) {
			this.extraElement = extraElement;
		}
	}

	public static class Resultado {
		private OMElement extraElement;

		public OMElement getExtraElement() {
			return extraElement;
		}
	}
}
