/*
 * Gives access to the keys and certificates on a smart card through a PKCS#11 KeyStore from the
 * Sun provider that ProviderManager registers. The first constructor only creates the store, which
 * logon then loads with a PIN. The second constructor sets a callback handler on the provider and
 * loads the store through a KeyStore.Builder, so the PIN is asked for through the callback. Card
 * errors are mapped to a PIN-invalid, PIN-locked or fatal exception by finding the PKCS#11 error
 * code in the cause chain. The accessors delegate to the store, and KeyStore makes them throw
 * KeyStoreException while the store is not loaded.
 */
package br.dralelin.hcpa.crypto;

import br.dralelin.hcpa.crypto.exception.FatalException;
import br.dralelin.hcpa.crypto.exception.PINBloqueadoException;
import br.dralelin.hcpa.crypto.exception.PINInvalidoException;

import java.io.IOException;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import sun.security.pkcs11.wrapper.PKCS11Exception;

public class SmartCard {
	private static final Log log = LogFactory.getLog(SmartCard.class);
	private KeyStore keyStore = null;

	// códigos de erro do PKCS#11
	private static final int PIN_LOCKED = 0xa4;
	/**
	 * translate compares these codes; an invalid PIN and an incorrect PIN both map to the same
	 * exception.
	 */
	private static final int PIN_INVALID = 0xa1;
	private static final int PIN_INCORRET = 0xa0;
	private static final int SESSION_HANDLE_INVALID = 0xb3;
	private static final int DEVICE_ERROR = 0x30;

	public SmartCard(String libName) throws KeyStoreException, NoSuchProviderException {
		ProviderManager.addProviders(libName);
		// Creates the store unloaded; logon must load it before keys or certificates can be read.
		keyStore = KeyStore.getInstance("PKCS11", ProviderManager.sunProviderName);
	}

	public SmartCard(CallbackHandler callbackHandler, String libName) {
		ProviderManager.addProviders(libName);

		// prepare a Provider instance
		AuthProvider authProvider = (AuthProvider) Security
				.getProvider(ProviderManager.sunProviderName);
		// The provider uses this handler for its own login prompts.
		authProvider.setCallbackHandler(callbackHandler);

		// prepare the KeyStore.LoadParameters instance
		KeyStore.Builder builder = KeyStore.Builder.newInstance("PKCS11", null,
				new KeyStore.CallbackHandlerProtection(callbackHandler));

		// getKeyStore loads the token now and asks for the PIN through the handler. translate
		// always throws, so a failure ends the constructor with an unchecked PIN or fatal
		// exception.
		try {
			// load keystore
			keyStore = builder.getKeyStore();
		} catch (KeyStoreException e) {
			translate(e);
		}
	}

	/**
	 * Retorna toda a cadeia de sertificados
	 */
	public Certificate[] getCertificateChain(String alias) throws KeyStoreException {
		return keyStore.getCertificateChain(alias);
	}

	/**
	 * Retorna a chave privada baseado no alias
	 */
	public PrivateKey getPrivateKey(String alias) throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException {
		// Passes no password, because access comes from the token login done when the store was
		// loaded. An alias with no key gives null.
		return (PrivateKey) keyStore.getKey(alias, null);
	}

	/**
	 * Retorna um certificado baseado no alias
	 */
	public Certificate getCertificate(String alias) throws KeyStoreException {
		return keyStore.getCertificate(alias);
	}

	/**
	 * Retorna o aliases no smart card
	 */
	public List<String> aliases() {
		// A KeyStoreException, for example on an unloaded store, is logged and yields an empty or
		// partial list.
		List<String> result = new ArrayList<String>();
		try {
			Enumeration<String> aliases;
			aliases = keyStore.aliases();
			while (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				result.add(alias);
			}
		} catch (KeyStoreException e) {
			log.error("erro no acesso \ufffd key store", e);
		}
		return result;
	}

	public void logon(char[] password) throws NoSuchAlgorithmException, CertificateException, IOException {
		try {
			// A null stream plus the PIN logs in to the token. Every exception goes to translate,
			// so callers receive only its unchecked exceptions.
			keyStore.load(null, password);
		} catch (Exception e) {
			translate(e);
		}
	}

	public void logout() throws LoginException {
		// Logs out the session of the registered Sun provider, which all instances share.
		ProviderManager.getSunProvider().logout();
	}

	/**
	 * Lança a exceção reconhecida conforme o codigo de erro PKCS#11 encontrado na causal.
	 * Por examplo a exceção por pin bloqueado. 
	 */
	private static void translate(Throwable e) {
		// Example: a KeyStoreException caused by a PKCS11Exception with code PIN_LOCKED ends as
		// PINBloqueadoException. With no PKCS11Exception in the chain the code is 0, which gives
		// FatalException.
		int errorCode = getErrorCodePKCS11(e);
		switch (errorCode) {
		case PIN_INVALID:
		case PIN_INCORRET:
			throw new PINInvalidoException(errorCode);
		case PIN_LOCKED:
			throw new PINBloqueadoException(errorCode);
		default:
			throw new FatalException("erro desconhecido na constru\ufffd\ufffdo da key store #" + errorCode, e);
		}
	}

	/**
	 * Walks the cause chain and returns the code of the first PKCS11Exception found, narrowing it
	 * from long to int.
	 */
	public static int getErrorCodePKCS11(Throwable t) {
		Throwable th = t;
		while (th != null) {
			if (th instanceof PKCS11Exception) {
				return (int) ((PKCS11Exception) th).getErrorCode();
			}
			th = th.getCause();
		}
		return 0;
	}

}
