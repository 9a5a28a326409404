/*
 * Registers the JCA providers the smart-card code needs: a SunPKCS11 instance configured for one
 * native library, inserted at position 1, and Bouncy Castle, inserted at position 2. The provider
 * names it creates are kept in public static fields that SmartCard and removeAll read, so
 * addProviders must run before those are used. Each add is skipped when a provider of that name is
 * already registered, so repeated calls for the same library register no duplicates.
 */
package br.dralelin.hcpa.crypto;

import br.dralelin.hcpa.crypto.exception.NativeLibNotFoundException;
import br.dralelin.hcpa.crypto.util.Util;

import java.io.File;
import java.security.Provider;
import java.security.Security;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import sun.security.pkcs11.SunPKCS11;

public class ProviderManager {

	private static final Log log = LogFactory.getLog(ProviderManager.class);

	/**
	 * Set only when this class registers a new BC instance, and left null if BC was already
	 * present.
	 */
	public static String bouncyCastelProviderName = null;

	/**
	 * Set only when this class configures a new Sun provider; a repeat call for the same library
	 * keeps the earlier value.
	 */
	public static String sunProviderName = null;

	/**
	 * The leading "--" makes the string inline configuration for SunPKCS11.configure rather than a
	 * file path; %1$s becomes the name and %2$s the library's absolute path.
	 */
	private static String CONFIG_TEMPLATE = "--name=%1$s\nlibrary=%2$s\nshowInfo=true";

	public static void addProviders(String libName) {

		log.info("addProviders()");

		addSunProvider(libName);
		addBouncyCastelProvider();
	}

	public static void addSunProvider(String libName) {

		Provider provider = null;

		// procura a biblioteca no path especificado

		File absolutePath = Util.getAbsolutePath(libName);

		// A null result means the library was not located, and it is reported together with the
		// current java.library.path.
		if (absolutePath == null) {
			throw new NativeLibNotFoundException("A biblioteca nativa " + libName
					+ " não foi encontrada no path "
					+ System.getProperty("java.library.path") + "\n"
					+ "Verifique instalação dos drivers do smart card.",
					libName);
		}

		// Matches the name SunPKCS11 gives a provider configured with name=libName, so the check
		// below detects an earlier registration.
		String providerName = "SunPKCS11-" + libName;

		if (Security.getProvider(providerName) == null) {

			String config = String.format(CONFIG_TEMPLATE, libName,
					absolutePath);

			log.info("Configuração para Sun PKCS#11 Provider");
			log.info(config);

			// configure returns a new configured provider, and the registered "SunPKCS11" template
			// itself stays unconfigured.
			provider = Security.getProvider("SunPKCS11").configure(config);

			sunProviderName = provider.getName();

			log.info("Adding provider name " + sunProviderName);

			// Position 1 makes this token's provider preferred over all others for the services it
			// offers.
			Security.insertProviderAt(provider, 1);
		}

		else {
			log.info("O provider " + providerName + " já foi inserido.");
		}

	}

	public static SunPKCS11 getSunProvider() {
		return (SunPKCS11) Security.getProvider(sunProviderName);
	}

	public static void addBouncyCastelProvider() {
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Provider provider = new BouncyCastleProvider();
			bouncyCastelProviderName = provider.getName();
			log.info("Adding provider name " + bouncyCastelProviderName);
			// Position 2 puts BC right after the token provider, ahead of the platform defaults.
			Security.insertProviderAt(provider, 2);
		}
	}

	public static void removeAll() {
		log.info("removendo providers");
		// Removes by the saved names, so providers that were already registered elsewhere are not
		// touched.
		Security.removeProvider(sunProviderName);
		Security.removeProvider(bouncyCastelProviderName);
	}

}
