/*
 * Drives smart-card digital signing of documents held by a remote service, through a small Swing
 * window. The constructor stores the arguments and calls init, which builds three panels on the
 * event thread, checks the Java version, collects client details, loads the service class by
 * reflection and starts a reader thread. That thread (run) watches the card readers and switches
 * between the insert-card panel and the PIN panel. Entering a PIN runs LogonWorker, which opens a
 * SmartCard session and fills the certificate list; pressing Assinar runs sign in the background,
 * which signs each document id and saves a CMS envelope through the service. The volatile flags
 * isCardPresent and isLoggedOn, and the fields card and smartCard, are shared between the reader
 * thread, the workers and the event thread.
 */
package br.dralelin.hcpa.crypto.applet;

import br.dralelin.hcpa.crypto.CMSSigner;
import br.dralelin.hcpa.crypto.ProviderManager;
import br.dralelin.hcpa.crypto.Signer;
import br.dralelin.hcpa.crypto.SmartCard;
import br.dralelin.hcpa.crypto.exception.ApplicationException;
import br.dralelin.hcpa.crypto.exception.FatalException;
import br.dralelin.hcpa.crypto.exception.NativeLibNotFoundException;
import br.dralelin.hcpa.crypto.exception.PINBloqueadoException;
import br.dralelin.hcpa.crypto.exception.PINInvalidoException;
import br.dralelin.hcpa.crypto.exception.SmartCardDesconhecidoException;
import br.dralelin.hcpa.crypto.service.DocumentAndSysdate;
import br.dralelin.hcpa.crypto.util.PdfWriteLine;
import br.dralelin.hcpa.crypto.util.Util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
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

/**
 * Window, button listener and reader-monitor task in one object: the same instance is passed to
 * each button as listener and to the reader thread as its Runnable, so every path reads and writes
 * the same fields.
 */
@SuppressWarnings("restriction")
public class Main3 extends JFrame implements ActionListener, Runnable {

    private static final long serialVersionUID = -4132000182477372761L;

    private static Log log = LogFactory.getLog(Main3.class);
    /**
     * Minimum accepted value of java.specification.version, compared as a float: "1.5" parses to
     * 1.5 and is rejected, while "1.8" passes.
     */
    private static float REQUIRED_JAVA_SPEC_VERSION = 1.6F;
    /**
     * Generic dialog text that sign shows for any failure that is not an ApplicationException.
     */
    private static final String FATAL_MESSAGE = "Não foi possível realizar a assinatura digital.\n A página será" +
    		" recarregada e tente novamente a assinatura digital.";

    /**
     * Text attached to every client exception sent to the service; filled once in init, with a
     * fixed fallback message if collecting it fails.
     */
    private String clientInformation = null;
    /**
     * Service proxy created in init only when the Java version passes; later used for error
     * reports, document download, certificate checks and saving signatures.
     */
    private IServiceInvocations remote;
    private Thread thread = null;
    /**
     * Loop condition of run; it is false when no reader thread was started, and the thread clears
     * it when no reader is found.
     */
    private volatile boolean alive = true;
    /**
     * Set by the reader thread and by LogonWorker.done, and read by sign on a worker thread, so it
     * is volatile for visibility across those threads.
     */
    private volatile boolean isCardPresent;
    private volatile boolean isLoggedOn;
    /**
     * Current card session; set by LogonWorker.done, cleared by the reader thread when the card is
     * removed, and replaced by executeSign for each document.
     */
    private SmartCard smartCard;
    /**
     * Last card connected by the reader thread; getLibraryName reads its ATR, so logon and signing
     * need the reader thread to have connected a card first.
     */
    private Card card;
    private boolean compativel = true;

    private JPanel certPanel;
    private JPanel logonPanel;
    private JPanel initPanel;
    private JProgressBar logonProgressBar;
    private JLabel logonMessage;
    private JPasswordField passwordField;
    private JProgressBar signProgressBar;
    private JComboBox certs;
    private JLabel label;
    private JButton logonButton;
    private JButton assinaButton;
    
    private String  serviceUrl ;
    private String 	serviceClass ;
    private String writeLastLineStr;
    /**
     * Default comma-separated document ids, replaced by the optional fourth argument; empty tokens
     * such as the trailing one are skipped when sign parses them.
     */
    private String documentos = "6511184, 6511185, 6511186, 6511187, 6511188, 6511189, 6511190, 6511191, 6511192, 6511193, 6511194, 6511195,";

    /**
     * Needs at least three arguments; a shorter array fails on the first indexing. The frame is
     * shown before init builds its panels.
     */
    public Main3(String[] args){
      /**Parâmetros
   	  * [0] - serviceClass => nome da classe do serviço
      * [1] - serviceUrl => url do serviço
      * [2] - writeLastLineStr => booleano que determina se será 
      * 						  escrito o nome de assinante no PDF
      * [3] - documentos => ids dos documentos a assinar, separados por vírgula (opcional)
      */
    	setServiceClass(args[0]);
    	setServiceUrl(args[1]);
    	setWriteLastLineStr(args[2]);
    	if (args.length > 3) documentos = args[3];
        setVisible(true);
        setSize(450,100);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // Runs the whole setup on the calling thread; only panel creation is moved to the event
        // thread.
        init();
    }
    
    public static void main(String[] args) {
       new Main3(args);
    }

	private void init() {
		//o plugin e browser podem ter distintos timezones
		TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"));

		// createGUI
		log.debug("init...");
		// Panels are built only once, guarded by initPanel.
		if (this.initPanel == null) {
			try {
				// invokeAndWait blocks until all three panels exist, because the version check and
				// the reader thread use label, passwordField and changePanel right afterwards. If
				// building fails, init returns here with no service proxy and no reader thread.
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
				return;
			}
		}

		// verificando a versão do Java Plugin
		this.compativel = verifyJavaVersion();

		// get client information
		try {
			// Failures here never stop setup; a fixed fallback text is stored instead.
			clientInformation = getClientInformation();
		} catch (Exception ex) {
			clientInformation = "Não foi possivel resgatar informações do cliente.";
		}

		// get proxy
		if (compativel && this.remote == null) {
			// Skipped on an old Java, so remote stays null and no signing can reach the service.
			remote = getServiceInvocations();
		}

		// verificando as leitoras
		if (compativel && this.thread == null) {
			// Starts run in a separate thread, because run blocks in waitForChange until a reader
			// changes state.
			thread = new Thread(this);
			thread.setName("Terminals-Thread");
			thread.start();
		}

		// With no thread started, alive is false, matching the idle state.
		this.alive = (this.thread != null);
	}    

    /**
     * Loads the class named by the first argument, calls its constructor that takes one String
     * with the service URL, and casts the result to IServiceInvocations. Each reflective failure
     * is printed and then turned into one FatalException naming the class; a class that does not
     * implement the interface fails at the cast instead.
     */
    private IServiceInvocations getServiceInvocations() {
    	 try {
    		  Class clazz = Class.forName(this.getServiceClass()); 
              Constructor constructor = clazz.getConstructor(String.class);
              log.info("serviceClass="+clazz);
              log.info("serviceUrl="+this.getServiceUrl());
              return (IServiceInvocations) constructor.newInstance(this.getServiceUrl());

          } catch (SecurityException e) {
              e.printStackTrace();
          } catch (IllegalArgumentException ex) {
              ex.printStackTrace();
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
          // Reached only after one of the catch blocks above, because the try returns on success.
          throw new FatalException("Não foi possível instanciar o serviço " + this.getServiceClass());
	}

	/**
	 * Handles the two action commands set on the buttons: "logon" from the Ok button and "assina"
	 * from the Assinar button.
	 */
	public void actionPerformed(ActionEvent e) {
		if ("logon".equals(e.getActionCommand())) {
			// Also reachable through the Enter binding on the PIN field, which calls the same
			// method directly.
			executeLogonWorker();

		} else if ("assina".equals(e.getActionCommand())) {
			// a assinatura roda fora da thread do Swing, que mostra a barra de progresso
			assinaButton.setEnabled(false);
			// The button stays disabled and the bar visible until done runs on the event thread,
			// so a second click cannot start a parallel signing run.
			signProgressBar.setVisible(true);
			new SwingWorker<Object, Void>() {
				protected Object doInBackground() {
					// Signs every id in documentos, as a single batch.
					sign(documentos);
					return null;
				}

				protected void done() {
					signProgressBar.setVisible(false);
					assinaButton.setEnabled(true);
					try {
						get();
					} catch (Exception ex) {
						// Exceptions thrown by sign come back from get wrapped in an
						// ExecutionException and are only printed here.
						ex.printStackTrace();
					}
				}
			}.execute();
		}
	}

	/**
	 * Needs a present card and a finished logon. It splits the id list on commas and trims each
	 * token, so " 10, ,20," gives [10, 20]. The list then goes to executeSignerWorker. The two
	 * flag checks are thrown before the try, so they reach the caller instead of a dialog.
	 */
	public void sign(String ks){
		log.debug("sign on thread: " + Thread.currentThread().getName());

		if (!isCardPresent) {
			throw new FatalException("Esta operação não é possível sem um cartão inserido na leitora.");
		}

		if (!isLoggedOn) {
			throw new FatalException("Esta operação não é possível sem antes logar no cartão.");
		}

		try {
			log.debug("keys="+ks);
			String[] keys = ks.trim().split(",");
			List<Integer> ikeys = new ArrayList<Integer>();
			for (String s : keys) {
				if (s.trim().length()==0) {
					continue;
				}
				// A token that is not an integer throws NumberFormatException, which the generic
				// catch turns into the fatal dialog.
				ikeys.add(new Integer(s.trim()));
			}

			executeSignerWorker(ikeys);

		} catch (ApplicationException e) {
			e.printStackTrace();
			// Application errors show their own message; all other failures show FATAL_MESSAGE.
			JOptionPane.showMessageDialog(this, e.getMessage());

		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, FATAL_MESSAGE, "Fatal", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Reads the holder's name from the certificate and has PdfWriteLine write that name and the
	 * signing time onto the PDF bytes. The result goes into a new stream, which the caller reads
	 * as the document to sign. Any failure becomes a FatalException.
	 */
	private ByteArrayOutputStream writeLastLine(byte[] bytesDoc, Date signingTime, Certificate certificate){
		ByteArrayOutputStream out = null;
		try {
			out = new ByteArrayOutputStream();
			String titular = Util.getNomeTitular(certificate);
			
			PdfWriteLine.writeLine(bytesDoc, titular, signingTime,out);
			
			return out;
		} catch (Exception e) {
			e.printStackTrace();
			throw new FatalException("erro fatal ao escrever no documento", e);
		}
	}

	/**
	 * Runs on the event thread. It hides the previous error, shows an indeterminate bar and starts
	 * LogonWorker; LogonWorker.done hides the bar again.
	 */
	private void executeLogonWorker() {
		log.debug("executeLogonWorker..."+Thread.currentThread().getName());
		logonMessage.setVisible(false);
		logonProgressBar.setVisible(true);
		logonProgressBar.setIndeterminate(true);

		LogonWorker worker = new LogonWorker();
		worker.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if ("progress".equals(evt.getPropertyName())) {
					// Copies any "progress" property change from the worker into the bar.
					logonProgressBar.setValue((Integer) evt.getNewValue());
				}
			}
		});

		worker.execute();
	}

	/**
	 * Reads the alias of the selected certificate from the combo box (the value part of its
	 * KeyValue) and runs executeSign with it inside a privileged block. The short sleeps before
	 * and after are interruptible and only printed when interrupted.
	 */
	private void executeSignerWorker(final List<Integer> keys) {
		log.debug("executeSignerWorker");

	    try {
	    	Thread.sleep(10);
	    } catch (InterruptedException e) {
	    	e.printStackTrace();
	    }

	    // Privileged so that card, native-library and network calls run with this class's own
	    // permissions, whatever code is further up the stack.
	    AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {
				KeyValue alias = (KeyValue) certs.getSelectedItem();
				executeSign(alias.getValue(), keys);
				return null;
			}
	    });

	    try {
	    	Thread.sleep(10);
	    } catch (InterruptedException e) {
	    	e.printStackTrace();
	    }
	 }

	 /**
	  * Reader monitor loop: on each pass it updates the flags and the panel for the current state,
	  * then blocks until any reader changes. On the first pass CARD_INSERTION lists the readers
	  * that already hold a card. Later passes list only the readers where a card was inserted
	  * during the last wait.
	  */
	 public void run()  {
		 log.debug("thread run...");
		 try {
			 TerminalFactory factory = TerminalFactory.getDefault();
			 while (this.alive) {
				 List<CardTerminal> insertions = factory.terminals().list(CardTerminals.State.CARD_INSERTION);
				 // aguarda a inserção de um cartão
				 if (insertions.isEmpty()) {
					 log.debug("sem cartão");
					 // No card: clears both flags, drops the session and the typed PIN, and
					 // returns to the insert-card panel. A later logon must then start over.
					 isCardPresent = false;
					 isLoggedOn = false;
					 smartCard = null;
					 logonMessage.setVisible(false);
					 passwordField.setText(null);
					 label.setText("Insira o cartão.");
					 changePanel(initPanel);
				 } else {
					 try {
						 for (CardTerminal terminal : insertions) {
							 // With several readers holding cards, card ends as the one from the
							 // last terminal in the list.
							 card = connect(terminal);
						 }
						 log.debug("com cartão");
						 isCardPresent = true;
						 // Shows the PIN panel; isLoggedOn is left unchanged until a logon
						 // finishes.
						 changePanel(logonPanel);
					 } catch (CardException ce) {
						 log.warn("Verifique a posição do cartão.", ce);
						 label.setText("Verifique a posição do cartão.");
						 changePanel(initPanel);
					 }
				 }
				 repaint();

				 // No reader installed at all; the exception is handled by the CardException catch
				 // below, which ends the loop.
				 if (factory.terminals().list().isEmpty()) {
					 log.debug("a lista de terminais está vazia");
					 throw new CardException("a lista de terminais está vazia");
				 }
				 // aguarda por mudança de status em qualquer leitora
				 factory.terminals().waitForChange();
			 }
		 } catch (CardException e) {
			 // Ends monitoring for good: alive and thread are cleared and the window shows that no
			 // reader is installed.
			 log.warn("Sem leitora de cartões instalada.", e);
			 this.alive = false;
			 this.thread = null;
			 label.setText("Sem leitora de cartões instalada.");
			 changePanel(initPanel);
		 } catch (Exception e) {
			 // Any other failure is only logged; the loop has already ended, while alive and
			 // thread keep their values.
			 log.fatal("Falha no acesso aos terminais", e);
		 }
	 }

	 /**
	  * Connects with protocol "*", which in javax.smartcardio accepts any available protocol. The
	  * privileged block can throw only CardException, so the unwrapped cause is cast back to that
	  * type.
	  */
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

	 /**
	  * Ends the current card session inside a privileged block; a LoginException is printed and
	  * not passed on.
	  */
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

	 /**
	  * Logs on to the card off the event thread. doInBackground returns the open session or null,
	  * and done applies the result to the window.
	  */
	 class LogonWorker extends SwingWorker<SmartCard, Void> {

		 /**
		  * Error text for the PIN label. It is set only for an invalid PIN, a blocked PIN or an
		  * unknown card, and stays null for failures that are reported in a dialog or for an empty
		  * PIN.
		  */
		 private String message;

		 @Override
		 protected SmartCard doInBackground() {
			 SmartCard result = null;
			 try {
				 result = logon();
			 } catch (PINInvalidoException pe) {
				 message = "PIN inválido";
			 } catch (PINBloqueadoException pe) {
				 message = "PIN bloqueado";
			 } catch (SmartCardDesconhecidoException pe) {
				 log.error(pe.getMessage(), pe);
				 remote.sendClientException(clientInformation, new FatalException(pe));
				 message = "Cartão desconhecido.";
			 } catch (NativeLibNotFoundException nle) {
				 log.error(nle.getMessage(), nle);
				 remote.sendClientException(clientInformation, new FatalException(nle));
				 JOptionPane.showMessageDialog(null, "O software para uso deste cartão não está instalado neste sistema.", null, JOptionPane.WARNING_MESSAGE);
			 } catch (Exception e) {
				 log.error(e.getMessage(), e);
				 remote.sendClientException(clientInformation, new FatalException(e));
				 JOptionPane.showMessageDialog(null, "Ocorreu uma falha no acesso ao cartão.", "Falha", JOptionPane.ERROR_MESSAGE);
			 }
			 return result;
		 }

		 /**
		  * An empty PIN returns null without touching the card. Otherwise the native library is
		  * picked from the connected card's ATR and a new SmartCard logs on with the PIN; a wrong
		  * PIN comes back as one of the exceptions handled above.
		  */
		 private SmartCard logon() throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, CertificateException, IOException {
			 log.debug("logon...");
			 SmartCard sc = null;
			 char[] pass = passwordField.getPassword();
			 if ((pass != null) && (pass.length != 0)) {
				 String libName = getLibraryName();
				 sc = new SmartCard(libName);
				 sc.logon(pass);
				 return sc;
			 }
			 return null;
		 }

		 /**
		  * Runs on the event thread. It takes the session from get, shows the error label when it
		  * is null, and otherwise marks the logon, switches to the certificate panel and lists one
		  * combo entry per alias.
		  */
		 protected void done() {
			 logonProgressBar.setVisible(false);
			 try {
				 smartCard = get();
			 } catch (InterruptedException e) {
			 } catch (ExecutionException e) {
				 e.printStackTrace();
				 remote.sendClientException(clientInformation, new FatalException(e));
				 JOptionPane.showMessageDialog(null, "Erro ao acessar o cartão", "Falha", JOptionPane.ERROR_MESSAGE);
				 // Returns without setting isLoggedOn, so the PIN panel stays.
				 return;
			 }
			 // Null covers an empty PIN and every failure caught in doInBackground; the label then
			 // shows message.
			 if (smartCard == null) {
				 logonMessage.setText(message);
				 logonMessage.setVisible(true);
				 return;
			 }
			 isLoggedOn = true;
			 logonMessage.setVisible(false);
			 certs.removeAllItems();
			 changePanel(certPanel);
			 // Each entry displays "holder - Validade (period)" and keeps the alias as its value;
			 // executeSignerWorker reads that value back to pick the key.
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

	// -------------------------------------------------------------------------------------------------------
	 //////////////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////SWING///////////////////////////////////////////
	 //////////////////////////////////////////////////////////////////////////////////////////////////////////
	 // -------------------------------------------------------------------------------------------------------

    private void createInitPanel() {
        log.debug("createInitPanel...");
        JPanel panel = new JPanel();

        // Kept in the label field so that run and verifyJavaVersion can change its text later.
        label = new JLabel("Insira o cartão");
        label.setPreferredSize(new Dimension(300, 25));
        label.setFont(new Font(label.getFont().getFontName(), Font.BOLD, 20));

        panel.setLayout(new FlowLayout());
        panel.add(label);

        initPanel = panel;

        // Only this panel is put into the window here; the other two are shown later only through
        // changePanel.
        getContentPane().removeAll();
        getContentPane().add(panel);
        getContentPane().repaint();
    }

    private void createLogonPanel() {
        log.debug("createLogonPanel...");
        JPanel panel = new JPanel();

        // Local label that hides the label field; it belongs to this panel only.
        JLabel label = new JLabel("PIN");
        label.setPreferredSize(new Dimension(30, 20));

        // PIN
        passwordField = new JPasswordField();
        passwordField.setPreferredSize(new Dimension(100, 20));
        passwordField.setFocusable(true);

        // ENTER
        InputMap im = passwordField.getInputMap(JComponent.WHEN_FOCUSED);
        ActionMap am = passwordField.getActionMap();
        im.put(KeyStroke.getKeyStroke("ENTER"), "ENTER_ACTION");
        am.put("ENTER_ACTION", new AbstractAction() {
        	public void actionPerformed(ActionEvent event) {
        		JPasswordField f = (JPasswordField) event.getSource();
        		char[] pwd = f.getPassword();
        		if (pwd.length > 0) {
        			executeLogonWorker();
        		}
        	}
        });

        // OK
        logonButton = new JButton("Ok");
        logonButton.setPreferredSize(new Dimension(50, 20));
        // Must match the "logon" command checked in actionPerformed.
        logonButton.setActionCommand("logon");
        logonButton.addActionListener(this);

        // "PIN inválido"
        logonMessage = new JLabel("PIN inválido");
        logonMessage.setPreferredSize(new Dimension(150, 20));
        logonMessage.setForeground(Color.RED);
        logonMessage.setVisible(false);

        // progress bar
        logonProgressBar = new JProgressBar(0, 100);
        logonProgressBar.setIndeterminate(true);
        logonProgressBar.setVisible(false);

        panel.setLayout(new FlowLayout());
        panel.add(label);
        panel.add(passwordField);
        panel.add(logonButton);
        panel.add(logonMessage);
        panel.add(logonProgressBar);

        logonPanel = panel;
    }

    private void createCertPanel() {
        log.debug("createCertPanel");
        JPanel panel = new JPanel();

        certs = new JComboBox();
        certs.setPreferredSize(new Dimension(400, 20));

        // sign progress bar
        signProgressBar = new JProgressBar(0, 100);
        signProgressBar.setVisible(false);
        signProgressBar.setIndeterminate(true);

        // Assinar
        assinaButton = new JButton("Assinar");
        assinaButton.setPreferredSize(new Dimension(150, 20));
        // Must match the "assina" command checked in actionPerformed.
        assinaButton.setActionCommand("assina");
        assinaButton.addActionListener(this);

        panel.setLayout(new FlowLayout());
        panel.add(certs);
        panel.add(signProgressBar);
        panel.add(assinaButton);

        certPanel = panel;
    }

    /**
     * Tries the platform look and feel; each failure is ignored and the default stays.
     */
    private void initLookAndFeel() {
        try {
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

    /**
     * Replaces the window content with the given panel. It also re-enables the Ok button and moves
     * focus to the PIN field, whichever panel is shown.
     */
    private void changePanel(JPanel panel) {
    	log.debug("changePanel");
    	logonButton.setEnabled(true);
    	getContentPane().removeAll();
    	getContentPane().add(panel);
    	panel.revalidate();
    	panel.repaint();
    	passwordField.requestFocusInWindow();
    }

	 // -------------------------------------------------------------------------------------------------------
	 //////////////////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////SIGN.///////////////////////////////////////////
	 //////////////////////////////////////////////////////////////////////////////////////////////////////////
	 // -------------------------------------------------------------------------------------------------------

    private String getClientInformation() {
    	// Builds a multi-line text with host name, runtime name and version, and this class name.
    	// Lookups are privileged; if the host is unknown, the "host name=" label stays with no
    	// value.
    	final StringBuilder builder = new StringBuilder();

    	AccessController.doPrivileged(new PrivilegedAction<Object>() {
    		public Object run() {
    			try {
    				builder.append("\nhost name=");
    				builder.append(InetAddress.getLocalHost().getHostName());
    			} catch (UnknownHostException e) {
    			}
    			builder.append("\nruntime name=");
    			builder.append(System.getProperty("java.runtime.name"));
    			builder.append("\nruntime version=");
    			builder.append(System.getProperty("java.runtime.version"));
    			builder.append("\nclass name=");
    			builder.append(Main3.class.getName());
    			return null;
    		}
    	});

    	return builder.toString();
    }

    /**
     * Returns false and shows the incompatibility message only for a parsable version below the
     * minimum. A value that cannot be parsed as a float is logged and treated as compatible.
     */
    private boolean verifyJavaVersion() {
    	String spec = null;
    	try {
    		spec = System.getProperty("java.specification.version");
    		float version = Float.parseFloat(spec);
    		if (version < REQUIRED_JAVA_SPEC_VERSION) {
    			log.warn("java.specification.version incompatível.");
    			label.setText("Java plugin incompat\ufffdvel.");
    			changePanel(initPanel);
    			return false;
    		}
    	} catch (NumberFormatException e) {
    		log.warn("java.specification.version=" + spec);
    	}

    	return true;
    }


	/**
	 * First reads certificate, key and chain from the current session so the service can check
	 * them with permite and valida before any document is signed. Then, for each id in order, it
	 * opens a new session, logs on again with the PIN still in the field, signs and saves the
	 * document, and clears the registered providers. A failure throws FatalException and stops the
	 * loop; documents saved before it stay saved.
	 */
	protected Boolean executeSign(String alias, List<Integer> keys) {
    	Certificate certificate = null;
    	PrivateKey privateKey = null;
    	Certificate[] certChain = null;
    	
    	try {
    		certificate = smartCard.getCertificate(alias);
    		privateKey = smartCard.getPrivateKey(alias);
    		certChain = smartCard.getCertificateChain(alias);
    	} catch (Exception e) {
    		throw new FatalException("Erro ao buscar certificado ou chave privada com o alias " + alias, e);
    	}
    	// Exceptions from these service checks propagate and stop the run before the loop starts.
    	remote.permite(certificate);
        remote.valida(certChain);
    	for ( Integer i: keys){
    		String libName = getLibraryName();
    		//Nova sessão e novo logon no cartão para cada documento a ser assinado
        	try {
				 smartCard = new SmartCard(libName);
				 smartCard.logon(passwordField.getPassword());
    			 certificate = smartCard.getCertificate(alias);
    			 privateKey = smartCard.getPrivateKey(alias);
    			 certChain = smartCard.getCertificateChain(alias);
        	} catch ( Exception e) {
    				throw new FatalException("Erro ao buscar certificado ou chave privada com o alias " + alias, e);
    		}
    			sign(i, certificate, privateKey);
        		/**
        		 * Removendo os providers registrados
        		 */
        		ProviderManager.removeAll();
    	}
    		return true;
	}

	/**
	 * Reads the ATR of the card connected by the reader thread and looks up the matching native
	 * library name, logging the ATR in hex joined by underscores.
	 */
	private String getLibraryName() {
		byte[] atr = card.getATR().getBytes();
		String libName = NativeLibrariesManager.getLibraryName(atr);
		log.debug(Util.byteToHex(atr,"_") + "=" + libName);
		return libName;
	}

	/**
	 * Fetches the document and the server time for one id and parses the time with the pattern
	 * yyyyMMdd'T'HHmmss in the default time zone that init set. When the third argument reads
	 * "true" (any case), it stamps the holder's name into the PDF. It then signs the bytes and
	 * sends the envelope to the service. The return value is always true; failures throw instead.
	 */
	private boolean sign(Integer key, Certificate certificate, PrivateKey privateKey) {
		log.debug("iniciando assinatura...");
		boolean success = true;
		byte[] bytesCMS = null;
		DocumentAndSysdate documentAndSysdate = remote.getDocumentAndSysdate(key);
			byte[] bytesDoc = documentAndSysdate.getDocument();
			DateFormat formatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
			Date signingTime = null;
			try {
				signingTime = formatter.parse(documentAndSysdate.getSysdate());
			} catch (ParseException e) {
				e.printStackTrace();
				throw new FatalException("Erro no parse da data recebida do servidor", e);
			}
			// Boolean.valueOf gives false for null or any text other than "true" ignoring case, so
			// the PDF is left unchanged in those cases.
			Boolean writeLastline = Boolean.valueOf(this.getWriteLastLineStr());
			if(writeLastline){
				ByteArrayOutputStream out = writeLastLine(bytesDoc,signingTime, certificate);
				bytesDoc = out.toByteArray();
			}
			bytesCMS = doSign(bytesDoc, signingTime, privateKey, certificate);
			remote.salva(key, bytesCMS);
		
		log.debug("assinatura realizada com sucesso.");
		return success;
	}

	
	/**
	 * Builds a CMS envelope over the given bytes with the private key, the certificate and the
	 * server signing time; any signer failure becomes a FatalException.
	 */
	private byte[] doSign(byte[] bytes, Date signingTime,
				PrivateKey privateKey, Certificate certificate) {
		log.info("documento com " + bytes.length + " bytes");
		log.debug("doSign...");
		byte[] result = null;
		Signer signer = new CMSSigner();
		try {
			result = signer.generate(bytes, privateKey, certificate, signingTime);
		} catch (Exception e) {
			throw new FatalException("Falha na assinatura", e);
		}
		log.info("envelope: " + result.length);
		
		return result;
	}

	public String getServiceUrl() {
		return serviceUrl;
	}

	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	public String getServiceClass() {
		return serviceClass;
	}

	public void setServiceClass(String serviceClass) {
		this.serviceClass = serviceClass;
	}

	public String getWriteLastLineStr() {
		return writeLastLineStr;
	}

	/**
	 * Stored as text and parsed with Boolean.valueOf in sign each time a document is signed.
	 */
	public void setWriteLastLineStr(String writeLastLineStr) {
		this.writeLastLineStr = writeLastLineStr;
	}
}
