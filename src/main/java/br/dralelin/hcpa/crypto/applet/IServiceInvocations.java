/*
 * Server operations the signing flow relies on: fetching a document with the server time,
 * authorizing and validating the signer's certificate, storing envelopes and reporting client
 * errors.
 */
package br.dralelin.hcpa.crypto.applet;

import br.dralelin.hcpa.crypto.exception.FatalException;
import br.dralelin.hcpa.crypto.service.DocumentAndSysdate;

import java.security.cert.Certificate;
import java.util.Date;

public interface IServiceInvocations
{

	DocumentAndSysdate getDocumentAndSysdate(Integer key);

	byte[] getDocument(Integer key);

	Date getSigningTime();

	void valida(Certificate[] chain);

	void permite(Certificate certificate);

	void permite(Certificate certificate, Object... args);

	void salva(Integer key, byte[] result);

	void sendClientException(String message, FatalException exception);

}
