/*
 * Declares the operations around a request keyed by an Integer id: validating a certificate chain,
 * fetching the document with a date string, storing signed bytes back, a yes/no check by Long id
 * and reporting a FatalException.
 */
package br.dralelin.hcpa.crypto.service;

import br.dralelin.hcpa.crypto.exception.FatalException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.util.List;

public interface CryptoService {

	void valida(List<Certificate> certificate) throws CertPathValidatorException, IOException, GeneralSecurityException;

	DocumentAndSysdate getDocumentoAndSysdate(Integer requestId);

	void updateEnvelope(Integer requestId, byte[] signedMessage);

	boolean permite(Long id);
	
	void sendClientException(String messageRecover, FatalException e);

}
