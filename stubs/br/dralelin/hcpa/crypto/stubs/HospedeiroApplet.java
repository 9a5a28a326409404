package br.dralelin.hcpa.crypto.stubs;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JFrame;

/**
 * STAND-IN do plug-in Java do navegador e da página (não é código do produto). Cria o applet pelo nome
 * da classe numa janela, responde getParameter com os argumentos NOME=valor, usa como documentBase um
 * file: da pasta atual, chama init() e start() e, como o script da página, passa cada linha da entrada
 * padrão a sign(linha), na thread que a leu. showDocument (o recarregamento da página, também
 * javascript:) é impresso.
 * Uso: HospedeiroApplet classe-do-applet [NOME=valor ...]
 */
@SuppressWarnings({ "deprecation", "removal" })
public class HospedeiroApplet implements AppletStub, AppletContext {

	private final Map<String, String> parametros = new HashMap<String, String>();

	public static void main(String[] args) throws Exception {
		// como no navegador, endereços javascript: (RELOAD_PAGE_FUNCTION) são aceitos por showDocument
		URL.setURLStreamHandlerFactory(protocolo -> !"javascript".equals(protocolo) ? null : new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL u) {
				throw new UnsupportedOperationException(u.toString());
			}
		});
		HospedeiroApplet hospedeiro = new HospedeiroApplet();
		for (int i = 1; i < args.length; i++) {
			String[] par = args[i].split("=", 2);
			hospedeiro.parametros.put(par[0], par.length == 2 ? par[1] : null);
		}
		Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		applet.setStub(hospedeiro);
		JFrame frame = new JFrame(args[0]);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(applet);
		frame.setSize(450, 100);
		frame.setVisible(true);
		applet.init();
		applet.start();

		Method sign = applet.getClass().getMethod("sign", String.class);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String linha; (linha = in.readLine()) != null;) {
			try {
				sign.invoke(applet, linha);
			} catch (InvocationTargetException e) {
				e.getCause().printStackTrace();
			}
		}
	}

	@Override
	public String getParameter(String name) {
		return parametros.get(name);
	}

	@Override
	public URL getDocumentBase() {
		try {
			return new File("pagina.html").getAbsoluteFile().toURI().toURL();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public URL getCodeBase() {
		return getDocumentBase();
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public AppletContext getAppletContext() {
		return this;
	}

	@Override
	public void appletResize(int width, int height) {
	}

	@Override
	public void showDocument(URL url) {
		showDocument(url, null);
	}

	@Override
	public void showDocument(URL url, String target) {
		System.out.println("showDocument " + url + (target == null ? "" : " " + target));
	}

	@Override
	public void showStatus(String status) {
	}

	@Override
	public AudioClip getAudioClip(URL url) {
		return null;
	}

	@Override
	public Image getImage(URL url) {
		return null;
	}

	@Override
	public Applet getApplet(String name) {
		return null;
	}

	@Override
	public Enumeration<Applet> getApplets() {
		return Collections.emptyEnumeration();
	}

	@Override
	public void setStream(String key, InputStream stream) {
	}

	@Override
	public InputStream getStream(String key) {
		return null;
	}

	@Override
	public Iterator<String> getStreamKeys() {
		return Collections.emptyIterator();
	}
}
