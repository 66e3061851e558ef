/*
 * Pages through the NF-e distribution web service for the registered CNPJ and collects NF-e
 * summaries. getConsulta configures SSL from the registration's certificate, then sends the
 * current NSU cursor, reads maxNSU, ultNSU and cStat from the raw reply, and unpacks each docZip
 * through GZip, keeping resNFe entries only. After the loop, the summaries and the final cursor
 * are stored through DAOConsultaNFe, and the list is returned. abortar, called while getConsulta
 * runs, ends paging early.
 */
package webservices;

import DAO.DAOConsultaNFe;

import br.inf.portalfiscal.www.nfe.wsdl.NFeDistribuicaoDFe.NFeDistribuicaoDFeLocator;
import br.inf.portalfiscal.www.nfe.wsdl.NFeDistribuicaoDFe.NFeDistribuicaoDFeSoap;
import br.inf.portalfiscal.www.nfe.wsdl.NFeDistribuicaoDFe.NfeDistDFeInteresseNfeDadosMsg;
import br.inf.portalfiscal.www.nfe.wsdl.NFeDistribuicaoDFe.NfeDistDFeInteresseResponseNfeDistDFeInteresseResult;

import bussiness.BussinessController;
import bussiness.RequestUFCode;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.rpc.ServiceException;
import javax.xml.transform.TransformerException;

import model.ModelCadastro;
import model.RetornoConsultaDestinatario;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ssl.ConfigurarSSL;

public class ConsultaNFeDestinatario {

	/**
	 * Paging cursor sent in each request; it is replaced by the ultNSU of each reply, or, after an
	 * abort, by the NSU of the last document read.
	 */
	private String ultimoNSU = "";
	private String localKeystore = "";
	private String local = "";
	private ModelCadastro cadastro	;
	private boolean continuaExecutando = true;	
	/**
	 * Summaries from every batch accumulate here; because this is a field, it also keeps entries
	 * from earlier getConsulta calls on the same instance.
	 */
	private List<RetornoConsultaDestinatario> listaRetConsultaDest = new ArrayList<RetornoConsultaDestinatario>();
	private String xmlResposta;
	private NFeDistribuicaoDFeSoap stub;
	
	//CONTRUTOR DA CONSULTA
	public ConsultaNFeDestinatario(ModelCadastro cadastro, String ultimoNSU, String local){
		
		this.cadastro = cadastro;
		
		//ULTIMO NSU PESQUISADO PARA DOWNLOAD DAS NF-e NA SEFAZ
		this.ultimoNSU = ultimoNSU;
		
		//PASTA DA APLICAÇÃO
		this.local = local;
		
		// With local "/app" and separator "/", the keystore path is "/app/NFeCacerts".
		this.localKeystore = this.local + File.separator + "NFeCacerts";
		
		this.continuaExecutando = true;
		
	}
	
	/**
	 * The flag is checked before each request and before each document, so the request or document
	 * in progress finishes first.
	 */
	public void abortar(){
		this.continuaExecutando = false;
	}
	
	public List<RetornoConsultaDestinatario> getConsulta() {
		
		//INSTANCIA PARA CONFIGURAR SSL
	    new ConfigurarSSL().configurarSSL(cadastro.getCertificado(), localKeystore, cadastro.getSenha());
		
		//INSTANCIA CLASSE QUE DESCOMPACTA OS DOCUMENTOS RETORNADOS EM GZIP/BASE64
		GZip zip = new GZip(local);
		BussinessController bussiness = new BussinessController();
		
		//INSTANCIA CLASSE UTILIZADA PARA LEITURA  E GRAVAÇÃO DE LOTES DE XMLS
	    DAOConsultaNFe bancoDados = new DAOConsultaNFe(local);
	   
	    try {
	    	//STUB DO SERVIÇO DE DISTRIBUIÇÃO DE DF-e
	        NFeDistribuicaoDFeLocator locator;	      
	        
	        locator = new NFeDistribuicaoDFeLocator();
	        stub = locator.getNFeDistribuicaoDFeSoap();		    
		   
		    //CONTINUA CONSULTANDO ENQUANTO O LOTE RETORNADO VIER COM 50 DOCUMENTOS
		    int qtdNotas = 50;
		    String maxNSU = "";
		        
		    // The service returns at most 50 documents per call. A full batch of 50 may mean more
		    // remain, so another request is sent. Any smaller count, a status other than 138, or
		    // abortar(), ends the loop.
		    while (qtdNotas == 50 && this.continuaExecutando) {
		    	// Reset first, so a status other than 138 or the break below leaves it short of 50
		    	// and ends the loop.
		    	qtdNotas= 0;
		    	// Skipped on the first pass, while maxNSU still holds its initial literal;
		    	// afterwards, paging stops once the cursor passes the highest NSU the service
		    	// reported.
		    	if(maxNSU != "" && Integer.parseInt(ultimoNSU)  > Integer.parseInt(maxNSU)){
			    	break;
			    }
		    	// An all-zero cursor is replaced by the NSU stored through DAOConsultaNFe.
		    	if(ultimoNSU.equals("000000000000000")){
			    	ultimoNSU = bancoDados.getUltimoNSU();
		    	}
		    	
			    String xmlEnvio = bussiness.getXmlEnvioConsultaDestFactory("1",cadastro.getCnpjSemMascara(),ultimoNSU,RequestUFCode.getUFCode(cadastro.getUF()));	
			    
			    NfeDistDFeInteresseNfeDadosMsg msgEnvio = new NfeDistDFeInteresseNfeDadosMsg(xmlEnvio);
			    NfeDistDFeInteresseResponseNfeDistDFeInteresseResult result = stub.nfeDistDFeInteresse(msgEnvio); 		        
			    	
			    xmlResposta = result.getRetorno();
			    // ultimoLido starts at the cursor just sent and moves to each document's NSU, so
			    // an abort can rewind the cursor to it.
			    String ultimoLido = ultimoNSU;
			    // Values are cut from the raw reply by splitting on the opening tag and keeping
			    // the text up to the closing tag.
			    maxNSU = xmlResposta.split("<maxNSU>")[1].split("</maxNSU>")[0];
	    		ultimoNSU = xmlResposta.split("<ultNSU>")[1].split("</ultNSU>")[0];
	    		String sStat = xmlResposta.split("<cStat>")[1].split("</cStat>")[0];
	    		    		    	
	    		// Only status 138 is read as a batch of documents; any other status stores the
	    		// cursor and shows xMotivo, and qtdNotas stays 0.
	    		if(sStat.equals("138") ){	    			
	    			
	    			//CONVERTE O XML DE RESPOSTA EM DOCUMENTO PARA LER OS LOTES COMPACTADOS
	    			Document doc = bussiness.getXmlReturnToDoc(xmlResposta);
	    					    			
	    		    NodeList loteNfe = XPathAPI.selectNodeList(doc, "//docZip");		            
	    		    
	    		    qtdNotas = loteNfe.getLength();		    		    
		    		    
		    		// Setting abortar() stops the batch between documents; the cursor then stays at
		    		// the last document read, so the next query fetches the rest.
		    		for (int indice = 0; indice < qtdNotas  && this.continuaExecutando; indice++) {
		    					            
		    			Node xmlCompactado = loteNfe.item(indice);
		    			                        
		    			NamedNodeMap atributos = xmlCompactado.getAttributes();
		    			
		    			// Only resNFe_v1.00.xsd entries become list items; entries with other
		    			// schemas are still counted and still move ultimoLido.
		    			String schema = atributos.getNamedItem("schema").getNodeValue();
		    		            			    		    	
		    			if(schema.equals("resNFe_v1.00.xsd")) {
		    				
		    				// The node's text is Base64 of gzipped XML; GZip decodes it through
		    				// temporary files in the application folder and parses the result.
		    				Document docResumoNFe = zip.getConteudoDescompactado(xmlCompactado.getFirstChild().getNodeValue());
		    				RetornoConsultaDestinatario retConsultaDest = new RetornoConsultaDestinatario();
		    					
		    				// The selected element is cast to the NodeList of its children, so
		    				// item(0) is its text node and getNodeValue gives the key; the fields
		    				// below are read the same way.
		    				Node nodeChave = ((NodeList) XPathAPI.selectSingleNode(docResumoNFe, "//chNFe")).item(0); 		    				
		    				
		    				retConsultaDest.setChave(nodeChave.getNodeValue());
		    				
		    				Node nodeCNPJ = null;
		    				
		    				// Each optional field is looked up twice, once to test presence and
		    				// once to read it; absent fields stay unset.
		    				if(XPathAPI.selectSingleNode(docResumoNFe, "//dhEmi") != null){
		    					Node nodedtEmi = ((NodeList) XPathAPI.selectSingleNode(docResumoNFe, "//dhEmi")).item(0);
		    					retConsultaDest.setDataEmissao(BussinessController.getDateType("yyyy-MM-dd","dd/MM/yyyy",nodedtEmi.getNodeValue()));		    					
		    				}
		    				
		    				// A CNPJ is formatted as a CNPJ; otherwise a CPF is used with CPF
		    				// formatting, and both land in the CNPJ field.
		    				if(XPathAPI.selectSingleNode(docResumoNFe, "//CNPJ") != null){
		    					nodeCNPJ = ((NodeList) XPathAPI.selectSingleNode(docResumoNFe, "//CNPJ")).item(0);		    					
		    					retConsultaDest.setCNPJ(BussinessController.getCNPJFormated(nodeCNPJ.getNodeValue()));		    				
		    				}else if(XPathAPI.selectSingleNode(docResumoNFe, "//CPF") != null){
		    					nodeCNPJ = ((NodeList) XPathAPI.selectSingleNode(docResumoNFe, "//CPF")).item(0);		    					
		    					retConsultaDest.setCNPJ(BussinessController.getCPFFormatado(nodeCNPJ.getNodeValue()));		    				
		    				}
		    				

		    				
		    				if(XPathAPI.selectSingleNode(docResumoNFe, "//xNome") != null){
		    					Node nodeNome = ((NodeList) XPathAPI.selectSingleNode(docResumoNFe, "//xNome")).item(0);
		    					retConsultaDest.setNome(nodeNome.getNodeValue());
		    				}
		    				
		    				if(XPathAPI.selectSingleNode(docResumoNFe, "//vNF") != null){
		    					Node nodeValorNFe = ((NodeList) XPathAPI.selectSingleNode(docResumoNFe, "//vNF")).item(0);
		    					retConsultaDest.setValor("R$ " +nodeValorNFe.getNodeValue());
		    				}
		    				
		    				if(XPathAPI.selectSingleNode(docResumoNFe, "//cSitNFe") != null){
		    					Node nodeSituacaoManifesto = ((NodeList) XPathAPI.selectSingleNode(docResumoNFe, "//cSitNFe")).item(0);
		    					retConsultaDest.setSituacaoManifesto(Integer.parseInt(nodeSituacaoManifesto.getNodeValue()));
		    				}
		    				
		    				listaRetConsultaDest.add(retConsultaDest);
		    			}	
		    			// Read after the document is handled, so ultimoLido always names a
		    			// finished document.
		    			ultimoLido = atributos.getNamedItem("NSU").getNodeValue();
		    		}		    		
		    		// Without this rewind, the stored cursor would be the reply's ultNSU and the
		    		// unread rest of the batch would be skipped next time.
		    		if(!this.continuaExecutando){
		    			ultimoNSU = ultimoLido;
		    		}
	    		}  else  {//fim if 138
	    			
	    			bancoDados.setUltimoNSU(ultimoNSU);
	    			
	    			String sMsg = xmlResposta.split("<xMotivo>")[1].split("</xMotivo>")[0];
	    			JOptionPane.showMessageDialog(null, sMsg, "Inconsistência",JOptionPane.ERROR_MESSAGE);	    				    			
	    		}
		        	
		     }//fim while
		        	     	     
		     // Summaries are written before the cursor, and only when the loop ends without a
		     // caught exception.
		     bancoDados.gravaResumoXML(listaRetConsultaDest);
		    
		     bancoDados.setUltimoNSU(ultimoNSU);
		        	
		        } catch (TransformerException | NullPointerException | SAXException | IOException | ParserConfigurationException | ServiceException | DOMException | ParseException | SQLException e) {	        	
			// On a caught failure, neither the summaries nor the cursor are stored, yet the list
			// gathered so far is still returned.
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage(), "Inconsistência",JOptionPane.ERROR_MESSAGE);
		}
	    	
		return listaRetConsultaDest;
	    	
	}
	
  }
