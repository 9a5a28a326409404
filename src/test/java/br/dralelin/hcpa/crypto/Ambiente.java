package br.dralelin.hcpa.crypto;

import br.dralelin.hcpa.crypto.stubs.EmissorTeste;
import br.dralelin.hcpa.crypto.stubs.ServidorDocumentos;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.apache.commons.io.FileUtils;

/**
 * Ambiente dos testes: AC, CRL e token SoftHSM2 feitos uma vez por JVM em target/cartao (o pom passa
 * SOFTHSM2_CONF e java.library.path), com a URL da CRL numa porta livre para o servidor de teste.
 */
public class Ambiente {

	public static final File PASTA = new File("target/cartao").getAbsoluteFile();
	public static final String BIBLIOTECA = "aetpkss1";
	public static int porta;
	private static String url;

	public static synchronized void preparar() throws Exception {
		// A non-zero port marks the environment as already built in this JVM.
		if (porta != 0) {
			return;
		}
		FileUtils.deleteDirectory(PASTA);
		// Port 0 asks for a free port; the socket is closed so the test server can bind it later.
		try (ServerSocket s = new ServerSocket(0)) {
			porta = s.getLocalPort();
		}
		// noutro processo, como o cartao.sh: a sessão PKCS#11 do emissor não fica aberta nesta JVM
		Process emissor = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), EmissorTeste.class.getName(), PASTA.getPath(),
				"http://127.0.0.1:" + porta + "/crl/ac-teste.crl").inheritIO().start();
		// A non-zero exit means the token and certificates were not created.
		if (emissor.waitFor() != 0) {
			throw new IllegalStateException("EmissorTeste falhou");
		}
	}

	/** servidor de documentos de teste na pasta do cartão; MARIA DA SILVA pode assinar */
	public static synchronized String servidor() throws Exception {
		preparar();
		// Starts the document server only once; the permissions file lets CPF 12345678901 sign.
		if (url == null) {
			FileUtils.writeStringToFile(new File(PASTA, "permissoes.properties"), "12345678901=ASSINATURA DIGITAL\n", "UTF-8");
			ServidorDocumentos.iniciar(porta, PASTA);
			url = "http://127.0.0.1:" + porta + "/CryptoService";
		}
		return url;
	}

	public static X509Certificate certificado(String nome) throws Exception {
		try (InputStream in = new FileInputStream(new File(PASTA, "certificados/" + nome + ".cer"))) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}
}
