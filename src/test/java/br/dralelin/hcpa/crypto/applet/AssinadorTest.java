/*
 * Runs the two signing flows, LogonUnico and LogonMultiplo, end to end against the local document
 * server from Ambiente.servidor. Each test writes two-page PDFs as documents and signs them by id
 * with the token key. It then reads back each .p7s envelope, validates it, and checks that the
 * signing line was stamped on page 2.
 */
package br.dralelin.hcpa.crypto.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.dralelin.hcpa.crypto.Ambiente;
import br.dralelin.hcpa.crypto.CMSReader;
import br.dralelin.hcpa.crypto.CMSValidator;
import br.dralelin.hcpa.crypto.CMSValidatorResult;
import br.dralelin.hcpa.crypto.SmartCard;
import br.dralelin.hcpa.crypto.stubs.EmissorTeste;
import br.dralelin.hcpa.crypto.util.PdfWriteLineTest;
import br.dralelin.hcpa.crypto.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AssinadorTest {

	private static final String LINHA = "Documento certificado digitalmente por Maria Da Silva em";
	private IServiceInvocations remote;
	private SmartCard smartCard;

	@Before
	public void logon() throws Exception {
		remote = new ServiceInvocations(Ambiente.servidor());
		smartCard = new SmartCard(Ambiente.BIBLIOTECA);
		smartCard.logon(EmissorTeste.PIN.toCharArray());
	}

	@After
	public void logout() throws Exception {
		// LogonMultiplo remove os providers: um novo SmartCard os registra para o logout
		new SmartCard(Ambiente.BIBLIOTECA).logout();
	}

	@Test
	public void logonUnicoAssinaDocumentosComALinhaNoPdf() throws Exception {
		// Distinct ids per test keep each test checking only the envelopes it produced, since all
		// tests share the documentos folder.
		List<Integer> ids = documentos(6511184, 6511185);
		new LogonUnico(remote, true).executeSign(smartCard, EmissorTeste.ALIAS, ids);
		for (Integer id : ids) {
			confere(id);
		}
	}

	@Test
	public void logonMultiploAssinaComNovoLogonPorDocumento() throws Exception {
		List<Integer> ids = documentos(6511186);
		new LogonMultiplo(remote, true, Ambiente.BIBLIOTECA, EmissorTeste.PIN.toCharArray()).executeSign(smartCard,
				EmissorTeste.ALIAS, ids);
		confere(6511186);
	}

	private static List<Integer> documentos(Integer... ids) throws Exception {
		for (Integer id : ids) {
			FileUtils.writeByteArrayToFile(new File(Ambiente.PASTA, "documentos/" + id), PdfWriteLineTest.pdf(2));
		}
		return Arrays.asList(ids);
	}

	/**
	 * The stored original stays the unstamped PDF written by documentos, so the signing line is
	 * looked for in the content encapsulated in the envelope.
	 */
	private static void confere(Integer id) throws Exception {
		byte[] envelope = FileUtils.readFileToByteArray(new File(Ambiente.PASTA, "documentos/" + id + ".p7s"));
		CMSValidatorResult resultado = CMSValidator.validate(envelope).get(0);
		// Comparing with an empty list, rather than asserting isEmpty, makes a failure print the
		// validation messages.
		assertEquals(Arrays.asList(), resultado.getMessages());
		assertEquals(EmissorTeste.TITULAR, Util.getNomeTitular(resultado.getCertificate()));

		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		CMSReader.read(envelope).getSignedContent().write(pdf);
		assertTrue(PdfWriteLineTest.texto(pdf.toByteArray(), 2).contains(LINHA));
	}
}
