/*
 * Fetches the complete NF-e XML for each access key through BussinessController and saves it in
 * the registration's download folder, optionally sending two signed manifestation events for the
 * key first. Keys are handled in list order until the list ends or abortar is called. Each reply's
 * cStat decides between saving the XML and adding a line to the rejection log; if any line was
 * added, the log is saved as logRejeicao.txt and opened in the desktop's default application.
 */
package webservices;

import bussiness.AssinarXMLsCertfificadoA1;
import bussiness.BussinessController;
import bussiness.RequestUFCode;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JOptionPane;

import model.ModelCadastro;

import ssl.ConfigurarSSL;

public class ManifestoDownloadNFe {

	private String localKeystore;
	/**
	 * Fixed values placed in every manifestation XML built in fireDownloadNFe.
	 */
	private static final String tpAmb = "1";
	private static final String idLote = "1";
	private static final String orgao = "91";
	private ModelCadastro cadastro;
	private boolean continuaExecutando = true;
	private String logRejeicao;
	
	public ManifestoDownloadNFe(ModelCadastro cadastro, String local){
		
		// The header ends with two CRLF pairs; entries added by gravaLogErro end with a bare
		// newline.
		this.logRejeicao = "------------Relatório de críticas - download de xml------------"+'\r'+'\n'+'\r'+'\n';
		
		this.continuaExecutando = true;
		
		this.cadastro = cadastro;
		
		this.localKeystore = local;
		
		//INSTANCIA PARA CONFIGURAR SSL
	    new ConfigurarSSL().configurarSSL(this.cadastro.getCertificado(), this.localKeystore, this.cadastro.getSenha());
	}
	
	public void abortar(){
		this.continuaExecutando = false;
	}
	
	public boolean fireDownloadNFe(List<String> listaChave) {
		
		//INSTANCIA PARA CONFIGURAR SSL
	    new ConfigurarSSL().configurarSSL(cadastro.getCertificado(), localKeystore, cadastro.getSenha());
	        
		String xmlManifestoCienciaOperacao;
		String xmlManifestoAssinado;
		
		AssinarXMLsCertfificadoA1 assinar = new AssinarXMLsCertfificadoA1(); 
		BussinessController bussiness = new BussinessController();
		
		// One event timestamp is taken per call and shared by every key's events.
		String dhEvento = bussiness.getDateTemporalType();
		boolean teveRejeicao = false;
		
		for (int i = 0; i < listaChave.size() && this.continuaExecutando; i++) {//Inicio FOR/Manifestações
			
			// For each key, a signed ciência event is sent before a signed confirmação event; any
			// exception is only printed, the rest of that pair is skipped, and the download still
			// runs.
			if(cadastro.getAutoManifesto()){
				
				try {

					xmlManifestoCienciaOperacao = bussiness.getXmlManifestacaoCienciaDaOperacao(tpAmb,
							listaChave.get(i), orgao, idLote,cadastro.getCnpjSemMascara(),dhEvento);
					
					String xmlManifestoConfirmacaoOperacao = bussiness.getXmlManifestacaoConfirmacaoDaOperacao(tpAmb,
							listaChave.get(i), orgao, idLote,cadastro.getCnpjSemMascara(),dhEvento);
	
					xmlManifestoAssinado = assinar.assinaEnv(xmlManifestoCienciaOperacao,
							cadastro.getCertificado(), cadastro.getSenha());
					bussiness.buildManifestacaoNFe(xmlManifestoAssinado, RequestUFCode.getUFCode(cadastro.getUF()));
					xmlManifestoAssinado = assinar.assinaEnv(xmlManifestoConfirmacaoOperacao,
							cadastro.getCertificado(), cadastro.getSenha()); 
								
					bussiness.buildManifestacaoNFe(xmlManifestoAssinado, RequestUFCode.getUFCode(cadastro.getUF()));
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			
			}//Fim validação se foi selecionado para fazer auto manifesto
			
		
			String downloadNFe = bussiness.getXmlEnvioDownloadPorChave("1",cadastro.getCnpjSemMascara(),listaChave.get(i));
			
			String retornoDownloadNFe = bussiness.getDownloadNfe(downloadNFe, cadastro.getUF());
			
			// A null reply ends the run at once with false, without writing or opening the
			// rejection log, even if rejections were already collected.
			if(retornoDownloadNFe == null){
				return false;
			}
			
			// Any cStat other than 140 logs the key with its reason instead of writing an XML
			// file.
			if(teveRejeicao(retornoDownloadNFe)){
				
				teveRejeicao = true;
				
				gravaLogErro(listaChave.get(i), retornoDownloadNFe);
			}else {
				
				// The output file is named NFe plus the key under the download folder.
				bussiness.CreateNFeXmlArchive(retornoDownloadNFe,cadastro.getDownload()+File.separator+"NFe"+ listaChave.get(i) + ".xml");
				
			}
					
		}//Fim FOR/Manifestações
		
		// The log is written and opened only after all keys are handled or after an abort.
		if(teveRejeicao){
			
			bussiness.CreateNFeXmlArchive(logRejeicao,cadastro.getDownload()+File.separator+"logRejeicao.txt");
			abrirArquivo(cadastro.getDownload()+File.separator+"logRejeicao.txt");
			
		}//fim validação teve rejeição
		
		// True only when no key was rejected; an empty key list also gives true.
		return !teveRejeicao;
	}
	
	private void abrirArquivo(String nomeArquivo) {
		try {
			//abre o arquivo no aplicativo padrão do sistema.
			Desktop.getDesktop().open(new File(nomeArquivo));
		} catch (IOException e) {
			JOptionPane.showMessageDialog(null, "Erro ao abrir arquivo de log", "Erro",JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
	}
	
	private void gravaLogErro(String chave, String retornoDownloadNFe) {
		// Appends one line per rejected key in the form key, colon, reason, period.
		logRejeicao += chave;
		logRejeicao += ": ";
		logRejeicao += getMsgRejeicaoNFE(retornoDownloadNFe);
		logRejeicao += ".\n";
	}

	private String getMsgRejeicaoNFE(String retornoDownloadNFe) {
		
		String msgRejeicao = "";
		
		// Codes 632 and 633 get fixed texts; any other code takes xMotivo from the reply.
		switch (Integer.parseInt(getValorRetNFe(retornoDownloadNFe, "cStat"))){
		
	        case 632:        	
	        	msgRejeicao = "Solicitação fora de prazo, a NF-e não está mais disponível para download";
	            break;
	            
	        case 633:        	
	        	msgRejeicao = "NF-e indisponível para download devido a ausência de Manifestação do Destinatário"; 
	            break;
	        
	        default:
	        	msgRejeicao = getValorRetNFe(retornoDownloadNFe, "xMotivo");
	        	break;
		
		
			
		}
		return msgRejeicao;
		
	}

	private boolean teveRejeicao(String retornoDownloadNFe) {
		
		String sStat = getValorRetNFe(retornoDownloadNFe, "cStat");
		
		return !sStat.equals("140");
		
	}

	// The second occurrence belongs to the key's retNFe, the first to the outer response; a
	// rejection of the whole request carries only the first. Later ones lie inside the NF-e.
	private String getValorRetNFe(String retornoDownloadNFe, String tag) {
		String[] partes = retornoDownloadNFe.split("<" + tag + ">");
		// With three cStat tags, the split gives 4 parts and index 2 is taken; with one tag, 2
		// parts and index 1; with none, 1 part and the whole reply comes back.
		return partes[Math.min(2, partes.length - 1)].split("</" + tag + ">")[0];
	}

}
