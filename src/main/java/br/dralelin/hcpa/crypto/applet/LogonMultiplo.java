/*
 * Signs each key under its own smart-card session. It loads the certificate from the card passed
 * in and uses it once for authorization and chain validation. Then, for each key, it opens a new
 * SmartCard from a library name, logs on, reloads the credentials and signs. It calls
 * ProviderManager.removeAll after every document.
 */
package br.dralelin.hcpa.crypto.applet;

import br.dralelin.hcpa.crypto.ProviderManager;
import br.dralelin.hcpa.crypto.SmartCard;
import br.dralelin.hcpa.crypto.exception.FatalException;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogonMultiplo extends Assinador
{
	private static Log log = LogFactory.getLog(LogonMultiplo.class);
	/**
	 * The array is passed whole to remote.permite, and its first two slots must hold the library
	 * name and the password.
	 */
	private Object[] params;

	public LogonMultiplo(IServiceInvocations remote, boolean writeLastLine, Object... params)
	{
		super(remote, writeLastLine, params);
		this.params = params;
	}

	@Override
	Boolean executeSign(SmartCard smartCard, String alias, List<Integer> keys)
	{
		log.debug("logon multiplo ...");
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

		// Authorization and validation happen once, against the card passed in, before any
		// document is fetched. With an empty key list, the method returns true right after these
		// checks.
		remote.permite(certificate, params);
		remote.valida(certChain);

		// A different element order causes a ClassCastException, and fewer than two elements
		// causes an ArrayIndexOutOfBoundsException.
		String libName = (String) params[0];
		char[] password = (char[]) params[1];

		for (Integer i : keys)
		{
			try
			{
				// novo logon no cartão para cada documento
				smartCard = new SmartCard(libName);
				smartCard.logon(password);
				certificate = smartCard.getCertificate(alias);
				privateKey = smartCard.getPrivateKey(alias);
				certChain = smartCard.getCertificateChain(alias);
			}
			catch (Exception e)
			{
				throw new FatalException("Erro ao buscar certificado ou chave privada com o alias " + alias, e);
			}
			super.sign(i, certificate, privateKey);
			// This line is reached only if sign returned, so a failure stops the loop before the
			// providers are removed.
			ProviderManager.removeAll();
		}
		return true;
	}
}
