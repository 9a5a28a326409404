/*
 * Calls the remote service through ServiceInvocations against the local server, which
 * Ambiente.servidor starts once and all tests share. It covers permission by the certificate's
 * CPF, certificate validation that downloads the CRL, and client error reporting written to a log
 * file.
 */
package br.dralelin.hcpa.crypto.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.dralelin.hcpa.crypto.Ambiente;
import br.dralelin.hcpa.crypto.exception.ApplicationException;
import br.dralelin.hcpa.crypto.exception.FatalException;

import java.io.File;
import java.security.cert.Certificate;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServiceInvocationsTest {

	private static IServiceInvocations service;

	@BeforeClass
	public static void servidor() throws Exception {
		service = new ServiceInvocations(Ambiente.servidor());
	}

	@Test
	public void permiteSoCpfComPermissao() throws Exception {
		service.permite(Ambiente.certificado("maria"));
		try {
			// Only Maria's CPF is listed in the permissoes.properties that Ambiente.servidor
			// writes, so this holder is refused for lack of permission, not for revocation.
			service.permite(Ambiente.certificado("revogado"));
			fail("CPF sem permissão passou");
		} catch (ApplicationException e) {
			assertEquals("Usuário sem permissão para realizar assinatura.", e.getMessage());
		}
	}

	@Test
	public void validaBaixaCrlERecusaRevogado() throws Exception {
		File crl = new File(Ambiente.PASTA, "crl");
		// Emptying crl first makes the file found afterwards proof that valida fetched the CRL
		// from the distribution point during this call.
		FileUtils.cleanDirectory(crl);
		service.valida(new Certificate[] { Ambiente.certificado("maria") });
		assertTrue(new File(crl, "ac-teste.crl").isFile());
		try {
			service.valida(new Certificate[] { Ambiente.certificado("revogado") });
			fail("certificado revogado passou");
		} catch (ApplicationException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Certificado inválido."));
		}
	}

	@Test
	public void sendClientExceptionGravaNoServidor() throws Exception {
		service.sendClientException("versao-teste", new FatalException("falha no cliente"));
		String log = FileUtils.readFileToString(new File(Ambiente.PASTA, "erros-cliente.log"), "UTF-8");
		assertTrue(log.contains("versao-teste"));
		assertTrue(log.contains("falha no cliente"));
	}
}
