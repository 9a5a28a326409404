/*
 * Implements IServiceInvocations by forwarding each call to a CryptoService reached over HTTP
 * through a Spring HttpInvoker proxy built in the constructor. Unexpected failures are wrapped in
 * FatalException, while outcomes the user should see, such as an invalid certificate or missing
 * permission, become ApplicationException. If building the proxy fails, the constructor only logs
 * the error and service stays null, so the wrapped methods later fail with FatalException.
 */
package br.dralelin.hcpa.crypto.applet;

import br.dralelin.hcpa.crypto.exception.ApplicationException;
import br.dralelin.hcpa.crypto.exception.FatalException;
import br.dralelin.hcpa.crypto.service.CryptoService;
import br.dralelin.hcpa.crypto.service.DocumentAndSysdate;
import br.dralelin.hcpa.crypto.util.Util;

import java.io.IOException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;

public class ServiceInvocations implements IServiceInvocations {

	private static Log log = LogFactory.getLog(ServiceInvocations.class);
	private CryptoService service;

	/**
	 * Does nothing with its arguments; the single-certificate overload below is the one that
	 * checks permission.
	 */
	@Override
	public void permite(Certificate cert, Object... methodParams) {
	}

	/**
	 * service remoto
	 */
	public ServiceInvocations(String serviceUrl) {
		log.debug("getRemoteService...");
		try {
			log.info("Criando proxy para service URL = " + serviceUrl);
			HttpInvokerProxyFactoryBean proxy = new HttpInvokerProxyFactoryBean();
			proxy.setServiceUrl(serviceUrl);
			proxy.setServiceInterface(CryptoService.class);
			// afterPropertiesSet must run after the URL and interface are set, because it builds
			// the proxy that getObject returns.
			proxy.afterPropertiesSet();

			service = (CryptoService) proxy.getObject();

			log.info("service remoto instanciado!");

		} catch (Exception e) {
			log.fatal("Falha ao instanciar serviço remoto", e);
		}
	}

	@Override
	public DocumentAndSysdate getDocumentAndSysdate(Integer id) {
		log.debug("getDocumentAndSysdate(Integer id)...");
		try {
			return service.getDocumentoAndSysdate(id);
		} catch (Exception e) {
			throw new FatalException("Erro ao buscar o documento e data atual.", e);
		}
	}

	@Override
	public byte[] getDocument(Integer id) {
		log.debug("getDocument(Integer id)...");
		byte[] result = null;
		try {
			result = service.getDocumento(id);
		} catch (Exception e) {
			throw new FatalException("Erro ao buscar o documento.", e);
		}
		return result;
	}

	@Override
	public Date getSigningTime() {
		Date result = null;
		try {
			String dateTimeISO8601 = service.getSysdate();
			// Convertendo data retornada do servidor em Date
			DateFormat formatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
			result = formatter.parse(dateTimeISO8601);
			log.info("signingTime " + result);
		} catch (Exception e) {
			throw new FatalException("erro fatal ao buscar data corrente no servidor", e);
		}
		return result;
	}

	@Override
	public void valida(Certificate[] certificateChain) {
		log.debug("valida...");
		try {
			List<Certificate> chain = Arrays.asList(certificateChain);
			service.valida(chain);
			log.info("Certificado válido");
		} catch (CertPathValidatorException e) {
			// A chain the server rejects during path validation is reported to the user as invalid
			// instead of fatal, and an IOException keeps its own message.
			throw new ApplicationException("Certificado inválido. " + e.getMessage(), e);
		} catch (IOException e) {
			throw new ApplicationException(e.getMessage(), e);
		} catch (Exception e) {
			throw new FatalException("erro ao validar certificado", e);
		}
	}

	@Override
	public void permite(Certificate cert) {
		boolean permitido = false;
		try {
			// A certificate that is not X.509 throws ClassCastException here, which the generic
			// catch turns into a FatalException.
			X509Certificate xcert = (X509Certificate) cert;

			String cpf = Util.getCadastroPessoaFisica(xcert);
			if (cpf == null) {
				throw new ApplicationException("Usuário sem permissão para realizar assinatura.");
			}
			// A CPF string that is not a valid number throws NumberFormatException, which also
			// ends as a FatalException.
			Long cpfLong = new Long(cpf);
			log.debug("Verificando permissões para usuario com cpf " + cpf);
			permitido = service.permite("ASSINATURA DIGITAL", cpfLong);
		} catch (ApplicationException e) {
			// Rethrown as is, so the no-permission message is not wrapped by the generic catch
			// below.
			throw e;
		} catch (Exception e) {
			throw new FatalException("erro ao verificar permissão", e);
		}
		// A false answer from the server is a user-level refusal, not a fatal error.
		if (!permitido) {
			throw new ApplicationException("Usuário sem permissão para realizar assinatura.");
		}
	}

	@Override
	public void salva(Integer id, byte[] bytes) {
		log.debug("salva...");
		try {
			service.updateEnvelope(id, bytes);
		} catch (Exception e) {
			throw new FatalException("Erro ao salvar envelope no banco de dados", e);
		}
	}

	@Override
	public void sendClientException(String clazz, FatalException fatal) {
		// There is no try block here, so exceptions from the remote call reach the caller
		// unwrapped.
		this.service.sendClientException(clazz, fatal);
	}
}
