package model;

/**
 * Resumo de uma NF-e destinada à empresa, como a consulta à SEFAZ o devolve e a base local o guarda.
 */
public class RetornoConsultaDestinatario {

	private String chave;
	private String CNPJ;
	private String nome;
	/**
	 * Date and value are kept as text, for example "01/02/2020" and "R$ 10.00", and shown as they
	 * are.
	 */
	private String dataEmissao;
	private String valor;
	/**
	 * Written only; not shown in the table.
	 */
	private int situacaoManifesto;

	public String getChave() {
		return chave;
	}

	public void setChave(String chave) {
		this.chave = chave;
	}

	public String getCNPJ() {
		return CNPJ;
	}

	public void setCNPJ(String CNPJ) {
		this.CNPJ = CNPJ;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getDataEmissao() {
		return dataEmissao;
	}

	public void setDataEmissao(String dataEmissao) {
		this.dataEmissao = dataEmissao;
	}

	public String getValor() {
		return valor;
	}

	public void setValor(String valor) {
		this.valor = valor;
	}

	public void setSituacaoManifesto(int situacaoManifesto) {
		this.situacaoManifesto = situacaoManifesto;
	}
}
