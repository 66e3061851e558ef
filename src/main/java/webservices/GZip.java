package webservices;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class GZip {
	
	private String diretorio = "";
	
	public GZip(String diretorio){
		
		this.diretorio = diretorio;
		
	}
	/**
	 * Every call writes and reads the same fixed temp file names under diretorio, so two calls
	 * running at once on the same directory would overwrite each other's files.
	 */
	public Document getConteudoDescompactado(String gZipBase64)throws IOException, ParserConfigurationException, SAXException{		
		
		//DECODIFICA E DESCOMPACTA O CONTEÚDO PARA O ARQUIVO TEMPORÁRIO
		salvarArquivo(diretorio + "temp.xml",gZipBase64);
			    
		//CARREGA CONTEÚDO DO DOCUMENTO DO ARQUIVO XML DESCOMPACTADO
		Document xmlDescompactado = lerArquivo(diretorio + "temp.xml");
			    
		// A failed delete is only logged. The next call simply overwrites the file.
		if(!new File(diretorio + "temp.xml").delete()){
			System.out.println("Não Apagou arquivo temp de xml!");			
		}			
		return xmlDescompactado;
		    
	}
	private Document lerArquivo(String nomeArquivo) throws ParserConfigurationException, SAXException, IOException { 
		// Inicializa a fábrica de construtores de documentos           
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance(); 
		// Não aceita DOCTYPE, evitando entidades externas
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		// Instancia um construtor de documentos        
		DocumentBuilder docBuilder = dbf.newDocumentBuilder(); 
		// Constrói o Document       
		return docBuilder.parse(new File(nomeArquivo));   		
	}
	/**
	 * @param nomeArquivo Arquivo XML de saída
	 * @param gZipBase64 Conteúdo compactado em GZip e codificado em Base64
	 * @throws IOException
	 */
	private void salvarArquivo(String nomeArquivo,String gZipBase64) throws IOException {    
		
		// The Base64 text is decoded to raw gzip bytes and written to an intermediate .gz file,
		// then inflated into nomeArquivo.
		byte[] decodeBuffer = Base64.getMimeDecoder().decode(gZipBase64);
		
		try (FileOutputStream fs = new FileOutputStream(this.diretorio +"XML_Recuparado.gz")) {
			fs.write(decodeBuffer);
			fs.flush();
		}
		
		File salvarArquivoEscolhido = new File(nomeArquivo);
		System.out.println(salvarArquivoEscolhido.getAbsolutePath());			
		
		extrairGzip(this.diretorio + "XML_Recuparado.gz",
	    		(salvarArquivoEscolhido.getAbsolutePath()));						
						
		// The intermediate .gz is removed only when extraction succeeded. An exception leaves it
		// on disk.
		File deletarGzip = new File(this.diretorio + "XML_Recuparado.gz");
		deletarGzip.delete();
					                           	
	} 
	private  void extrairGzip(String entrada, String saida) throws IOException {
		
		 try (FileInputStream arquivo = new FileInputStream(entrada);
				 BufferedInputStream in = new BufferedInputStream(new GZIPInputStream(arquivo));
				 BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(saida))) {
			 int c;
			 
			 // The copy runs one byte at a time. The buffered streams keep this from issuing one
			 // system call per byte.
			 while ((c = in.read()) != -1) {
			  out.write(c);
			 }
		 }
	}
}
