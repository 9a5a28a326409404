package br.dralelin.hcpa.crypto;

/**
 * O certificado não tem o uso de chave exigido para a assinatura.
 */
@SuppressWarnings("serial")
public class KeyUsageException extends Exception {

	/**
	 * CMSSigner passes both flags, e.g. "digitalSignature=true nonRepudiation=false".
	 */
	public KeyUsageException(String message) {
		super(message);
	}

}
