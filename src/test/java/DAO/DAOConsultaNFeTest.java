/*
 * Tests DAOConsultaNFe against a database in a temporary folder created fresh for each test. They
 * check that atualizaVersao creates a new base or upgrades a version-0 base to version 1 with the
 * initial last NSU. They also check how getListaNFe combines the key filter with an emission-date
 * range.
 */
package DAO;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import model.RetornoConsultaDestinatario;

public class DAOConsultaNFeTest {

	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	private String local() {
		return pasta.getRoot().getPath() + File.separator;
	}

	@Test
	public void inicioCriaBaseNovaNaVersaoAtual() throws Exception {
		DAOConsultaNFe dao = new DAOConsultaNFe(local());
		dao.atualizaVersao();
		assertEquals(1, dao.getVersao());
		assertEquals("000000000000000", dao.getUltimoNSU());
	}

	@Test
	public void inicioAtualizaBaseDaVersaoZero() throws Exception {
		// Builds a bare version-0 config table by hand, so atualizaVersao has to upgrade an
		// existing base rather than create a new one.
		try (Connection c = new ConnectionFactory().getConnection(local()); Statement st = c.createStatement()) {
			st.executeUpdate("CREATE TABLE t_config(versao NUMERIC NOT NULL);");
			st.executeUpdate("INSERT INTO t_config(versao) VALUES(0);");
		}
		DAOConsultaNFe dao = new DAOConsultaNFe(local());
		dao.atualizaVersao();
		assertEquals(1, dao.getVersao());
		assertEquals("000000000000000", dao.getUltimoNSU());
	}

	@Test
	public void listaFiltraPorChaveEDataDeEmissao() throws Exception {
		DAOConsultaNFe dao = new DAOConsultaNFe(local());
		dao.atualizaVersao();
		// The third summary repeats key A, and the first listing below expects A only once.
		dao.gravaResumoXML(List.of(resumo("A", "01/02/2020"), resumo("B", "15/03/2020"), resumo("A", "01/02/2020")));

		assertEquals("[A 01/02/2020, B 15/03/2020]", texto(dao.getListaNFe("", null, null)));
		assertEquals("[B 15/03/2020]", texto(dao.getListaNFe("B", null, null)));
		// Only a start date is given, so the end stays open and 01/02 falls before the start.
		assertEquals("[B 15/03/2020]", texto(dao.getListaNFe("", data("15/03/2020"), null)));
		// The end bound 14/03 drops B, which was issued on 15/03.
		assertEquals("[A 01/02/2020]", texto(dao.getListaNFe("", null, data("14/03/2020"))));
		// The end date equals A's emission date and A is still listed, so the end bound is
		// inclusive.
		assertEquals("[A 01/02/2020]", texto(dao.getListaNFe("", data("01/01/2020"), data("01/02/2020"))));
		// Key A is outside this date range, and the empty result shows that both filters apply
		// together.
		assertEquals("[]", texto(dao.getListaNFe("A", data("02/02/2020"), data("31/12/2020"))));
	}

	private static RetornoConsultaDestinatario resumo(String chave, String data) {
		RetornoConsultaDestinatario r = new RetornoConsultaDestinatario();
		r.setChave(chave);
		r.setCNPJ("12.345.678/0001-95");
		r.setNome("Fornecedor");
		r.setDataEmissao(data);
		r.setValor("R$ 10.00");
		return r;
	}

	private static Date data(String data) throws Exception {
		// Only the date is parsed, so the time is midnight in the default time zone.
		return new SimpleDateFormat("dd/MM/yyyy").parse(data);
	}

	private static String texto(List<RetornoConsultaDestinatario> lista) {
		// Turns the list into text such as "[A 01/02/2020, B 15/03/2020]" so that the order and
		// the content are compared in one assertion.
		return lista.stream().map(r -> r.getChave() + " " + r.getDataEmissao()).toList().toString();
	}
}
