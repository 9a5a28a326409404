/*
 * Command-line probe that reads the ATR of an inserted card and prints it as underscore-separated
 * hex along with the native library name mapped from it. It then builds a SmartCard with that
 * library name and prints the stack trace of any keystore or provider exception.
 */
package br.dralelin.hcpa.crypto.util;

import br.dralelin.hcpa.crypto.SmartCard;
import br.dralelin.hcpa.crypto.applet.NativeLibrariesManager;

import java.security.KeyStoreException;
import java.security.NoSuchProviderException;

public class AtrMain {

	public static void main(String[] args) {
		byte[] atr = Util.getATR();
		// getATR returns null when no card is present or reading fails, so the program ends
		// quietly.
		if (atr == null) {
			return;
		}
		NativeLibrariesManager.getLibraryName(atr);
		String atrStr = Util.byteToHex(atr,"_");
		String libraryName = NativeLibrariesManager.getLibraryName(atr);
		
		System.out.println(atrStr);
		System.out.println(libraryName);
		
		try {
			
			new SmartCard(libraryName);
			
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		}
		
	}
	
}
