/*
 * Carries the outcome for one CMS signer: problems go in through addMessage into a list that
 * getMessages hands back itself, so an empty list means nothing was recorded, while signing time
 * and certificate are plain settable fields.
 */
package br.dralelin.hcpa.crypto;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Resultado da validação de um assinante do envelope CMS.
 */
public class CMSValidatorResult {

	private List<String> messages = new ArrayList<String>();
	private Date signingTime;
	private X509Certificate certificate;

	public void addMessage(String message) {
		messages.add(message);
	}

	public List<String> getMessages() {
		return messages;
	}

	public Date getSigningTime() {
		return signingTime;
	}

	public void setSigningTime(Date signingTime) {
		this.signingTime = signingTime;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public void setCertificate(X509Certificate certificate) {
		this.certificate = certificate;
	}

}
