/*
 * Modal Swing dialog that asks for a card PIN and, when given a non-empty list of aliases, also
 * lets the user pick one from a combo box. initDialog places every component by hand on a null
 * layout, stacking them down a running y value. run then shows the dialog and blocks until OK or
 * Cancel hides it. OK with a non-empty PIN records success and the selected alias, while Cancel
 * records failure and clears the alias. Callers read the outcome from run's return value,
 * getSmartCardPINCode and getAliasSelecionado.
 */
package br.dralelin.hcpa.crypto.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

public class PINCodeDialog
	extends JDialog {

	private static final long			serialVersionUID		= 880879657977110763L;
	private JLabel						mChoiceCertificateLabel	= new JLabel();
	private JComboBox					cmbCertificados			= new JComboBox();
	private JLabel						mEnterPINCodeLabel		= new JLabel();
	private JTextField					mPINCodeTextField		= new JPasswordField();
	private JLabel						mMsgLabel				= new JLabel();
	private JButton						mSignButton				= new JButton();
	private JButton						mCancelButton			= new JButton();
	/**
	 * Value returned by run; set to true only when OK is pressed with a non-empty PIN.
	 */
	private boolean						mResult					= false;
	private List<String>				aliases;
	/**
	 * Alias captured by a successful OK; null after Cancel, before any choice, or when no aliases
	 * were given, because the combo box is then empty.
	 */
	private String						aliasSelecionado		= null;

	public static void main(final String... args) {
		// Shows the PIN-only variant of the dialog and discards the result.
		new PINCodeDialog(null).run();
	}

	public PINCodeDialog(final List<String> aliases) {
		// A null list and an empty list both become an empty list, which leaves the certificate
		// label and combo box off the dialog.
		if ((aliases != null) && !aliases.isEmpty()) {
			this.aliases = aliases;
		}
		else {
			this.aliases = new ArrayList<String>();
		}
		this.initDialog();
	}

	public PINCodeDialog() {
		this.aliases = new ArrayList<String>();
		this.initDialog();
	}

	private void initDialog() {

		this.getContentPane().setLayout(null);
		this.setBackground(SystemColor.control);
		this.setTitle("Certificado Digital");
		this.setResizable(false);

		int valorBorda = 10;
		// Components go top to bottom by advancing this y value; with aliases the buttons land at
		// y=113 and the height is 139+25+10=174, without them at y=70 and 96+25+10=131.
		int valorYAtual = valorBorda;
		int distanciaEntreLabelCampo = 17;
		int distanciaEntreCampoLabel = 26;
		int alturaDosBotoes = 25;

		if (!this.aliases.isEmpty()) {
			this.mChoiceCertificateLabel.setText("Selecione o certificado");
			this.mChoiceCertificateLabel.setBounds(new Rectangle(valorBorda, valorYAtual, 350, 15));
			this.mChoiceCertificateLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
			valorYAtual += distanciaEntreLabelCampo;
			this.cmbCertificados.setBounds(new Rectangle(valorBorda, valorYAtual, 400, 20));
			valorYAtual += distanciaEntreCampoLabel;
		}
		this.mEnterPINCodeLabel.setText("Informe o PIN de seu cartão ");
		this.mEnterPINCodeLabel.setBounds(new Rectangle(valorBorda, valorYAtual, 350, 15));
		this.mEnterPINCodeLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		valorYAtual += distanciaEntreLabelCampo;
		this.mPINCodeTextField.setBounds(new Rectangle(valorBorda, valorYAtual, 400, 20));
		this.mPINCodeTextField.setFont(new Font("DialogInput", Font.PLAIN, 12));
		// Any caret movement in the PIN field, typing included, clears the last error message.
		this.mPINCodeTextField.addCaretListener(new CaretListener() {
			public void caretUpdate(final CaretEvent e) {
				PINCodeDialog.this.limpaErro();
			}
		});
		valorYAtual += distanciaEntreLabelCampo;
		this.mMsgLabel.setText("");
		this.mMsgLabel.setBounds(new Rectangle(valorBorda, valorYAtual + 4, 350, 15));
		this.mMsgLabel.setFont(new Font("Dialog", Font.PLAIN, 12));
		this.mMsgLabel.setForeground(Color.RED);
		valorYAtual += distanciaEntreCampoLabel;
		this.mSignButton.setText("OK");
		this.mSignButton.setBounds(new Rectangle(110, valorYAtual, 75, alturaDosBotoes));
		this.mSignButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				PINCodeDialog.this.signButton_actionPerformed();
			}
		});
		this.mCancelButton.setText("Cancela");
		this.mCancelButton.setBounds(new Rectangle(220, valorYAtual, 80, alturaDosBotoes));
		this.mCancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				PINCodeDialog.this.cancelButton_actionPerformed();
			}
		});

		valorYAtual += distanciaEntreCampoLabel;
		this.setSize(new Dimension(426, valorYAtual + alturaDosBotoes + valorBorda));

		Dimension dialogSize = this.getSize();
		Toolkit tk = Toolkit.getDefaultToolkit();
		Dimension screenSize = tk.getScreenSize();

		// Centers the dialog on the screen; a 1920-pixel-wide screen gives x=(1920-426)/2=747.
		int centerPosX = (screenSize.width - dialogSize.width) / 2;
		int centerPosY = (screenSize.height - dialogSize.height) / 2;

		this.setLocation(centerPosX, centerPosY);

		if (!this.aliases.isEmpty()) {
			this.getContentPane().add(this.mChoiceCertificateLabel, null);
			this.getContentPane().add(this.cmbCertificados, null);
		}
		this.getContentPane().add(this.mEnterPINCodeLabel, null);
		this.getContentPane().add(this.mPINCodeTextField, null);
		this.getContentPane().add(this.mMsgLabel, null);
		this.getContentPane().add(this.mSignButton, null);
		this.getContentPane().add(this.mCancelButton, null);

		// Pressing Enter triggers OK.
		this.getRootPane().setDefaultButton(this.mSignButton);

		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(final WindowEvent windowEvent) {
				// Puts focus in the PIN field as soon as the dialog appears.
				PINCodeDialog.this.mPINCodeTextField.requestFocus();
			}
		});

		// Filled last; the combo box selects the first alias added, so OK without touching it
		// returns that alias.
		for (String alias : this.aliases) {
			this.cmbCertificados.addItem(alias);
		}

	}

	private void signButton_actionPerformed() {
		String pinCode = this.getSmartCardPINCode();
		// An empty PIN keeps the dialog open and shows an error instead of closing.
		if ((pinCode != null) && (pinCode.length() > 0)) {
			this.mResult = true;
			this.aliasSelecionado = (String) this.cmbCertificados.getSelectedItem();
			this.setVisible(false);
		}
		else {
			this.mResult = false;
			this.mMsgLabel.setText("PIN não informado!");
		}
	}

	private void cancelButton_actionPerformed() {
		this.mResult = false;
		this.aliasSelecionado = null;
		this.setVisible(false);
	}

	public String getSmartCardPINCode() {
		return this.mPINCodeTextField.getText();
	}

	private void limpaErro() {
		this.mMsgLabel.setText("");
	}

	public boolean run() {
		// Modality makes setVisible(true) block until OK or Cancel calls setVisible(false), so
		// mResult is read only after the user is done; closing via the title bar just hides the
		// dialog, leaving mResult and aliasSelecionado unchanged.
		this.setModal(true);
		this.setAlwaysOnTop(true);
		this.setFocusable(true);
		this.setFocusableWindowState(true);
		this.setVisible(true);
		return this.mResult;
	}

	public String getAliasSelecionado() {
		return this.aliasSelecionado;
	}

}
