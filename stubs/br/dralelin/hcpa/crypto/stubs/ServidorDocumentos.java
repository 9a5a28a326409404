package br.dralelin.hcpa.crypto.stubs;

import br.dralelin.hcpa.crypto.CRLManager;
import br.dralelin.hcpa.crypto.CertValidator;
import br.dralelin.hcpa.crypto.ProviderManager;
import br.dralelin.hcpa.crypto.TrustAnchorManager;
import br.dralelin.hcpa.crypto.exception.FatalException;
import br.dralelin.hcpa.crypto.service.CryptoService;
import br.dralelin.hcpa.crypto.service.DocumentAndSysdate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.remoting.httpinvoker.SimpleHttpInvokerServiceExporter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN do servidor de documentos do HCPA (não é código do produto): implementa CryptoService sobre
 * uma pasta e o exporta por HttpInvoker em http://127.0.0.1:porta/CryptoService; serve também
 * pasta/crl-publicada/ em /crl/ (o ponto de distribuição da AC de teste). Documentos em documentos/<id>,
 * envelopes em documentos/<id>.p7s, permissões em permissoes.properties (CPF = login,login), CRLs baixadas
 * em crl/, exceções dos clientes em erros-cliente.log. valida usa o CertValidator do próprio projeto.
 * Uso: ServidorDocumentos porta pasta
 */
public class ServidorDocumentos implements CryptoService {

	private static final Log log = LogFactory.getLog(ServidorDocumentos.class);

	private final File pasta;
	private final File documentos;

	public static void main(String[] args) throws Exception {
		iniciar(Integer.parseInt(args[0]), new File(args[1]));
	}

	public static HttpServer iniciar(int porta, File pasta) throws Exception {
		SimpleHttpInvokerServiceExporter exporter = new SimpleHttpInvokerServiceExporter();
		exporter.setService(new ServidorDocumentos(pasta));
		exporter.setServiceInterface(CryptoService.class);
		exporter.afterPropertiesSet();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
		server.createContext("/CryptoService", exporter);
		server.createContext("/crl/", ex -> crl(ex, new File(pasta, "crl-publicada")));
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		log.info("servidor em http://127.0.0.1:" + porta + "/CryptoService, pasta " + pasta.getAbsolutePath());
		return server;
	}

	private static void crl(HttpExchange ex, File dir) throws IOException {
		File file = new File(dir, new File(ex.getRequestURI().getPath()).getName());
		if (!file.isFile()) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.sendResponseHeaders(200, file.length());
			try (OutputStream out = ex.getResponseBody()) {
				FileUtils.copyFile(file, out);
			}
		}
		ex.close();
	}

	public ServidorDocumentos(File pasta) {
		this.pasta = pasta;
		this.documentos = new File(pasta, "documentos");
		documentos.mkdirs();
		new File(pasta, "crl").mkdirs();
	}

	@Override
	public void valida(List<Certificate> lista) throws IOException, GeneralSecurityException {
		ProviderManager.addBouncyCastelProvider();
		new CertValidator(new TrustAnchorManager(new File(pasta, "trust-anchor").getPath()).getTrustAnchors(),
				new CRLManager(new File(pasta, "crl").getPath())).validate(lista);
	}

	@Override
	public DocumentAndSysdate getDocumentoAndSysdate(Integer idArquivo) {
		return new DocumentAndSysdate(getDocumento(idArquivo), getSysdate());
	}

	@Override
	public byte[] getDocumento(Integer idArquivo) {
		return ler(new File(documentos, String.valueOf(idArquivo)));
	}

	@Override
	public void updateEnvelope(Integer idArquivo, byte[] arquivo) {
		gravar(new File(documentos, idArquivo + ".p7s"), arquivo);
	}

	@Override
	public synchronized void insereOriginal(byte[] arquivo, Map<String, String> attributes) {
		long id = maiorId(documentos) + 1;
		gravar(new File(documentos, String.valueOf(id)), arquivo);
		Properties props = new Properties();
		for (Map.Entry<String, String> e : attributes.entrySet()) {
			props.setProperty(e.getKey(), String.valueOf(e.getValue()));
		}
		try (OutputStream out = new FileOutputStream(new File(documentos, id + ".properties"))) {
			props.store(out, null);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		log.info("documento inserido com id " + id);
	}

	/** o maior id numérico entre os documentos da pasta, 0 se não houver */
	public static long maiorId(File documentos) {
		long id = 0;
		for (String nome : documentos.list()) {
			if (nome.matches("\\d+")) {
				id = Math.max(id, Long.parseLong(nome));
			}
		}
		return id;
	}

	@Override
	public String getSysdate() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		formatter.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
		return formatter.format(new Date());
	}

	@Override
	public boolean permite(String login, Long idOriginal) {
		Properties props = new Properties();
		File file = new File(pasta, "permissoes.properties");
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		String logins = props.getProperty(String.format("%011d", idOriginal), "");
		return Arrays.asList(logins.split("\\s*,\\s*")).contains(login);
	}

	@Override
	public synchronized void sendClientException(String version, FatalException exception) {
		StringWriter texto = new StringWriter();
		texto.append(new Date() + " " + version + "\n");
		if (exception != null) {
			exception.printStackTrace(new PrintWriter(texto));
		}
		try {
			FileUtils.writeStringToFile(new File(pasta, "erros-cliente.log"), texto + "\n", StandardCharsets.UTF_8, true);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] ler(File file) {
		try {
			return FileUtils.readFileToByteArray(file);
		} catch (IOException e) {
			throw new IllegalArgumentException("documento não encontrado: " + file.getName(), e);
		}
	}

	private static void gravar(File file, byte[] bytes) {
		try {
			FileUtils.writeByteArrayToFile(file, bytes);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
