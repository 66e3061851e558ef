/*
 * Maps a UF abbreviation to its numeric code through a fixed table of 27 entries. The lookup
 * ignores case.
 */
package bussiness;

import java.util.Map;

/**
 * Código IBGE de cada UF, como a SEFAZ pede em cUF e cUFAutor.
 */
public class RequestUFCode {

	/**
	 * Map.ofEntries gives an immutable map, and a duplicate key would throw when the class is
	 * initialized.
	 */
	private static final Map<String, String> CODIGOS = Map.ofEntries(Map.entry("RO", "11"), Map.entry("AC", "12"),
			Map.entry("AM", "13"), Map.entry("RR", "14"), Map.entry("PA", "15"), Map.entry("AP", "16"),
			Map.entry("TO", "17"), Map.entry("MA", "21"), Map.entry("PI", "22"), Map.entry("CE", "23"),
			Map.entry("RN", "24"), Map.entry("PB", "25"), Map.entry("PE", "26"), Map.entry("AL", "27"),
			Map.entry("SE", "28"), Map.entry("BA", "29"), Map.entry("MG", "31"), Map.entry("ES", "32"),
			Map.entry("RJ", "33"), Map.entry("SP", "35"), Map.entry("PR", "41"), Map.entry("SC", "42"),
			Map.entry("RS", "43"), Map.entry("MS", "50"), Map.entry("MT", "51"), Map.entry("GO", "52"),
			Map.entry("DF", "53"));

	public static String getUFCode(String uf) {
		// "sp" and "SP" both give "35". An abbreviation that is not in the table returns null, and
		// a null uf throws NullPointerException at toUpperCase.
		return CODIGOS.get(uf.toUpperCase());
	}
}
