/*
 * Command-line check that reads the ATR of an inserted card, prints it as underscore-separated hex
 * along with the native library name mapped to it, and then opens a SmartCard on that library,
 * printing stack traces of key-store or provider errors.
 */
package br.dralelin.hcpa.crypto.util;

import br.dralelin.hcpa.crypto.NativeLibrariesManager;
import br.dralelin.hcpa.crypto.SmartCard;

import java.security.KeyStoreException;
import java.security.NoSuchProviderException;

public class AtrMain {

	public static void main(final String[] args) {
		byte[] atr = Util.getATR();
		// No card or reader: getATR has already printed the error, so nothing more is done.
		if (atr == null) return;
		NativeLibrariesManager.getLibraryName(atr);

		String nameAtr = Util.byteToHex(atr, "_");
		String libraryName = NativeLibrariesManager.getLibraryName(atr);

		System.out.println(nameAtr);
		System.out.println(libraryName);
		try {
			new SmartCard(libraryName);
		}
		catch (KeyStoreException e) {
			e.printStackTrace();
		}
		catch (NoSuchProviderException e) {
			e.printStackTrace();
		}
	}
}
