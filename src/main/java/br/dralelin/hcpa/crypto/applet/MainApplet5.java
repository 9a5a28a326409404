/*
 * Runs a browser-embedded smart card signing screen that swaps among three Swing panels: a card
 * prompt, a PIN entry form and a certificate chooser. init builds the panels on the event thread,
 * checks the Java specification version, loads a remote service class named by an applet parameter
 * and starts a thread that watches the card readers and switches panels as cards come and go. Ok
 * or Enter runs LogonWorker, which opens a SmartCard with a native library picked from the card's
 * ATR and, on success, fills the certificate list. Page script then calls sign with a
 * comma-separated key list; it requires a present card and a completed logon, signs with the
 * selected alias and may reload the page. isCardPresent and isLoggedOn are volatile because the
 * reader thread, the Swing thread and the script calling thread all read or write them.
 */
package br.dralelin.hcpa.crypto.applet;

import br.dralelin.hcpa.crypto.ProviderManager;
import br.dralelin.hcpa.crypto.SmartCard;
import br.dralelin.hcpa.crypto.exception.ApplicationException;
import br.dralelin.hcpa.crypto.exception.FatalException;
import br.dralelin.hcpa.crypto.exception.NativeLibNotFoundException;
import br.dralelin.hcpa.crypto.exception.PINBloqueadoException;
import br.dralelin.hcpa.crypto.exception.PINInvalidoException;
import br.dralelin.hcpa.crypto.exception.SmartCardDesconhecidoException;
import br.dralelin.hcpa.crypto.util.Util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import javax.security.auth.login.LoginException;
import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;
import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings({ "serial", "restriction" })
public class MainApplet5 extends JApplet implements ActionListener, Runnable {

  private static Log log = LogFactory
      .getLog(MainApplet5.class);

  // Compared with java.specification.version parsed as a float: "1.5" gives 1.5 and is rejected,
  // while "1.8" passes.
  private static float REQUIRED_JAVA_SPEC_VERSION = 1.6f;

  // Shown by sign for any failure that is not an ApplicationException.
  private final static String FATAL_MESSAGE = "Não foi possível realizar a assinatura digital.\n A página será recarregada e tente novamente a assinatura digital.";

  // Host and runtime description attached to every exception report sent through remote; replaced
  // by a fixed sentence if collecting it fails.
  private String clientInformation = null;

  // Created once in init by reflection and shared by exception reporting and the signers built in
  // executeSign.
  private IServiceInvocations remote;

  // Reader watcher thread; stays null when the Java version is incompatible and is reset to null
  // when no reader is found or on destroy.
  private Thread thread = null;

  // Loop condition of run; it is only checked after waitForChange returns, so clearing it stops
  // the loop at the next reader event.
  private volatile boolean alive = true;

  private volatile boolean isCardPresent;

  // Set to true only in LogonWorker.done and cleared by the watcher when no card insertion is
  // reported.
  private volatile boolean isLoggedOn;

  private SmartCard smartCard;

  // Connection made by the watcher; its ATR chooses the native library for both logon and signing.
  private Card card;

  // When false, init creates neither the service nor the watcher thread.
  private boolean compativel = true;

  /* Subpanels */
  private JPanel certPanel;

  private JPanel logonPanel;

  private JPanel initPanel;

  /* LogonPanel components */
  private JProgressBar logonProgressBar;

  private JLabel logonMessage;

  private JLabel capsMessage;

  private JPasswordField passwordField;

  /* CertPanel components */
  private JProgressBar signProgressBar;

  private JComboBox certs;

  /* InitPanel components */
  private JLabel label;

  private JButton logonButton;

  @Override
  public void init() {
    // Changes the default time zone for the whole JVM, not just this applet.
    TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));
    log.debug("init...");
    
      // invokeAndWait blocks until the panels exist, because verifyJavaVersion and the watcher
      // thread write to label and initPanel right after.
      if (initPanel == null) {
        try {
          SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
              initLookAndFeel();
              createInitPanel();
              createLogonPanel();
              createCertPanel();
            }
          });
        } catch (Exception e) {
          System.err.println("createGUI didn't successfully complete");
          // A failed build leaves the applet with no version check, no service and no watcher.
          return;
        }
      }
      compativel = verifyJavaVersion();
      try{
        clientInformation = getClientInformation();
      }catch(Exception e){
        clientInformation ="Não foi possivel resgatar informações do cliente.";
      }
      // The null checks let a repeated init reuse the service and thread it already has.
      if (compativel && remote == null) {
        remote = getServiceInvocations();
      }
      if (compativel && thread == null) {
        thread = new Thread(this);
        thread.setName("Terminals-Thread");
        thread.start();
      }
      alive = thread != null;
  }

  // Loads the class named by SERVICE_CLASS, which must have a public constructor taking one
  // String, and passes SERVICE_URL to it. Each reflection failure is printed and then turned into
  // the FatalException below, which propagates out of init.
  private IServiceInvocations getServiceInvocations() {
    String serviceUrl = getParameter("SERVICE_URL");
    String serviceClass = getParameter("SERVICE_CLASS");
    try {
      Class clazz = Class.forName(serviceClass);
      Constructor constructor = clazz
          .getConstructor(String.class);
      log.info("serviceClass=" + clazz);
      log.info("serviceUrl=" + serviceUrl);
      return (IServiceInvocations) constructor
          .newInstance(serviceUrl);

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

  @Override
  public void destroy() {
    log.debug("destroy...");
    // Stops the watcher loop at its next reader event; the thread may stay blocked in
    // waitForChange until then.
    alive = false;
    thread = null;
    if (smartCard != null) {
      logoutSmartCard();
    }
    smartCard = null;
  }

  @Override
  public void start() {
    log.debug("start...");
  }

  @Override
  public void stop() {
    log.debug("stop...");
  }

  // Only the Ok button's "logon" command is handled; Enter in the PIN field reaches
  // executeLogonWorker through its own key binding.
  public void actionPerformed(ActionEvent e) {
		if ("logon".equals(e.getActionCommand())) {
			executeLogonWorker();
		}
  }

  /**
   * Método de entrada js do navegador
   */
  public void sign(String ks) {
    log.debug("sign on thread: " + Thread.currentThread().getName());
    // Both checks are outside the try, so their FatalException goes back to the script caller
    // instead of becoming a dialog.
    if (!isCardPresent) {
      throw new FatalException(
          "Esta operação não é possível sem um cartão inserido na leitora.");
    }
    if (!isLoggedOn) {
      throw new FatalException(
          "Esta operação não é possível sem antes logar no cartão.");
    }
    try {
      log.debug("keys=" + ks);
      // " 3, 7,,12 " becomes "3", " 7", "" and "12 "; blank entries are skipped and the rest are
      // trimmed, giving [3, 7, 12]. A token like "a" throws NumberFormatException and falls to the
      // generic handler.
      String[] keys = ks.trim().split(",");
      List<Integer> ikeys = new ArrayList();
      for (String s : keys) {
        if (s.trim().length() != 0) {
          ikeys.add(Integer.parseInt(s.trim()));
        }
      }
      executeSignerWorker(ikeys);
    } catch (ApplicationException e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(this, e.getMessage());
      reloadPage(false);
    } catch (Exception e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(this, FATAL_MESSAGE, "Fatal",
          JOptionPane.ERROR_MESSAGE);
      reloadPage(false);
    }
  }

  // Runs on the event thread. It hides any earlier PIN error and shows an indeterminate bar that
  // LogonWorker.done hides again.
  private void executeLogonWorker() {
    log.debug("executeLogonWorker..."
        + Thread.currentThread().getName());
    logonMessage.setVisible(false);
    logonProgressBar.setVisible(true);
    logonProgressBar.setIndeterminate(true);
    LogonWorker worker = new LogonWorker();
    worker.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        if ("progress".equals(evt.getPropertyName())) {
          logonProgressBar.setValue((Integer) evt.getNewValue());
        }
      }
    });
    worker.execute();
  }

  // Runs on the thread that called sign, so the Swing changes go through invokeAndWait.
  // invokeAndWait throws an Error when called from the event thread, so sign must not be called
  // from there.
  private void executeSignerWorker(final List<Integer> keys) {
    log.debug("executeSignerWorker");
    try {
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          signProgressBar.setVisible(true);
        }
      });
    } catch (InterruptedException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    }
    try {
      Thread.sleep(10);
    } catch (InterruptedException e1) {
      e1.printStackTrace();
    }

    // Signing runs under the applet's own permissions rather than those of the calling page
    // script.
    AccessController.doPrivileged(new PrivilegedAction<Object>() {
      public Object run() {

        // The selected item is a KeyValue added in LogonWorker.done, and its value is the keystore
        // alias. A JComboBox selects its first item once one is added.
        KeyValue alias = (KeyValue) certs.getSelectedItem();
        executeSign(alias.getValue(), keys);
        return null;
      }
    });

    try {
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          signProgressBar.setVisible(false);
        }
      });
    } catch (InterruptedException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    }

    try {
      Thread.sleep(10);
    } catch (InterruptedException e1) {
      e1.printStackTrace();
    }
    reloadPage(false);
  }

  // Watches the readers until alive is cleared. If no terminal reports a card insertion, it drops
  // the card session and shows the prompt; otherwise it connects and shows the PIN form. Then it
  // blocks until a reader changes state.
  public void run() {
    log.debug("thread run...");
    try {
      TerminalFactory factory = TerminalFactory.getDefault();
      while (alive) {
        List<CardTerminal> insertions = factory.terminals().list(
            CardTerminals.State.CARD_INSERTION);
        if (insertions.isEmpty()) {
          log.debug("sem cartão");
          isCardPresent = false;
          isLoggedOn = false;
          smartCard = null;
          logonMessage.setVisible(false);
          passwordField.setText(null);
          label.setText("Insira o cartão.");
          changePanel(initPanel);
        } else {
          try {
            // With several insertions, card keeps the last connection, and that card's ATR picks
            // the library.
            for (final CardTerminal terminal : insertions) {
              card = connect(terminal);
            }
            log.debug("com cartão");
            isCardPresent = true;
            changePanel(logonPanel);
          } catch (CardException ce) {
            log.warn("Verifique a posição do cartão.", ce);
            label.setText("Verifique a posição do cartão.");
            changePanel(initPanel);
          }
        }
        repaint();
        // No reader at all is handled as a CardException. The outer catch then shows a no-reader
        // message and ends the thread for good.
        if (factory.terminals().list().isEmpty()) {
          log.debug("a lista de terminais está vazia");
          throw new CardException("a lista de terminais está vazia");
        }
        factory.terminals().waitForChange();
      }
    } catch (CardException ce) {
      log.warn("Sem leitora de cartões instalada.", ce);
      alive = false;
      thread = null;
      label.setText("Sem leitora de cartões instalada.");
      changePanel(initPanel);
    } catch (Exception e) {
      log.fatal("Falha no acesso aos terminais", e);
    }
  }

  // "*" lets the terminal use any available protocol. run can throw only CardException, so the
  // cast when unwrapping PrivilegedActionException holds.
  private Card connect(final CardTerminal terminal) throws CardException {
    try {
      return AccessController.doPrivileged(new PrivilegedExceptionAction<Card>() {
        public Card run() throws CardException {
          return terminal.connect("*");
        }
      });
    } catch (PrivilegedActionException e) {
      throw (CardException) e.getException();
    }
  }

  // A LoginException is printed and ignored, so destroy still clears smartCard.
  private void logoutSmartCard() {
    AccessController.doPrivileged(new PrivilegedAction<Object>() {
      public Object run() {
        try {
          smartCard.logout();
        } catch (LoginException e) {
          e.printStackTrace();
        }
        return null;
      }
    });
  }

  // Builds lines such as "\nhost name=...\nruntime name=...". If the host lookup fails, the host
  // name label is left with no value and the other lines still follow.
  private String getClientInformation() {
    final StringBuilder builder = new StringBuilder();
    AccessController.doPrivileged(new PrivilegedAction<Object>() {
      public Object run() {
        try {
          builder.append("\nhost name=");
          builder.append(InetAddress.getLocalHost().getHostName());
        } catch (UnknownHostException e) {
          e.printStackTrace();
        }
        builder.append("\nruntime name=");
        builder.append(System.getProperty("java.runtime.name"));
        builder.append("\nruntime version=");
        builder.append(System.getProperty("java.runtime.version"));
        builder.append("\nclass name=");
        builder.append(MainApplet5.class.getName());
        return null;
      }
    });
    return builder.toString();
  }

  // Unlike the other two panels, this one is put into the content pane right away, so the card
  // prompt is the first view.
  private void createInitPanel() {
    log.debug("createInitPanel...");
    JPanel panel = new JPanel();
    label = new JLabel("Insira o cartão");
    label.setPreferredSize(new Dimension(300, 25));
    label.setFont(new Font(label.getFont().getFontName(), Font.BOLD, 20));
    panel.setLayout(new FlowLayout());
    panel.add(label);
    initPanel = panel;
    getContentPane().removeAll();
    getContentPane().add(panel);
    getContentPane().repaint();
  }

  private void createLogonPanel() {
    log.debug("createLogonPanel...");
    JPanel panel = new JPanel();
    JLabel label = new JLabel("PIN");
    label.setPreferredSize(new Dimension(30, 20));

    passwordField = new JPasswordField();
    passwordField.setPreferredSize(new Dimension(100, 20));
    passwordField.setFocusable(true);

    InputMap im = passwordField.getInputMap(JComponent.WHEN_FOCUSED);
    ActionMap am = passwordField.getActionMap();

    im.put(KeyStroke.getKeyStroke("ENTER"), "ENTER_ACTION");
    // Enter starts logon only for a non-empty PIN. The Ok button has no such check, but logon
    // returns no card for an empty PIN.
    am.put("ENTER_ACTION", new AbstractAction() {
      public void actionPerformed(ActionEvent event) {
        JPasswordField f = (JPasswordField) event.getSource();
        if (f.getPassword().length > 0) {
          executeLogonWorker();
        }
      }
    });

    // Bound to the key release, so the lock state read here already reflects the toggle from the
    // press.
    im.put(KeyStroke.getKeyStroke(KeyEvent.VK_CAPS_LOCK, 0, true), "CHECK_CAPS_ACTION");
    am.put("CHECK_CAPS_ACTION", new AbstractAction() {
      public void actionPerformed(ActionEvent event) {
        log.info("checando se caps ativado ... " + Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK));
        capsMessage.setVisible(Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK));
      }
    });
    
    logonButton = new JButton("Ok");
    logonButton.setPreferredSize(new Dimension(50, 20));
    logonButton.setActionCommand("logon");
    logonButton.addActionListener(this);
    logonMessage = new JLabel("PIN inválido");
    logonMessage.setPreferredSize(new Dimension(150, 20));
    logonMessage.setForeground(Color.RED);
    logonMessage.setVisible(false);
    
    capsMessage = new JLabel("Caps Lock Ativado");
    capsMessage.setPreferredSize(new Dimension(120, 20));
    capsMessage.setForeground(Color.RED);
    // Starts with the lock state at the moment the panel is built.
    capsMessage.setVisible(Toolkit.getDefaultToolkit().getLockingKeyState(KeyEvent.VK_CAPS_LOCK));
    
    logonProgressBar = new JProgressBar(0, 100);
    logonProgressBar.setIndeterminate(true);
    logonProgressBar.setVisible(false);
    panel.setLayout(new FlowLayout());
    panel.add(label);
    panel.add(passwordField);
    panel.add(logonButton);
    panel.add(logonMessage);
    panel.add(capsMessage);
    panel.add(logonProgressBar);
    logonPanel = panel;
  }



  private void createCertPanel() {
    log.debug("createCertPanel");
    JPanel panel = new JPanel();
    certs = new JComboBox();
    certs.setPreferredSize(new Dimension(400, 20));
    signProgressBar = new JProgressBar(0, 100);
    signProgressBar.setVisible(false);
    signProgressBar.setIndeterminate(true);
    panel.setLayout(new FlowLayout());
    panel.add(certs);
    panel.add(signProgressBar);
    certPanel = panel;
  }

  private void initLookAndFeel() {
    try {
      // Any failure is ignored and the default look and feel stays in place.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (UnsupportedLookAndFeelException e) {
    } catch (ClassNotFoundException e) {
    } catch (InstantiationException e) {
    } catch (IllegalAccessException e) {
    }

  }

  public boolean isCardPresent() {
    return isCardPresent;
  }

  public boolean isLoggedOn() {
    return isLoggedOn;
  }

  // Swaps the single content pane child and re-enables Ok. It also requests focus for the PIN
  // field, so typing lands there when the logon panel is shown.
  private void changePanel(JPanel panel) {
    log.debug("changePanel");
    logonButton.setEnabled(true);
    getContentPane().removeAll();
    getContentPane().add(panel);
    panel.revalidate();
    panel.repaint();
    passwordField.requestFocusInWindow();
  }

  private boolean verifyJavaVersion() {
    String spec = null;
    try {
      spec = System.getProperty("java.specification.version");
      // A value such as "1.6.0" cannot be parsed as a float, and the catch below treats that as
      // compatible.
      float version = Float.parseFloat(spec);
      if (version < REQUIRED_JAVA_SPEC_VERSION) {
        log.warn("java.specification.version incompatível.");
        label.setText("Java plugin incompat\ufffdvel.");
        changePanel(initPanel);
        return false;
      } else {
        return true;
      }
    } catch (NumberFormatException e) {
      log.warn("java.specification.version=" + spec);
      return true;
    }
  }

  // force bypasses RELOAD_PAGE, and a missing RELOAD_PAGE reads as false. With
  // RELOAD_PAGE_FUNCTION "f", the page is sent to "javascript:f();". Without it, the document base
  // is reloaded in the same frame.
  private void reloadPage(boolean force) {
    String reloadPageFunction = getParameter("RELOAD_PAGE_FUNCTION");
    boolean reloadPage = Boolean.valueOf(getParameter("RELOAD_PAGE"));
    if (reloadPage || force) {
      if (reloadPageFunction != null) {
        try {
          log.debug(">>> recarregando applet <<<<");
          URL url = new URL("javascript:" + reloadPageFunction + "();");
          getAppletContext().showDocument(url);
        } catch (MalformedURLException e) {
          e.printStackTrace();
        }
      } else {
        log.debug(">>> recarregando pagina <<<<");
        getAppletContext().showDocument(getDocumentBase(), "_self");
      }
    }
  }



  // doInBackground runs off the event thread and turns each known failure into a message or
  // dialog. It always returns null instead of throwing for any Exception, and done then decides
  // which panel to show.
  class LogonWorker extends SwingWorker<SmartCard, Void> {

    private String message;

    protected SmartCard doInBackground() {
      SmartCard result = null;
      try {
        result = logon();
      } catch (PINInvalidoException e) {
        message = "PIN inválido";
      } catch (PINBloqueadoException e) {
        message = "PIN bloqueado";
      } catch (SmartCardDesconhecidoException e) {
        log.error(e.getMessage(), e);
        remote.sendClientException(clientInformation, new FatalException(e));
        message = "Cartão desconhecido.";
      } catch (NativeLibNotFoundException e) {
        log.error(e.getMessage(), e);
        remote.sendClientException(clientInformation, new FatalException(e));
        JOptionPane.showMessageDialog(null,
            "O software para uso deste cartão não está instalado neste sistema.",
            null, JOptionPane.WARNING_MESSAGE);
      } catch (Exception e) {

        log.error(e.getMessage(), e);
        remote.sendClientException(clientInformation, new FatalException(e));
        JOptionPane
            .showMessageDialog(null, "Ocorreu uma falha no acesso ao cartão.",
                "Falha", JOptionPane.ERROR_MESSAGE);
      }
      return result;

    }

    /**
     * An empty PIN returns null without touching the card; otherwise the library is chosen from
     * the connected card's ATR before logging on.
     */
    private SmartCard logon() throws KeyStoreException, NoSuchProviderException,
        NoSuchAlgorithmException, CertificateException, IOException {
      log.debug("logon...");
      SmartCard sc = null;
      char[] pass = passwordField.getPassword();
      if (pass != null && pass.length != 0) {

        String libName = getLibraryName();
        sc = new SmartCard(libName);
        sc.logon(pass);
      }
      return sc;
    }

    /**
     * Runs on the event thread. Since doInBackground catches every Exception, the
     * ExecutionException branch covers only other Throwables, such as Errors, and it forces a
     * reload.
     */
    protected void done() {
      logonProgressBar.setVisible(false);

      try {
        smartCard = get();
      } catch (InterruptedException e) {
      } catch (ExecutionException e) {
        e.printStackTrace();
        remote.sendClientException(clientInformation, new FatalException(e));
        JOptionPane.showMessageDialog(null,
            "Erro ao acessar o cartão", "Falha",
            JOptionPane.ERROR_MESSAGE);
        reloadPage(true);
        return;
      }
      // null means logon failed or the PIN was empty; message holds the text set by
      // doInBackground, if any.
      if (smartCard == null) {
        logonMessage.setText(message);
        logonMessage.setVisible(true);
        return;
      }
      isLoggedOn = true;
      logonMessage.setVisible(false);
      passwordField.setText(null);
      // Cleared before refilling, so a second logon does not duplicate entries.
      certs.removeAllItems();
      changePanel(certPanel);
      // Each entry shows "holder - Validade (period)" and carries the alias as its value, which
      // executeSignerWorker later reads.
      for (String alias : smartCard.aliases()) {
        Certificate certificate = null;
        try {
          certificate = smartCard.getCertificate(alias);
        } catch (KeyStoreException e) {
          log.error("erro no getCertificado do SmartCard por alias", e);
        }

        StringBuilder valor = new StringBuilder();
        String nomeTitular = Util.getNomeTitular(certificate);
        String periodoValidade = Util.getPeriodoValidade(certificate);
        valor.append(nomeTitular);
        valor.append(" - Validade (");
        valor.append(periodoValidade);
        valor.append(")");

        KeyValue kv = new KeyValue(valor.toString(), alias);
        certs.addItem(kv);
      }
    }
  }



  // Reads the ATR of the card kept by the watcher and logs it as hex with "_" separators next to
  // the chosen library name.
  private String getLibraryName() {
    byte[] atr = card.getATR().getBytes();
    String libName = NativeLibrariesManager
        .getLibraryName(atr);
    log.debug(Util.byteToHex(atr, "_") + "=" + libName);
    return libName;
  }

  // params holds, in order, the library name, the PIN characters from the field and three applet
  // parameters. Provider "SunPKCS11-cmP11" gets LogonMultiplo, and every other name gets
  // LogonUnico, including "SunPKCS11-aetpkss1". WRITE_LAST_LINE reads as false when missing. It
  // always returns true, so failures reach sign only as exceptions.
  protected Boolean executeSign(String alias, List<Integer> keys) {
    String writeLastLineStr = getParameter("WRITE_LAST_LINE");
    Object[] params = new Object[] { getLibraryName(),
        passwordField.getPassword(),
        getParameter("USUARIO_LOGADO"),
        getParameter("VINCODIGO_RESPONSAVEL"),
        getParameter("MATRICULA_RESPONSAVEL") };
    String providerName = ProviderManager.getSunProvider().getName();
	if (providerName.equals("SunPKCS11-aetpkss1")) {
		Assinador assinador = new LogonUnico(remote,
				Boolean.valueOf(writeLastLineStr), params);
		assinador.executeSign(smartCard, alias, keys);
	} else {
		if (providerName.equals("SunPKCS11-cmP11")) {
			Assinador assinador = new LogonMultiplo(remote,
					Boolean.valueOf(writeLastLineStr), params);
			assinador.executeSign(smartCard, alias, keys);
		} else {
			Assinador assinador = new LogonUnico(remote,
					Boolean.valueOf(writeLastLineStr), params);
			assinador.executeSign(smartCard, alias, keys);
		}
  }

    return true;
  }

}
