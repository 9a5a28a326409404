/*
 * Signs every key within the single smart-card session it receives. The certificate and key are
 * loaded once, checked with the service, and reused for all documents.
 */
package br.dralelin.hcpa.crypto.applet;

import br.dralelin.hcpa.crypto.SmartCard;
import br.dralelin.hcpa.crypto.exception.FatalException;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogonUnico extends Assinador
{
	private static Log log = LogFactory.getLog(LogonUnico.class);
	private Object[] params;

	/**
	 * With this constructor params stays null, and that null is the array permite receives.
	 */
	public LogonUnico(IServiceInvocations remote, boolean writeLastLine)
	{
		super(remote, writeLastLine);
	}

	public LogonUnico(IServiceInvocations remote, boolean writeLastLine, Object... params)
	{
		super(remote, writeLastLine);
		this.params = params;
	}

	@Override
	public Boolean executeSign(SmartCard smartCard, String alias,
			List<Integer> keys)
	{
		log.debug("logon unico ...");
		Certificate certificate = null;
		PrivateKey privateKey = null;
		Certificate[] certChain = null;
		try
		{
			certificate = smartCard.getCertificate(alias);
			privateKey = smartCard.getPrivateKey(alias);
			certChain = smartCard.getCertificateChain(alias);
		}
		catch (Exception e)
		{
			throw new FatalException("Erro ao buscar certificado ou chave privada com o alias " + alias, e);
		}
		remote.permite(certificate, params);
		remote.valida(certChain);
		// Each document is saved as soon as it is signed. An exception on one key leaves the
		// earlier ones stored and skips the rest.
		for (Integer i : keys)
			super.sign(i, certificate, privateKey);
		return true;
	}

}
