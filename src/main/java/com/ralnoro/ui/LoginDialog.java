/*
 * A modal Swing dialog that collects a server URL, user name, password, an OTP code and a
 * remember-me flag, and records how the user left it. The caller fills fields through the setters
 * and shows the dialog, which blocks until it is hidden, then reads the values back with the
 * getters and getCloseStatus. Every action funnels into closeDialog: the Login button, Enter in
 * any of the four text fields, and a click on the SSO label. Login, Enter and SSO first require
 * the URL to parse and keep the dialog open if it does not. Cancel records CANCELED without any
 * check.
 */
package com.ralnoro.ui;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

public class LoginDialog extends JDialog {
    /**
     * Written only by the constructor and closeDialog. It starts as CANCELED, so closing the
     * window through its frame, which never calls closeDialog, reports a cancel.
     */
    private AdLauncherIOBase.UserCredentials.Status closeStatus;
    
    // <editor-fold defaultstate="collapsed" desc=" Variables ">
    private JButton btnCancel;
    private JButton btnLogin;
    private JCheckBox cbRememberMe;
    private JLabel lblAdLauncher;
    private JLabel lblAdLauncherIcon;
    private JLabel lblPassword;
    private JLabel lblSignInWithSSO;
    private JLabel lblURL;
    private JLabel lblUserName;
    private JPasswordField pfPassword;
    private JPanel pnlButtons;
    private JPanel pnlContent;
    private JTextField tfURL;
    private JTextField tfUserName;
    private JSeparator otp_separator;

    private JTextField otp_code;
    private JPanel otp_panel;
    private JLabel otp_label;

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc=" Public Interface ">
    /** Creates new form LoginDialog */
    public LoginDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // Set after initComponents so a fresh dialog, or one dismissed without a button, reads as
        // canceled until closeDialog succeeds.
        closeStatus = AdLauncherIOBase.UserCredentials.Status.CANCELED;
    }
    
    public String getURL() {
        // Raw field text with no trimming; checking that it is a valid URL happens only in
        // closeDialog.
        return tfURL.getText();
    }
    
    public void setURL(String url) {
        tfURL.setText(url);
    }
    
    public String getUserName() {
        return tfUserName.getText();
    }
    
    public void setUserName(String userName) {
        tfUserName.setText(userName);
    }
    
    public String getPassword() {
        // Builds a new String from the char array that JPasswordField returns, so callers get an
        // ordinary immutable value.
        return String.copyValueOf(pfPassword.getPassword());
    }

    public void setOtp(String otp) {
        otp_code.setText(otp);
    }

    public String getOtp() {
        // Returns whatever was typed, possibly empty; nothing in the dialog requires an OTP before
        // confirming.
        return otp_code.getText();
    }

    
    public void setPassword(String password) {
        pfPassword.setText(password);
    }

    
    public boolean getRememberMe() {
        return cbRememberMe.isSelected();
    }
    
    public void setRememberMe(boolean val) {
        cbRememberMe.setSelected(val);
    }
    
    public AdLauncherIOBase.UserCredentials.Status getCloseStatus() {
        return closeStatus;
    }
    
    public void setFocus() {
        if (tfURL.getText().isEmpty()) {
            tfURL.requestFocusInWindow();
        } else if (tfUserName.getText().isEmpty()) {
            tfUserName.requestFocusInWindow();
        } else {
            pfPassword.requestFocusInWindow();
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Private Helpers ">
    private boolean validateURL() {
        // The only check is that java.net.URL accepts the text. A string without a scheme, such as
        // "host/path", or an empty field throws MalformedURLException, and the exception message
        // is shown to the user.
        try {
            new URL(getURL());
            return true;
        } catch (MalformedURLException ex) {
            JOptionPane.showMessageDialog(this, "Invalid URL.\n" + ex.getMessage());
            return false;
        }
    }
    
    private void closeDialog(AdLauncherIOBase.UserCredentials.Status closeStatus) {
        // Only CONFIRMED and SSO need a usable URL; CANCELED skips the check so the user can
        // always back out even when the URL is bad.
        if (closeStatus == AdLauncherIOBase.UserCredentials.Status.CONFIRMED || closeStatus == AdLauncherIOBase.UserCredentials.Status.SSO) {
            if (!validateURL()) {
                // Leaves the dialog visible and closeStatus unchanged, letting the user correct
                // the URL and try again.
                return;
            }
        }
        // The status must be stored before hiding, because hiding a modal dialog returns control
        // to the caller's setVisible(true), which then reads getCloseStatus. Hiding rather than
        // disposing keeps the field values readable.
        this.closeStatus = closeStatus;
        setVisible(false);        
    }
    // </editor-fold>
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc=" Components ">
    private void initComponents() {

        pnlContent = new JPanel();
        lblAdLauncherIcon = new JLabel();
        lblAdLauncher = new JLabel();
        lblURL = new JLabel();
        tfURL = new JTextField();
        lblUserName = new JLabel();
        tfUserName = new JTextField();
        lblPassword = new JLabel();
        pfPassword = new JPasswordField();
        cbRememberMe = new JCheckBox();
        pnlButtons = new JPanel();
        btnCancel = new JButton();
        btnLogin = new JButton();
        lblSignInWithSSO = new JLabel();
        otp_separator = new JSeparator();
        otp_panel = new JPanel();
        otp_code = new JTextField();
        otp_label = new JLabel();

        // Closing through the window frame disposes the dialog without passing through
        // closeDialog, so the status stays at its CANCELED default.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setMinimumSize(new java.awt.Dimension(315, 315));
        // Forces modality whatever flag was passed to the constructor, so showing the dialog
        // always blocks the caller until it is hidden.
        setModal(true);
        getContentPane().setLayout(new java.awt.BorderLayout());

        pnlContent.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        pnlContent.setLayout(new GridBagLayout());

        lblAdLauncherIcon.setIcon(new ImageIcon(getClass().getResource("/icons/AdLauncher_64x64.png"))); // NOI18N
        // Rows use even gridy values from 0 to 16, with labels in column 0 and fields in column 2.
        // Odd rows and column 1 hold nothing, and empty grid cells take no space.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        pnlContent.add(lblAdLauncherIcon, gridBagConstraints);

        // Derives a bold font five points larger than the label's default for the title.
        lblAdLauncher.setFont(lblAdLauncher.getFont().deriveFont(lblAdLauncher.getFont().getStyle() | java.awt.Font.BOLD, lblAdLauncher.getFont().getSize()+5));
        lblAdLauncher.setText("AdLauncher Login");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        pnlContent.add(lblAdLauncher, gridBagConstraints);

        lblURL.setText("URL:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        pnlContent.add(lblURL, gridBagConstraints);

        // Pressing Enter in this field confirms, the same as the Login button.
        tfURL.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                tfURLActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        pnlContent.add(tfURL, gridBagConstraints);

        lblUserName.setText("User Name:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        pnlContent.add(lblUserName, gridBagConstraints);

        tfUserName.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                tfUserNameActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        pnlContent.add(tfUserName, gridBagConstraints);

        lblPassword.setText("Password:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        pnlContent.add(lblPassword, gridBagConstraints);

        // Until setPassword is called, this initial text is what the field holds and what
        // getPassword returns.
        pfPassword.setText("jPasswordField1");
        pfPassword.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                pfPasswordActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        pnlContent.add(pfPassword, gridBagConstraints);

        cbRememberMe.setText("Remember Me");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 10;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        pnlContent.add(cbRememberMe, gridBagConstraints);

        btnCancel.setText("Cancel");
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnCancelActionPerformed(evt);
            }
        });
        pnlButtons.add(btnCancel);

        btnLogin.setText("Login");
        btnLogin.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnLoginActionPerformed(evt);
            }
        });
        pnlButtons.add(btnLogin);

        // The button panel spans columns 0 to 2 so Cancel and Login center under the form.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 12;
        gridBagConstraints.gridwidth = 3;
        pnlContent.add(pnlButtons, gridBagConstraints);

        // Styled as a clickable link: bold, blue, with a hand cursor and a mouse listener instead
        // of a button action.
        lblSignInWithSSO.setFont(lblSignInWithSSO.getFont().deriveFont(lblSignInWithSSO.getFont().getStyle() | java.awt.Font.BOLD, lblSignInWithSSO.getFont().getSize()+1));
        lblSignInWithSSO.setForeground(Color.blue);
        lblSignInWithSSO.setIcon(new ImageIcon(getClass().getResource("/icons/sign_in.png"))); // NOI18N
        lblSignInWithSSO.setText("Sign In With SSO");
        lblSignInWithSSO.setCursor(new java.awt.Cursor(java.awt.Cursor.HAND_CURSOR));
        lblSignInWithSSO.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                lblSignInWithSSOMouseClicked(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 14;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        pnlContent.add(lblSignInWithSSO, gridBagConstraints);

        // No gridx or gridy is set, so the default RELATIVE position places the separator after
        // the previously added component. ipady adds 30 pixels to its height as vertical spacing.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.ipady = 30;
        pnlContent.add(otp_separator, gridBagConstraints);

        // The alignmentX and alignmentY values below are hints that GroupLayout does not use; only
        // the centered text alignment changes the field's look.
        otp_code.setHorizontalAlignment(JTextField.CENTER);
        otp_code.setAlignmentX(JTextField.RIGHT_ALIGNMENT);
        otp_code.setAlignmentY(JTextField.BOTTOM_ALIGNMENT);
        otp_code.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                otp_codeActionPerformed(evt);
            }
        });

        otp_label.setText("OTP Code:");

        // Horizontally, the label sits at the left, a stretchable gap follows, and the code field
        // keeps a fixed width of 132. Vertically, both share a baseline so their text lines up.
        GroupLayout otp_panelLayout = new GroupLayout(otp_panel);
        otp_panel.setLayout(otp_panelLayout);
        otp_panelLayout.setHorizontalGroup(
                otp_panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(otp_panelLayout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(otp_label)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(otp_code, GroupLayout.PREFERRED_SIZE, 132, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap())
        );
        otp_panelLayout.setVerticalGroup(
                otp_panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(otp_panelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(otp_code, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(otp_label))
        );

        // The OTP panel sits on the last row, spanning all three columns like the button panel.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 16;
        gridBagConstraints.gridwidth = 3;
        pnlContent.add(otp_panel, gridBagConstraints);

        getContentPane().add(pnlContent, java.awt.BorderLayout.CENTER);

        // Sizes the dialog to its preferred layout size. The minimum size set above still keeps it
        // at least 315 by 315.
        pack();
    }// </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Event Handlers "> 
    private void btnCancelActionPerformed(ActionEvent evt) {
        // Cancel is the only path that records a status without URL validation.
        closeDialog(AdLauncherIOBase.UserCredentials.Status.CANCELED);
    }

    private void btnLoginActionPerformed(ActionEvent evt) {
        closeDialog(AdLauncherIOBase.UserCredentials.Status.CONFIRMED);
    }

    /**
     * Enter in the URL, user name, password or OTP field behaves exactly like Login, so each of
     * these handlers passes CONFIRMED.
     */
    private void tfURLActionPerformed(ActionEvent evt) {
        closeDialog(AdLauncherIOBase.UserCredentials.Status.CONFIRMED);
    }

    private void tfUserNameActionPerformed(ActionEvent evt) {
        closeDialog(AdLauncherIOBase.UserCredentials.Status.CONFIRMED);
    }

    private void pfPasswordActionPerformed(ActionEvent evt) {
        closeDialog(AdLauncherIOBase.UserCredentials.Status.CONFIRMED);
    }

    private void lblSignInWithSSOMouseClicked(MouseEvent evt) {
        // SSO still requires a parseable URL, but the user name, password and OTP fields are not
        // examined here.
        closeDialog(AdLauncherIOBase.UserCredentials.Status.SSO);
    }

    private void otp_codeActionPerformed(ActionEvent evt) {
        // Enter in the OTP field submits the whole form; the code is not checked for length or
        // content.
        closeDialog(AdLauncherIOBase.UserCredentials.Status.CONFIRMED);
    }

    // </editor-fold>

}
