/*
 * Writes NF-e XML files and a PKCS12 certificate into a class-wide temporary folder, runs
 * ServidorSefaz as a separate JVM on a free local port, and then drives ConsultaNFeDestinatario,
 * ManifestoDownloadNFe and BussinessController against it. The server starts once for the whole
 * class, so the events it keeps and the protocol numbers it issues carry over from one test to the
 * next. Each test still takes fresh database and download folders from novaBase and cadastro.
 */
package webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.HeadlessException;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import DAO.DAOConsultaNFe;
import bussiness.AssinarXMLsCertfificadoA1;
import bussiness.BussinessController;
import bussiness.CertificadoTeste;
import model.ModelCadastro;
import model.RetornoConsultaDestinatario;

/**
 * The query, download and manifestation jobs against the SEFAZ stand-in (stubs/ServidorSefaz.java),
 * started as the README says, with nfe.url pointing at it.
 */
public class SefazTest {

	/**
	 * EMPRESA receives notes 1 and 2, and EMPRESA_GRANDE receives notes 10 to 60, 51 in all, one
	 * more than the server's 50 per answer. Note 3 goes to a third CNPJ, so the server knows its
	 * key but neither query returns it.
	 */
	private static final String EMPRESA = "11222333000181";
	private static final String EMPRESA_GRANDE = "44555666000177";

	@ClassRule
	public static TemporaryFolder pasta = new TemporaryFolder();
	private static Process servidor;
	private static final StringBuffer saidaServidor = new StringBuffer();
	private static String certificado;

	@BeforeClass
	public static void iniciaServidor() throws Exception {
		File notas = pasta.newFolder("notas");
		nfe(notas, 1, "<CNPJ>12345678000195</CNPJ>", EMPRESA, "2020-02-01T10:00:00-03:00", "1500.00");
		nfe(notas, 2, "<CPF>12345678901</CPF>", EMPRESA, "2020-03-15T09:30:00-03:00", "99.90");
		nfe(notas, 3, "<CNPJ>12345678000195</CNPJ>", "99888777000166", "2020-04-01T10:00:00-03:00", "10.00");
		// The %03d names (nfe001 to nfe060) sort in numeric order, and the server numbers each
		// CNPJ's notes by file name. For EMPRESA_GRANDE, NSU 1 is therefore chave(10) and NSU 51
		// is chave(60).
		for (int i = 10; i < 61; i++) {
			nfe(notas, i, "<CNPJ>12345678000195</CNPJ>", EMPRESA_GRANDE, "2020-05-01T10:00:00-03:00", "1.00");
		}
		certificado = CertificadoTeste.criar(pasta.getRoot());
		int porta;
		// Binding port 0 lets the system pick a free port; the socket is closed at once so the
		// server process can bind that number.
		try (ServerSocket s = new ServerSocket(0)) {
			porta = s.getLocalPort();
		}
		// Runs ServidorSefaz from source with this JDK's launcher. The relative path needs the
		// project root as working directory, and the merged stderr lets a compile error reach the
		// first line read.
		servidor = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ServidorSefaz.java",
				String.valueOf(porta), notas.getPath()).redirectErrorStream(true).start();
		BufferedReader saida = new BufferedReader(new InputStreamReader(servidor.getInputStream()));
		// Blocks until main prints its startup line, which it does only after the HTTP server has
		// started. If the process exits first, readLine gives null and setup fails.
		String inicio = saida.readLine();
		assertTrue(inicio, inicio.contains("with 54 NF-e"));
		// Keeps draining the server's output so it never blocks on a full pipe, and gathers its
		// per-request log lines for the download test.
		new Thread(() -> saida.lines().forEach(l -> saidaServidor.append(l).append('\n'))).start();
		System.setProperty("nfe.url", "http://127.0.0.1:" + porta);
	}

	@AfterClass
	public static void paraServidor() {
		servidor.destroy();
	}

	@Test
	public void consultaGravaAsNotasDaEmpresaUmaVezESalvaOCursor() throws Exception {
		String local = novaBase();
		List<RetornoConsultaDestinatario> notas = new ConsultaNFeDestinatario(cadastro(EMPRESA, false), "000000000000000", local).getConsulta();

		assertEquals(2, notas.size());
		RetornoConsultaDestinatario primeira = notas.get(0);
		assertEquals(chave(1), primeira.getChave());
		assertEquals("12.345.678/0001-95", primeira.getCNPJ());
		// The file holds Fornecedor &amp; Cia and the server escapes it again in the summary, yet
		// it must come out as a single plain ampersand.
		assertEquals("Fornecedor & Cia", primeira.getNome());
		assertEquals("01/02/2020", primeira.getDataEmissao());
		assertEquals("R$ 1500.00", primeira.getValor());
		assertEquals("123.456.789-01", notas.get(1).getCNPJ());
		DAOConsultaNFe dao = new DAOConsultaNFe(local);
		assertEquals(2, dao.getListaNFe("", null, null).size());
		assertEquals("000000000000002", dao.getUltimoNSU());

		// nada novo: cStat 137, cujo diálogo não abre sem tela
		assertThrows(HeadlessException.class, () -> new ConsultaNFeDestinatario(cadastro(EMPRESA, false), "000000000000000", local).getConsulta());
		// The server answers 137 for EMPRESA only when ultNSU is 2 or more. This therefore expects
		// the query to resume from the saved cursor rather than from the zeros passed in, and to
		// store nothing.
		assertEquals(2, dao.getListaNFe("", null, null).size());

		BussinessController bussiness = new BussinessController();
		// The same zeros sent straight to the server still get 138, so the 137 above came from the
		// cursor, not from the server's state.
		String ret = bussiness.getConsultaDestinatario(bussiness.getXmlEnvioConsultaDestFactory("1", EMPRESA, "000000000000000", "35"), "35");
		assertTrue(ret, ret.contains("<cStat>138</cStat>"));
	}

	@Test
	public void consultaPedeLotesDe50AteOFim() throws Exception {
		String local = novaBase();
		// The server caps each answer at 50 documents, so 51 takes at least a second request.
		assertEquals(51, new ConsultaNFeDestinatario(cadastro(EMPRESA_GRANDE, false), "000000000000000", local).getConsulta().size());
		assertEquals(51, new DAOConsultaNFe(local).getListaNFe("", null, null).size());
		assertEquals("000000000000051", new DAOConsultaNFe(local).getUltimoNSU());
	}

	@Test
	public void consultaCanceladaNaoPassaDocumentoNaoLido() throws Exception {
		String local = novaBase();
		// An array, so the anonymous subclass below can reach the query that is built after it.
		ConsultaNFeDestinatario[] consulta = new ConsultaNFeDestinatario[1];
		ModelCadastro cancela = new ModelCadastro() {
			int pedidos;

			// chamado uma vez por pedido: cancela enquanto o segundo é montado
			@Override
			public String getCnpjSemMascara() {
				// The first request goes through untouched; abortar runs while the second is being
				// assembled, after the first 50 notes came back.
				if (++pedidos == 2) {
					consulta[0].abortar();
				}
				return super.getCnpjSemMascara();
			}
		};
		cancela.setCnpj(EMPRESA_GRANDE);
		cancela.setUF("SP");
		cancela.setCertificado(certificado);
		cancela.setSenha("senha123");
		consulta[0] = new ConsultaNFeDestinatario(cancela, "000000000000000", local);
		assertEquals(50, consulta[0].getConsulta().size());
		assertEquals("000000000000050", new DAOConsultaNFe(local).getUltimoNSU());

		// A new query with the same zeros gets only NSU 51, chave(60), so nothing from the first
		// batch repeats and nothing was skipped.
		List<RetornoConsultaDestinatario> resto = new ConsultaNFeDestinatario(cadastro(EMPRESA_GRANDE, false), "000000000000000", local).getConsulta();
		assertEquals(List.of(chave(60)), resto.stream().map(RetornoConsultaDestinatario::getChave).toList());
	}

	@Test
	public void downloadComAutoManifestoManifestaEGravaOXml() throws Exception {
		ModelCadastro cadastro = cadastro(EMPRESA, true);
		// The server hands out the XML only once it has kept a 210210 or 210200 event for the key.
		// This passes only if auto-manifestation registers one first.
		assertTrue(new ManifestoDownloadNFe(cadastro, pasta.getRoot().getPath()).fireDownloadNFe(List.of(chave(1))));

		String xml = Files.readString(new File(cadastro.getDownload(), "NFe" + chave(1) + ".xml").toPath());
		assertTrue(xml, xml.contains("<procNFe><nfeProc") && xml.contains("<vNF>1500.00</vNF>"));
		// Server log lines read tpEvento key -> cStat, so both events for chave(1) must have been
		// registered with 135.
		assertTrue(saidaServidor.toString(), saidaServidor.toString().contains("210210 " + chave(1) + " -> 135"));
		assertTrue(saidaServidor.toString(), saidaServidor.toString().contains("210200 " + chave(1) + " -> 135"));
	}

	@Test
	public void downloadSemManifestacaoGravaARejeicaoNoLog() throws Exception {
		ModelCadastro cadastro = cadastro(EMPRESA, false);
		// o log é gravado e então aberto, o que sem tela não se faz
		assertThrows(HeadlessException.class, () -> new ManifestoDownloadNFe(cadastro, pasta.getRoot().getPath()).fireDownloadNFe(List.of(chave(2))));

		// The text logged for 633 drops the server's Rejeição: prefix and ends in a period, while
		// the 489 text below keeps the prefix.
		String log = Files.readString(new File(cadastro.getDownload(), "logRejeicao.txt").toPath());
		assertTrue(log, log.contains(chave(2) + ": NF-e indisponível para download devido a ausência de Manifestação do Destinatário."));
		assertFalse(new File(cadastro.getDownload(), "NFe" + chave(2) + ".xml").exists());

		// CNPJ com dígito errado: a SEFAZ rejeita o pedido inteiro, sem retNFe
		ModelCadastro cnpjErrado = cadastro("11222333000180", false);
		// 11222333000180 differs from EMPRESA only in the last check digit, which the modulo 11
		// rule makes 1. The server answers 489 with no retNFe, yet the log must still name the
		// requested key.
		assertThrows(HeadlessException.class, () -> new ManifestoDownloadNFe(cnpjErrado, pasta.getRoot().getPath()).fireDownloadNFe(List.of(chave(2))));
		log = Files.readString(new File(cnpjErrado.getDownload(), "logRejeicao.txt").toPath());
		assertTrue(log, log.contains(chave(2) + ": Rejeição: CNPJ informado inválido (DV ou zeros)."));
	}

	@Test
	public void manifestacaoAssinadaERegistradaEAlteradaRejeitada() throws Exception {
		BussinessController bussiness = new BussinessController();
		String evento = bussiness.getXmlManifestacaoOperacaoNaoRealizada("1", chave(3), "91", "1", EMPRESA,
				bussiness.getDateTemporalType(), "Mercadoria devolvida ao transportador");
		String assinado = new AssinarXMLsCertfificadoA1().assinaEnv(evento, certificado, "senha123");

		assertTrue(bussiness.buildManifestacaoNFe(assinado, "35").contains("<cStat>135</cStat>"));
		// Changing a word of the justification must break the signature, since 297 is the server's
		// answer to a failed signature check, ahead of the key lookup.
		String alterado = assinado.replace("devolvida", "recusada");
		assertTrue(bussiness.buildManifestacaoNFe(alterado, "35").contains("<cStat>297</cStat>"));

		// SEFAZ fora do ar
		String url = System.getProperty("nfe.url");
		// Binding and then closing a socket yields a port with nothing listening, so the
		// connection is refused and the call is expected to return null.
		ServerSocket fechada = new ServerSocket(0);
		fechada.close();
		System.setProperty("nfe.url", "http://127.0.0.1:" + fechada.getLocalPort());
		try {
			assertNull(bussiness.buildManifestacaoNFe(assinado, "35"));
		} finally {
			System.setProperty("nfe.url", url);
		}
	}

	/**
	 * Each test gets its own empty folder, so saved notes and the NSU cursor never carry over
	 * between tests.
	 */
	private static String novaBase() throws Exception {
		String local = pasta.newFolder().getPath() + File.separator;
		new DAOConsultaNFe(local).atualizaVersao();
		return local;
	}

	private static ModelCadastro cadastro(String cnpj, boolean autoManifesto) throws Exception {
		ModelCadastro cadastro = new ModelCadastro();
		cadastro.setCnpj(cnpj);
		cadastro.setUF("SP");
		cadastro.setCertificado(certificado);
		cadastro.setSenha("senha123");
		cadastro.setDownload(pasta.newFolder().getPath());
		cadastro.setAutoManifesto(autoManifesto);
		return cadastro;
	}

	/**
	 * Builds a 44-character key with n in a 9-digit and an 8-digit field, so chave(1) ends in
	 * 0000000011000000010.
	 */
	private static String chave(int n) {
		return String.format("3520011122233300018155001%09d1%08d0", n, n);
	}

	private static void nfe(File pasta, int n, String emitente, String destinatario, String dhEmi, String vNF) throws Exception {
		Files.writeString(new File(pasta, String.format("nfe%03d.xml", n)).toPath(),
				"<nfeProc xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\"><NFe><infNFe Id=\"NFe" + chave(n)
						+ "\" versao=\"4.00\"><ide><dhEmi>" + dhEmi + "</dhEmi><tpNF>1</tpNF></ide><emit>" + emitente
						+ "<xNome>Fornecedor &amp; Cia</xNome><IE>123456789</IE></emit><dest><CNPJ>" + destinatario
						+ "</CNPJ></dest><total><ICMSTot><vNF>" + vNF + "</vNF></ICMSTot></total></infNFe></NFe><protNFe versao=\"4.00\">"
						+ "<infProt><chNFe>" + chave(n) + "</chNFe><dhRecbto>" + dhEmi + "</dhRecbto><nProt>1352000000000" + n
						+ "</nProt><digVal>ZGlnVmFs</digVal><cStat>100</cStat></infProt></protNFe></nfeProc>");
	}
}
