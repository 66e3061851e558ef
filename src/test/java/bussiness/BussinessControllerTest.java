/*
 * Tests BussinessController helpers: the access-key check digit and the duplicate lookup in a
 * JTable, the CNPJ and CPF masks, and XPath reads on a parsed response. The last test pins down
 * the empty-string result that TelaPrincipal relies on when a batch of events is rejected as a
 * whole.
 */
package bussiness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JTable;

import org.junit.Test;
import org.w3c.dom.Document;

public class BussinessControllerTest {

	private final BussinessController bussiness = new BussinessController();

	@Test
	public void chaveDeAcessoConfereDigitoERepeticao() {
		// The digit is computed from the first 43 digits of the key, and here it equals the key's
		// final "6".
		assertEquals("6", bussiness.getDigitoVerificador("35200111222333000181550010000000021000000026"));
		// resto 0 ou 1 dá dígito 0
		assertEquals("0", bussiness.getDigitoVerificador("35200111222333000181550010000000011000000010"));
		// The same key ending in 7 does not yield 7, which shows the digit is computed rather than
		// copied from the last position.
		assertNotEquals("7", bussiness.getDigitoVerificador("35200111222333000181550010000000021000000027"));

		// A one-column table whose only row holds the key, matching column 0 of the main table.
		JTable tabela = new JTable(new Object[][] { { "35200111222333000181550010000000021000000026" } }, new Object[] { "Chave" });
		assertTrue(BussinessController.verificaChaveDuplicada(tabela, "35200111222333000181550010000000021000000026"));
		assertFalse(BussinessController.verificaChaveDuplicada(tabela, "35200111222333000181550010000000011000000010"));
	}

	@Test
	public void mascarasDeCnpjECpf() {
		// The masks insert separators into bare digits: 14 digits for a CNPJ, 11 for a CPF.
		assertEquals("12.345.678/0001-95", BussinessController.getCNPJFormated("12345678000195"));
		assertEquals("123.456.789-01", BussinessController.getCPFFormatado("12345678901"));
	}

	@Test
	public void valorDeNoAusenteEVazio() {
		// lote de eventos rejeitado por inteiro: não há retEvento
		Document retorno = bussiness.getXmlReturnToDoc("<retEnvEvento><cStat>489</cStat></retEnvEvento>");
		assertEquals("489", bussiness.getNodeValueFromDocument(retorno, "//cStat"));
		// A path with no match gives "" rather than null or an exception.
		assertEquals("", bussiness.getNodeValueFromDocument(retorno, "//retEvento/infEvento/cStat"));
	}
}
