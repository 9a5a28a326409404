/*
 * Maps a smart card's ATR to the file name of the native library that drives it, using a
 * properties file read from the classpath once, when the class initialises. A byte ATR is turned
 * into a hex string with '_' separators and used as the property key. When no key matches, the
 * "default" entry is used, and when neither exists SmartCardDesconhecidoException is thrown.
 * Messages go to standard output rather than to a logging framework.
 */
package br.dralelin.hcpa.crypto;

import br.dralelin.hcpa.crypto.exception.SmartCardDesconhecidoException;
import br.dralelin.hcpa.crypto.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

public class NativeLibrariesManager {

	public static String FILE_PROPERTIES = "native-libs.properties";

	/**
	 * Stays empty if the file is missing or unreadable, and every lookup then ends in the
	 * exception.
	 */
	public static Properties properties = new Properties();

	public static String localLibrariesPath;

	static {

		ClassLoader loader = NativeLibrariesManager.class.getClassLoader();
		if (loader != null) {
			URL url = loader.getResource(FILE_PROPERTIES);
			if (url == null) {
				// The slash-prefixed name is a second try, since ClassLoader.getResource takes
				// names without a leading slash.
				url = loader.getResource("/" + FILE_PROPERTIES);
			}
			if (url != null) {
				try (InputStream in = url.openStream()) {
					properties = new Properties();
					properties.load(in);
					log("loaded " + FILE_PROPERTIES);
				} catch (IOException ioe) {
					log("erro ao ler " + FILE_PROPERTIES + ": " + ioe);
				}
			} else {
				log("properties not found " + FILE_PROPERTIES);
			}
		}
		// Captured once at class load, so later changes to the system property are not seen here.
		localLibrariesPath = System.getProperty("java.library.path");
	}

	private static final String KEY_DEFAULT_LIBRARY = "default";

	public static String getLibraryName(byte[] atr) {
		// The '_' separator must match how the ATR keys are written in the properties file.
		String atrStr = Util.byteToHex(atr, "_");
		return getLibraryName(atrStr);
	}

	public static String getLibraryName(String atr) {
		String fileName = properties.getProperty(atr);
		log(atr + "=" + fileName);
		if (fileName == null) {
			log("A biblioteca nativa não foi encontrada para o cartão com atr = "
					+ atr);
			// The fallback library is loaded with a warning that it may not suit this card.
			fileName = properties.getProperty(KEY_DEFAULT_LIBRARY);
			if (fileName != null) {
				log("Carregará a biblioteca default "
						+ fileName
						+ ". Pode não funcionar para este cartão.");
			}
		}

		if (fileName == null) {
			// The unmatched ATR travels in the exception so callers can report it.
			throw new SmartCardDesconhecidoException(
					"A biblioteca nativa não foi encontrada.", atr);
		}

		return fileName;
	}

	private static void log(String str) {
		StringBuilder builder = new StringBuilder();
		builder.append("LOG ");
		builder.append(NativeLibrariesManager.class);
		builder.append(" - ");
		builder.append(str);
		System.out.println(builder.toString());
	}

}
