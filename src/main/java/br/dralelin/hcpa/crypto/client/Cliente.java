/*
 * Holds a CryptoService proxy, built once in the constructor from the given URL with Spring's
 * HttpInvoker, and hands it out through getService; there is no catch, so any failure while
 * building the proxy reaches the caller.
 */
package br.dralelin.hcpa.crypto.client;

import br.dralelin.hcpa.crypto.service.CryptoService;

import java.net.MalformedURLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;

public class Cliente {

	private static final Log log = LogFactory.getLog(Cliente.class);
	private CryptoService service;

	public Cliente(String url) throws MalformedURLException {
		init(url);
	}

	private void init(String serviceUrl) throws MalformedURLException {
		log.info("Criando proxy para service URL = " + serviceUrl);
		HttpInvokerProxyFactoryBean proxy = new HttpInvokerProxyFactoryBean();
		proxy.setServiceUrl(serviceUrl);
		proxy.setServiceInterface(CryptoService.class);
		// afterPropertiesSet has to follow both setters, since it creates the proxy that getObject
		// returns.
		proxy.afterPropertiesSet();

		service = (CryptoService) proxy.getObject();

		log.info("service instanciado!");
	}

	public CryptoService getService() {
		return service;
	}

}
