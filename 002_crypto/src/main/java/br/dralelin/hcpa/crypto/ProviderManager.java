/*
 * Registers the security providers this package relies on: a SunPKCS11 provider bound to a native
 * smart-card library at position 1, and Bouncy Castle at position 2. The names of the registered
 * providers are kept in public static fields that other classes pass to provider lookups. Those
 * fields stay null until the matching add method has run. Each add is guarded by a lookup by name,
 * so repeated calls do not register a second provider with the same name.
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

	public static String bouncyCastelProviderName = null;
	public static String sunProviderName = null;

	/**
	 * The leading "--" makes SunPKCS11 read this string itself as its configuration rather than as
	 * a file name. The first argument is the provider name and the second is the absolute library
	 * file.
	 */
	private static String CONFIG_TEMPLATE = "--name=%1$s\n"
			+ "library=%2$s\n" + "showInfo=true";


	public static void addProviders(String libName) {
		log.info("addProviders()");
		// tem que colocar o sun pkcs#11 antes do bouncy para ficar na
		// posição 1 para enxergar o sun.pkcs#11
		addSunProvider(libName);
		addBouncyCastelProvider();
	}



	public static void addSunProvider(String libName) {
		Provider provider = null;
		File absolutePath = Util.getAbsolutePath(libName);
		// A null path means the library was not found on java.library.path. The exception carries
		// the library name.
		if (absolutePath == null) {
			throw new NativeLibNotFoundException("A biblioteca nativa " + libName + " não foi encontrada no path "
					+ System.getProperty("java.library.path") + "\n"
					+ "Verifique instalação dos drivers do smart card.", libName);
		}
		String config = String.format(CONFIG_TEMPLATE, libName, absolutePath);
		log.info("Configuração para Sun PKCS#11 Provider");
		log.info(config);
		provider = new SunPKCS11(config);
		
		// TODO Fazer verificação para provider sun ou sun.pkcs#11:SmartOS
		sunProviderName = provider.getName();

		// The SunPKCS11 provider name is "SunPKCS11-" followed by the configured name; for
		// example, "abc" gives "SunPKCS11-abc". If a provider with that name is already
		// registered, it is kept and the new instance is dropped.
		if (Security.getProvider(sunProviderName) == null) {
			log.info("Adding provider name " + sunProviderName);
			Security.insertProviderAt(provider, 1);
		}
	}



	/**
	 * Looks the provider up by the stored name, so this only works after addSunProvider has run.
	 */
	public static SunPKCS11 getSunProvider() {

		return (SunPKCS11) Security.getProvider(sunProviderName);
	}	
	
	
	public static void addBouncyCastelProvider() {
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Provider provider = new BouncyCastleProvider();
			bouncyCastelProviderName = provider.getName();
			log.info("Adding provider name " + bouncyCastelProviderName);
			// Position 2 keeps Bouncy Castle after the Sun PKCS#11 provider, which is inserted at
			// 1.
			Security.insertProviderAt(provider, 2);
		}
	}	

	public static void removeAll() {
		log.info("removendo providers");
		Security.removeProvider(sunProviderName);
		Security.removeProvider(bouncyCastelProviderName);
	}

}
