/*
 * An ATR that matches no known card must map to the default PKCS#11 library name, aetpkss1.
 */
package br.dralelin.hcpa.crypto.applet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NativeLibrariesManagerTest {

	@Test
	public void atrNaoListadoUsaBibliotecaDefault() {
		byte[] atr = { 0x3B, (byte) 0xFF, 0x18, 0x00 };
		assertEquals("aetpkss1", NativeLibrariesManager.getLibraryName(atr));
	}
}
