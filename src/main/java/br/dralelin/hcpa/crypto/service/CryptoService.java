/*
 * Contract for the document and certificate operations the program calls: validating a certificate
 * chain, reading a document by file id with or without the system date, replacing its envelope,
 * storing an original with attributes, checking a login's permission and reporting a
 * FatalException with a version.
 */
package br.dralelin.hcpa.crypto.service;

import br.dralelin.hcpa.crypto.exception.FatalException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

public interface CryptoService {

	void valida(List<Certificate> lista) throws CertPathValidatorException, IOException, GeneralSecurityException;

	DocumentAndSysdate getDocumentoAndSysdate(Integer idArquivo);

	byte[] getDocumento(Integer idArquivo);

	void updateEnvelope(Integer idArquivo, byte[] arquivo);

	void insereOriginal(byte[] arquivo, Map<String, String> attributes);

	String getSysdate();

	boolean permite(String login, Long idOriginal);

	void sendClientException(String version, FatalException exception);

}
