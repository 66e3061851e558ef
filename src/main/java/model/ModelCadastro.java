package model;

/**
 * Cadastro da empresa destinatária: certificado A1 (.pfx) e sua senha, CNPJ, UF (sigla), pasta de
 * download dos XMLs e se a Ciência e a Confirmação da Operação são enviadas antes do download.
 */
public class ModelCadastro {

	/**
	 * Path to the .pfx file, read when signing and also usable as the JVM TLS key store.
	 */
	private String certificado;
	private String senha;
	private String cnpj;
	private String UF;
	private String download;
	/**
	 * Read from the "autoManifesto" property; false unless that property is "true".
	 */
	private boolean autoManifesto;

	public String getCertificado() {
		return certificado;
	}

	public void setCertificado(String certificado) {
		this.certificado = certificado;
	}

	public String getSenha() {
		return senha;
	}

	public void setSenha(String senha) {
		this.senha = senha;
	}

	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}

	/**
	 * Só os dígitos do CNPJ: "12.345.678/0001-95" dá "12345678000195".
	 */
	public String getCnpjSemMascara() {
		// A null cnpj throws. Every non-digit is removed, so a CPF mask is stripped as well.
		return cnpj.replaceAll("\\D", "");
	}

	public String getUF() {
		return UF;
	}

	public void setUF(String UF) {
		this.UF = UF;
	}

	public String getDownload() {
		return download;
	}

	public void setDownload(String download) {
		this.download = download;
	}

	public boolean getAutoManifesto() {
		return autoManifesto;
	}

	public void setAutoManifesto(boolean autoManifesto) {
		this.autoManifesto = autoManifesto;
	}
}
