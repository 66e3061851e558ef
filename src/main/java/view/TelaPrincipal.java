/*
 * Swing window over the local NF-e base. The constructor loads cadastro.properties from the
 * program folder into a ModelCadastro, upgrades the base and lists every stored note. Each button
 * then works on that cadastro. The SEFAZ query and the XML download run on their own threads and
 * post results back to the event thread. Manifestation builds one event per selected key, signs
 * it, sends it and collects cStat and xMotivo for each one. The last query and download started
 * are kept so that Cancelar can abort them.
 */
package view;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.w3c.dom.Document;

import DAO.DAOConsultaNFe;
import bussiness.AssinarXMLsCertfificadoA1;
import bussiness.BussinessController;
import bussiness.RequestUFCode;
import bussiness.WebDriverNFe;
import model.ModelCadastro;
import model.RetornoConsultaDestinatario;
import webservices.ConsultaNFeDestinatario;
import webservices.ManifestoDownloadNFe;

/**
 * Janela principal: lista as NF-e destinadas à empresa e dispara a consulta à SEFAZ, a pesquisa, a
 * inclusão de chave, o download dos XMLs, a manifestação e a consulta no portal.
 */
public class TelaPrincipal extends JFrame {

	/**
	 * The order is significant: manifestar switches on the index into this array, and index 3 is
	 * the only one that asks for a justification.
	 */
	private static final String[] EVENTOS = { "Confirmação da Operação", "Ciência da Operação",
			"Desconhecimento da Operação", "Operação não Realizada" };

	// pasta do programa, com o separador no fim
	private final String local = new File("").getAbsolutePath() + File.separator;
	private final ModelCadastro cadastro = new ModelCadastro();
	private final BussinessController bussiness = new BussinessController();
	private final JTextField chave = new JTextField(30);
	private final JTextField dataInicial = new JTextField(8);
	private final JTextField dataFinal = new JTextField(8);
	/**
	 * Column 0 holds the access key, which chavesSelecionadas and the duplicate check read. The
	 * cells are never editable.
	 */
	private final DefaultTableModel modelo = new DefaultTableModel(new Object[] { "Chave", "CNPJ/CPF", "Nome", "Emissão", "Valor" }, 0) {
		@Override
		public boolean isCellEditable(int linha, int coluna) {
			return false;
		}
	};
	private final JTable tabela = new JTable(modelo);
	/**
	 * These hold the last task started, replaced on each click, so that cancelar reaches the
	 * running one. Each stays null until its first use.
	 */
	private ConsultaNFeDestinatario consulta;
	private ManifestoDownloadNFe download;

	public TelaPrincipal() throws IOException {
		super("NF-e Destinadas");
		Properties propriedades = new Properties();
		// A missing or unreadable file makes the constructor throw IOException, and main reports
		// it in a dialog.
		try (InputStream in = new FileInputStream(local + "cadastro.properties")) {
			propriedades.load(in);
		}
		cadastro.setCnpj(propriedades.getProperty("cnpj"));
		cadastro.setUF(propriedades.getProperty("uf"));
		cadastro.setCertificado(propriedades.getProperty("certificado"));
		cadastro.setSenha(propriedades.getProperty("senha"));
		cadastro.setDownload(propriedades.getProperty("download"));
		// A missing value or any text other than "true" (case ignored) gives false.
		cadastro.setAutoManifesto(Boolean.parseBoolean(propriedades.getProperty("autoManifesto")));
		// The base is upgraded before the first read at getListaNFe below, so the list never reads
		// an older schema.
		new DAOConsultaNFe(local).atualizaVersao();

		JPanel filtros = new JPanel();
		filtros.add(new JLabel("Chave"));
		filtros.add(chave);
		filtros.add(new JLabel("Data inicial"));
		filtros.add(dataInicial);
		filtros.add(new JLabel("Data final"));
		filtros.add(dataFinal);
		JPanel botoes = new JPanel();
		botao(botoes, "Consultar SEFAZ", e -> consultar());
		botao(botoes, "Pesquisar", e -> pesquisar());
		botao(botoes, "Incluir chave", e -> incluirChave());
		botao(botoes, "Download XML", e -> baixar());
		botao(botoes, "Manifestar", e -> manifestar());
		botao(botoes, "Consulta Portal", e -> consultarPortal());
		botao(botoes, "Cancelar", e -> cancelar());
		add(filtros, BorderLayout.NORTH);
		add(new JScrollPane(tabela), BorderLayout.CENTER);
		add(botoes, BorderLayout.SOUTH);
		// An empty key and null dates apply no filter, so every stored summary is shown.
		mostrar(new DAOConsultaNFe(local).getListaNFe("", null, null));
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		pack();
	}

	private static void botao(JPanel painel, String texto, ActionListener acao) {
		JButton botao = new JButton(texto);
		botao.addActionListener(acao);
		painel.add(botao);
	}

	private void mostrar(List<RetornoConsultaDestinatario> notas) {
		// Clears the rows before refilling, so rows added by hand through incluirChave disappear
		// on each refresh.
		modelo.setRowCount(0);
		for (RetornoConsultaDestinatario nota : notas) {
			modelo.addRow(new Object[] { nota.getChave(), nota.getCNPJ(), nota.getNome(), nota.getDataEmissao(), nota.getValor() });
		}
	}

	private List<String> chavesSelecionadas() {
		List<String> chaves = new ArrayList<>();
		for (int linha : tabela.getSelectedRows()) {
			chaves.add((String) modelo.getValueAt(linha, 0));
		}
		return chaves;
	}

	private void consultar() {
		// Each click creates a new query object.
		consulta = new ConsultaNFeDestinatario(cadastro, "000000000000000", local);
		// The thread captures this local copy, so a later click that replaces consulta does not
		// change which query this thread reads.
		ConsultaNFeDestinatario atual = consulta;
		new Thread(() -> {
			List<RetornoConsultaDestinatario> notas = atual.getConsulta();
			// The table model must only be touched on the Swing event thread, hence invokeLater.
			SwingUtilities.invokeLater(() -> mostrar(notas));
		}).start();
	}

	private void pesquisar() {
		try {
			mostrar(new DAOConsultaNFe(local).getListaNFe(chave.getText().trim(), data(dataInicial), data(dataFinal)));
		} catch (ParseException e) {
			JOptionPane.showMessageDialog(this, "Informe a data como dd/MM/yyyy", "Data inválida", JOptionPane.ERROR_MESSAGE);
		}
	}

	private static Date data(JTextField campo) throws ParseException {
		// A blank field returns null and leaves that side of the date range open.
		if (campo.getText().isBlank()) {
			return null;
		}
		SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy");
		// With strict parsing, "31/02/2020" throws ParseException instead of rolling over into
		// March.
		formato.setLenient(false);
		return formato.parse(campo.getText().trim());
	}

	private void incluirChave() {
		String nova = chave.getText().trim();
		// The key must have exactly 44 digits, and its last character must equal the digit
		// computed by getDigitoVerificador. For example, "…021000000026" passes because the
		// computed digit is "6".
		if (!nova.matches("\\d{44}") || !nova.substring(43).equals(bussiness.getDigitoVerificador(nova))) {
			JOptionPane.showMessageDialog(this, "Chave de acesso inválida", "Incluir chave", JOptionPane.ERROR_MESSAGE);
		} else if (BussinessController.verificaChaveDuplicada(tabela, nova)) {
			JOptionPane.showMessageDialog(this, "Chave já está na lista", "Incluir chave", JOptionPane.ERROR_MESSAGE);
		} else {
			// The key is added only as a table row, with empty columns, so manifestar and baixar
			// can select it.
			modelo.addRow(new Object[] { nova, "", "", "", "" });
		}
	}

	private void baixar() {
		List<String> chaves = chavesSelecionadas();
		// The trust store path is the NFeCacerts file in the program folder.
		download = new ManifestoDownloadNFe(cadastro, local + "NFeCacerts");
		ManifestoDownloadNFe atual = download;
		new Thread(() -> {
			// fireDownloadNFe returns true only when it reports every selected key as downloaded,
			// and the message shown depends on that.
			boolean todos = atual.fireDownloadNFe(chaves);
			SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(this,
					todos ? "XMLs baixados em " + cadastro.getDownload() : "Nem todos os XMLs foram baixados"));
		}).start();
	}

	private void manifestar() {
		List<String> chaves = chavesSelecionadas();
		if (chaves.isEmpty()) {
			return;
		}
		// Cancelling the dialog yields null, whose indexOf is -1, and the check below then
		// returns.
		int evento = Arrays.asList(EVENTOS).indexOf(JOptionPane.showInputDialog(this, "Evento", "Manifestar",
				JOptionPane.QUESTION_MESSAGE, null, EVENTOS, EVENTOS[0]));
		// Only index 3 asks for a justification. Cancelling that prompt gives null, which also
		// aborts.
		String justificativa = evento == 3 ? JOptionPane.showInputDialog(this, "Justificativa") : "";
		if (evento < 0 || justificativa == null) {
			return;
		}
		StringBuilder resposta = new StringBuilder();
		try {
			for (String chaveNFe : chaves) {
				String cnpj = cadastro.getCnpjSemMascara();
				// Each event gets its own timestamp, taken just before its XML is built.
				String dhEvento = bussiness.getDateTemporalType();
				String xml = switch (evento) {
					case 0 -> bussiness.getXmlManifestacaoConfirmacaoDaOperacao("1", chaveNFe, "91", "1", cnpj, dhEvento);
					case 1 -> bussiness.getXmlManifestacaoCienciaDaOperacao("1", chaveNFe, "91", "1", cnpj, dhEvento);
					case 2 -> bussiness.getXmlManifestacaoDesconhecimentoDaOperacao("1", chaveNFe, "91", "1", cnpj, dhEvento);
					// The default branch covers index 3, the only remaining value after the early
					// return for a negative index.
					default -> bussiness.getXmlManifestacaoOperacaoNaoRealizada("1", chaveNFe, "91", "1", cnpj, dhEvento, justificativa);
				};
				String assinado = new AssinarXMLsCertfificadoA1().assinaEnv(xml, cadastro.getCertificado(), cadastro.getSenha());
				// The signed envelope is sent with the numeric code of the cadastro's UF. A null
				// return marks that key as not sent, and the loop goes on with the next key.
				String retornoEvento = bussiness.buildManifestacaoNFe(assinado, RequestUFCode.getUFCode(cadastro.getUF()));
				if (retornoEvento == null) {
					resposta.append(chaveNFe).append(": evento não enviado\n");
					continue;
				}
				Document retorno = bussiness.getXmlReturnToDoc(retornoEvento);
				// When the whole batch is rejected there is no retEvento. The test shows that
				// these lookups then return "", so the line reads "key:  - ".
				resposta.append(chaveNFe).append(": ").append(bussiness.getNodeValueFromDocument(retorno, "//retEvento/infEvento/cStat"))
						.append(" - ").append(bussiness.getNodeValueFromDocument(retorno, "//retEvento/infEvento/xMotivo")).append('\n');
			}
			JOptionPane.showMessageDialog(this, resposta.toString(), "Manifestação", JOptionPane.INFORMATION_MESSAGE);
		} catch (Exception e) {
			// Any exception stops the loop. The lines already gathered are shown first, followed
			// by the error.
			JOptionPane.showMessageDialog(this, resposta + e.toString(), "Manifestação", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void consultarPortal() {
		// Only the first selected key is looked up in the portal.
		List<String> chaves = chavesSelecionadas();
		if (chaves.isEmpty()) {
			return;
		}
		try {
			new WebDriverNFe(chaves.get(0));
			WebDriverNFe.consultaNfeWeb();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), "Consulta Portal", JOptionPane.ERROR_MESSAGE);
		}
	}

	private void cancelar() {
		// Either task may still be null if it was never started.
		if (consulta != null) {
			consulta.abortar();
		}
		if (download != null) {
			download.abortar();
		}
	}

	public static void main(String[] args) {
		// The frame is built on the event thread. If cadastro.properties cannot be read, only the
		// error dialog appears and no window opens.
		SwingUtilities.invokeLater(() -> {
			try {
				new TelaPrincipal().setVisible(true);
			} catch (IOException e) {
				JOptionPane.showMessageDialog(null, "Não foi possível ler cadastro.properties: " + e.getMessage(), "Erro", JOptionPane.ERROR_MESSAGE);
			}
		});
	}
}
