/*
 * Command-line harness that builds an IServiceInvocations implementation by reflection and runs
 * one of its methods against a service URL, printing the outcome. Argument 0 is the class name, 1
 * the URL, 2 the method name compared case-insensitively, and later arguments are that method's
 * parameters. Each matching branch ends in System.exit(0), so only one branch runs, and an unknown
 * method name lets main return with no output. For example, "getDocument" with argument 3 set to
 * "42" fetches document 42 and prints its byte count.
 */
package br.dralelin.hcpa.crypto.applet.util;

import br.dralelin.hcpa.crypto.applet.IServiceInvocations;
import br.dralelin.hcpa.crypto.exception.FatalException;
import br.dralelin.hcpa.crypto.service.DocumentAndSysdate;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class ClientMain {
	
	/**
	 * Positions in args; a method's own parameters start at index 3.
	 */
	private static final int PARAMETRO_1 = 3;
	private static final int PARAMETRO_2 = 4;
	private static final int PARAMETRO_3 = 5;
	private static final int METHOD_NAME = 2;
	private static final int SERVICE_URL = 1;
	private static final int SERVICE_CLASS = 0;

	public static void main(String[] args) {

		// The named class must implement IServiceInvocations and have a public constructor taking
		// one String; ServiceInvocations meets both.
		IServiceInvocations service = getServiceInvocations(args[SERVICE_CLASS], args[SERVICE_URL]);
		
		Integer id = null;
		Certificate cert = null;
		byte[] bytes = null;
		Certificate[] certificateChain = null;

		if ("getDocument".equalsIgnoreCase(args[METHOD_NAME])) {
			id = Integer.valueOf(args[PARAMETRO_1]);

			byte[] document = service.getDocument(id);
			System.out.println("Retornou " + document.length + " bytes.");
			System.exit(0);
		}
		if ("getDocumentAndSysdate".equalsIgnoreCase(args[METHOD_NAME])) {
			id = Integer.valueOf(args[PARAMETRO_1]);

			DocumentAndSysdate documentAndSysdate = service.getDocumentAndSysdate(id);
			System.out.println("Retornou " + documentAndSysdate);
			System.exit(0);
		}
		if ("getSigningTime".equalsIgnoreCase(args[METHOD_NAME])) {
			Date signingTime = service.getSigningTime();
			System.out.println("Retornou " + signingTime);
			System.exit(0);
		}
		if ("permite".equalsIgnoreCase(args[METHOD_NAME])) {
			try {
				CertificateFactory factory = CertificateFactory.getInstance("X.509");
				// Argument 3 is the path of an X.509 certificate file; a read or parse failure and
				// a refusal from permite all print the same "não permitido" line.
				InputStream is = new FileInputStream(new File(args[PARAMETRO_1]));
				cert = factory.generateCertificate(is);
				service.permite(cert);
				System.out.println("Retornou permitido.");
			} catch (Exception e) {
				System.out.println("Retornou não permitido.");
			}

			System.exit(0);
		}

		if ("salva".equalsIgnoreCase(args[METHOD_NAME])) {
			try {
				id = Integer.valueOf(args[PARAMETRO_1]);
				// Argument 4 names a file whose entire contents are sent as the bytes to save for
				// the id in argument 3.
				bytes = FileUtils.readFileToByteArray(new File(args[PARAMETRO_2]));
				service.salva(id, bytes);
				System.out.println("Salvou");
			} catch (Exception e) {
				System.out.println("Erro salva");
				e.printStackTrace();
			}

			System.exit(0);
		}
		if ("sendClientException".equalsIgnoreCase(args[METHOD_NAME])) {
			try {
				// Sends null in place of a FatalException.
				service.sendClientException("Classe qualquer", null);
				System.out.println("sendClientException OK");
			} catch (Exception e) {
				System.out.println("Erro sendClientException");
				e.printStackTrace();
			}

			System.exit(0);
		}
		if ("valida".equalsIgnoreCase(args[METHOD_NAME])) {
			try {
				InputStream in = new FileInputStream(args[PARAMETRO_1]);

				// Argument 3 is a keystore file in the JVM's default keystore type and argument 4
				// its password; the certificate of every alias is collected and sent as the chain.
				KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
				ks.load(in, args[PARAMETRO_2].toCharArray());
				in.close();

				List<Certificate> l = new ArrayList<Certificate>();
				for (Enumeration<String> aliases = ks.aliases(); aliases.hasMoreElements();) {
					String string = aliases.nextElement();
					Certificate certificate = ks.getCertificate(string);
					l.add(certificate);
				}

				service.valida(l.toArray(new Certificate[l.size()]));
				System.out.println("valida OK");
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
			System.exit(0);
		}

	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static IServiceInvocations getServiceInvocations(String serviceClass, String serviceUrl) {
		try {
			// Each reflective failure is printed and then falls through to one FatalException
			// naming the class; a class that does not implement IServiceInvocations throws
			// ClassCastException, which none of these catches handles.
			Class clazz = Class.forName(serviceClass);
			Constructor constructor = clazz.getConstructor(String.class);
			return (IServiceInvocations) constructor.newInstance(serviceUrl);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		throw new FatalException("Não foi possível instanciar o serviço " + serviceClass);
	}

}
