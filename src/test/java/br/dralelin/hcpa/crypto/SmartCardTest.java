/*
 * Checks logon on the token through the library named by Ambiente.BIBLIOTECA: a wrong PIN must
 * raise PINInvalidoException, then the right PIN must expose exactly one alias whose certificate
 * yields the holder's name and CPF.
 */
package br.dralelin.hcpa.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import br.dralelin.hcpa.crypto.exception.PINInvalidoException;
import br.dralelin.hcpa.crypto.stubs.EmissorTeste;
import br.dralelin.hcpa.crypto.util.Util;

import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class SmartCardTest {

	@BeforeClass
	public static void cartao() throws Exception {
		Ambiente.preparar();
	}

	@Test
	public void logonComPinListaCertificadoDoTitular() throws Exception {
		SmartCard smartCard = new SmartCard(Ambiente.BIBLIOTECA);
		try {
			smartCard.logon("0000".toCharArray());
			fail("PIN errado aceito");
		} catch (PINInvalidoException e) {
			// The message carries the PKCS#11 return code, 160, which is 0xA0 (CKR_PIN_INCORRECT).
			assertEquals("ErrorCodePKCS11 #160", e.getMessage());
		}

		// The same SmartCard is reused after the failed attempt, so a rejected PIN must leave it
		// usable. The finally block logs out even when an assertion fails.
		smartCard.logon(EmissorTeste.PIN.toCharArray());
		try {
			assertEquals(Arrays.asList(EmissorTeste.ALIAS), smartCard.aliases());
			X509Certificate cert = (X509Certificate) smartCard.getCertificate(EmissorTeste.ALIAS);
			assertEquals("MARIA DA SILVA", Util.getNomeTitular(cert));
			assertEquals("12345678901", Util.getCadastroPessoaFisica(cert));
		} finally {
			smartCard.logout();
		}
	}
}
