/*
 * Signs a fixed document with the key and certificate read from the token built by
 * Ambiente.preparar, checks the envelope through CMSValidator, and checks that the signer refuses
 * a certificate lacking nonRepudiation. Each test logs on in logon and off in logout, so each runs
 * with its own SmartCard session.
 */
package br.dralelin.hcpa.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.dralelin.hcpa.crypto.stubs.EmissorTeste;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.List;

import org.bouncycastle.cms.SignerInformation;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CMSSignerTest {

	private static final byte[] DOCUMENTO = "laudo do paciente".getBytes();
	private SmartCard smartCard;
	private PrivateKey chave;
	private Certificate cert;

	@Before
	public void logon() throws Exception {
		Ambiente.preparar();
		smartCard = new SmartCard(Ambiente.BIBLIOTECA);
		smartCard.logon(EmissorTeste.PIN.toCharArray());
		chave = smartCard.getPrivateKey(EmissorTeste.ALIAS);
		cert = smartCard.getCertificate(EmissorTeste.ALIAS);
	}

	@After
	public void logout() throws Exception {
		smartCard.logout();
	}

	@Test
	public void envelopeAssinadoComOTokenEValido() throws Exception {
		// Truncated to whole seconds (for example, 12345 ms becomes 12000), so the equality check
		// on the signing time read back from the envelope can hold, since that time is kept only
		// to the second.
		Date signingTime = new Date(System.currentTimeMillis() / 1000 * 1000);
		byte[] envelope = new CMSSigner().generate(DOCUMENTO, chave, cert, signingTime);

		List<CMSValidatorResult> resultado = CMSValidator.validate(envelope);
		assertEquals(1, resultado.size());
		assertTrue(resultado.get(0).getMessages().isEmpty());
		assertEquals(cert, resultado.get(0).getCertificate());
		assertEquals(signingTime, resultado.get(0).getSigningTime());

		// um byte trocado no valor da assinatura
		SignerInformation signer = (SignerInformation) CMSReader.read(envelope).getSignerInfos().getSigners().iterator().next();
		byte[] assinatura = signer.getSignature();
		// Finds the raw signature bytes inside the DER envelope and flips the low bit of the byte
		// 10 positions in, so the content and certificates are untouched and only the signature
		// check can fail; the 2048-bit keys give signatures far longer than 10 bytes.
		int i = indexOf(envelope, assinatura);
		envelope[i + 10] ^= 1;
		// Only the first message is read; it must be the signature error.
		String mensagem = CMSValidator.validate(envelope).get(0).getMessages().get(0);
		assertTrue(mensagem, mensagem.startsWith("A assinatura digital"));
	}

	@Test
	public void certificadoSemNaoRepudioNaoAssina() throws Exception {
		try {
			new CMSSigner().generate(DOCUMENTO, chave, Ambiente.certificado("sem-nao-repudio"), new Date());
			fail("assinou sem nonRepudiation");
		} catch (KeyUsageException e) {
			// The message reports both key-usage bits, and this certificate was issued with
			// digitalSignature but without nonRepudiation.
			assertEquals("digitalSignature=true nonRepudiation=false", e.getMessage());
		}
	}

	/**
	 * Byte-by-byte search for the first offset where parte occurs in dados; for example, {2,3} in
	 * {1,2,3} gives 1. A miss throws rather than returning -1, so the test fails with a clear
	 * message.
	 */
	private static int indexOf(byte[] dados, byte[] parte) {
		for (int i = 0; i <= dados.length - parte.length; i++) {
			int j = 0;
			while (j < parte.length && dados[i + j] == parte[j]) j++;
			if (j == parte.length) return i;
		}
		throw new IllegalArgumentException("assinatura não encontrada no envelope");
	}
}
