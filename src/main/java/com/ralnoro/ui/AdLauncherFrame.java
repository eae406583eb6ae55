/*
 * Builds and runs the Swing window. The button actions hand server work to a new login thread or
 * to the QueueManager rather than doing it on the event thread. Each ad in transit lives both in a
 * concurrent map keyed by ad id and as a panel in a vertical box, and the two are changed
 * together. The login and files-to-delete dialogs store their answers, in fields or in the params,
 * before calling notifyAll on this frame. A thread waiting on the frame can then read them once it
 * wakes.
 */
package com.ralnoro.ui;

import com.ralnoro.net.Ad;
import com.ralnoro.net.AdManagerPreferences;
import com.ralnoro.net.exception.AdLauncherFrameException;
import com.ralnoro.net.request.AdRequest;
import com.ralnoro.net.request.CheckinRequest;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

/**
 * AdLauncher's main window: the checked-out ads, the ads in transit, the log and the buttons.
 * A worker thread that waits on this frame for the login or files-to-delete dialog is notified
 * when the dialog closes.
 */
public class AdLauncherFrame extends JFrame {
    private final AdLauncherIOBase io;
    /**
     * ConcurrentHashMap lets threads other than the event thread add, look up and remove entries
     * without a lock.
     */
    private final Map<String, AdInTransit> adsInTransit = new ConcurrentHashMap<String, AdInTransit>();

    private final JButton logInButton = new JButton("Log In");
    private final JButton logOutButton = new JButton("Log Out");
    private final JButton checkInButton = new JButton("Check In");
    private final JButton preferencesButton = new JButton("Preferences");
    private final JPanel adsInTransitPanel = new JPanel();
    private final JTextArea logTextArea = new JTextArea(8, 50);
    /**
     * The cells are read-only, so the order id in column 0, which the Check In action reads, can't
     * be edited.
     */
    private final DefaultTableModel checkedOutAdsModel = new DefaultTableModel(new Object[] { "Order Id", "Ad Id" }, 0) {

        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    private final JTable checkedOutAdsTable = new JTable(checkedOutAdsModel);

    private String userName = "";
    private String password = "";
    /**
     * Set on every close of the login dialog, true only when the dialog ended CONFIRMED.
     */
    private boolean loginDialogConfirmed = false;

    public AdLauncherFrame(AdLauncherIOBase io) {
        super("AdLauncher");
        this.io = io;
    }

    /**
     * Builds the window and shows it.
     */
    public void initializeFrame() {
        // Closing the window ends the JVM, so requests still waiting in the queue never run.
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttonPanel.add(logInButton);
        buttonPanel.add(logOutButton);
        buttonPanel.add(checkInButton);
        buttonPanel.add(preferencesButton);

        logInButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                // A new thread per click keeps the mediator's login, with its network call, off
                // the event thread.
                new Thread(io.getMediator()).start();
            }
        });
        logOutButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                // Logging out is queued, so it runs on the worker thread after the requests queued
                // before it. logout clears the session id whatever the server answers, then
                // onLogOut follows.
                io.getQueueManager().addToQueue(new Runnable() {

                    public void run() {
                        io.getSessionManager().logout();
                        io.infoLog("Logged out.");
                        io.onLogOut();
                    }
                });
            }
        });
        checkInButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                // getSelectedRow gives -1 when no row is selected, and then the click does
                // nothing. The view row is used as a model row; no sorter is set here.
                int row = checkedOutAdsTable.getSelectedRow();
                if (row != -1) {
                    // The order id from column 0 goes to io.getAd, and the request is queued with
                    // only the ad id of the Ad it returns. The request's getAdIds then still asks
                    // the server for the order id.
                    Ad ad = io.getAd((String) checkedOutAdsModel.getValueAt(row, 0));
                    io.getQueueManager().addToQueue(new CheckinRequest(ad.getAdId(), AdRequest.IdType.ADID, io));
                }
            }
        });
        preferencesButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                showPreferencesDialog();
            }
        });

        checkedOutAdsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        adsInTransitPanel.setLayout(new BoxLayout(adsInTransitPanel, BoxLayout.Y_AXIS));
        logTextArea.setEditable(false);

        JPanel southPanel = new JPanel(new BorderLayout());
        southPanel.add(adsInTransitPanel, BorderLayout.NORTH);
        southPanel.add(new JScrollPane(logTextArea), BorderLayout.CENTER);

        JScrollPane tableScrollPane = new JScrollPane(checkedOutAdsTable);
        tableScrollPane.setPreferredSize(new Dimension(500, 200));
        getContentPane().add(buttonPanel, BorderLayout.NORTH);
        getContentPane().add(tableScrollPane, BorderLayout.CENTER);
        getContentPane().add(southPanel, BorderLayout.SOUTH);

        updateButtons();
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
    }

    /**
     * Log In only when logged out; Log Out and Check In only when logged in.
     */
    public void updateButtons() {
        boolean loggedIn = io.getSessionManager().isLoggedIn();
        logInButton.setEnabled(!loggedIn);
        logOutButton.setEnabled(loggedIn);
        checkInButton.setEnabled(loggedIn);
    }

    public void logMessage(String msg) {
        logTextArea.append(msg + "\n");
    }

    /**
     * Shows the panel of an ad in transit; AdLauncherFrameException when that ad is in transit
     * already.
     */
    public void createAdInTransit(AdInTransit ait) throws AdLauncherFrameException {
        // A second panel for an ad id already present throws before the map or the panel is
        // touched; revalidate lays out a panel that was added.
        if (adsInTransit.containsKey(ait.getAdId())) {
            throw new AdLauncherFrameException("Order id " + ait.getOrderId() + " is already in transit.");
        }
        adsInTransit.put(ait.getAdId(), ait);
        adsInTransitPanel.add(ait.getSingleAdInTransitPanel());
        adsInTransitPanel.revalidate();
    }

    public AdInTransit getAdInTransit(String adId) {
        return adsInTransit.get(adId);
    }

    public void removeAdInTransit(String adId) {
        // remove gives null for an ad id that isn't in transit, and then nothing changes. repaint
        // clears the area the removed panel covered, which revalidate alone may leave drawn.
        AdInTransit ait = adsInTransit.remove(adId);
        if (ait != null) {
            adsInTransitPanel.remove(ait.getSingleAdInTransitPanel());
            adsInTransitPanel.revalidate();
            adsInTransitPanel.repaint();
        }
    }

    public void populateCheckedOutAdsTable(ArrayList<Ad> ads) {
        // setRowCount(0) drops the old rows, so the table shows exactly the given list; an empty
        // list leaves it empty.
        checkedOutAdsModel.setRowCount(0);
        for (Ad ad : ads) {
            checkedOutAdsModel.addRow(new Object[] { ad.getOrderId(), ad.getAdId() });
        }
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public boolean loginDialogConfirmed() {
        return loginDialogConfirmed;
    }

    /**
     * A failed save is only logged, and the new values still hold in memory for this run.
     */
    private void savePrefs() {
        try {
            io.getPrefs().save();
        } catch (IOException ex) {
            logMessage("Error: failed to save the preferences: " + ex.getMessage());
        }
    }

    /**
     * Shows the login dialog filled from the preferences, keeps what it was closed with, saves
     * the preferences and notifies the thread waiting on this frame.
     */
    public void showLoginDialog() {
        AdManagerPreferences prefs = io.getPrefs();
        LoginDialog loginDialog = new LoginDialog(this, true);
        loginDialog.setURL(prefs.getWebServerURL());
        loginDialog.setUserName(prefs.getUserName());
        loginDialog.setPassword(prefs.getRememberMe() ? prefs.getPassword() : "");
        loginDialog.setRememberMe(prefs.getRememberMe());
        loginDialog.setLocationRelativeTo(this);
        loginDialog.setFocus();
        loginDialog.setVisible(true);

        // These fields are filled even after a cancel, so readers must check loginDialogConfirmed
        // first.
        userName = loginDialog.getUserName();
        password = loginDialog.getPassword();
        loginDialogConfirmed = loginDialog.getCloseStatus() == AdLauncherIOBase.UserCredentials.Status.CONFIRMED;
        prefs.setWebServerURL(loginDialog.getURL());
        prefs.setRememberMe(loginDialog.getRememberMe());
        // Without remember me the saved user name and password are set to "", so the next dialog
        // opens with both fields empty.
        prefs.setUserName(loginDialog.getRememberMe() ? userName : "");
        prefs.setPassword(loginDialog.getRememberMe() ? password : "");
        // Saves on every close, cancel included, so the URL and the remember-me choice are kept
        // even when no login follows.
        savePrefs();
        loginDialog.dispose();

        // notifyAll needs the frame's monitor. Because the results are set first, a thread waiting
        // on the frame sees them once it takes the monitor back.
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * Edits and saves the ad location and whether revisions open after a checkout.
     */
    public void showPreferencesDialog() {
        AdManagerPreferences prefs = io.getPrefs();
        JTextField adLocationField = new JTextField(prefs.getAdLocation(), 30);
        JCheckBox openRevisionsCheckBox = new JCheckBox("Open revisions after checkout", prefs.getOpenRevisionsAfterCheckout());
        JPanel panel = new JPanel(new GridLayout(0, 1));
        panel.add(new JLabel("Ad location:"));
        panel.add(adLocationField);
        panel.add(openRevisionsCheckBox);

        // Cancel, or closing the dialog, keeps the old values and saves nothing.
        if (JOptionPane.showConfirmDialog(this, panel, "Preferences", JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
            // The text is stored as typed, so leaving it empty makes AdDir.getDir throw
            // AdDirNotDefinedException again.
            prefs.setAdLocation(adLocationField.getText());
            prefs.setOpenRevisionsAfterCheckout(openRevisionsCheckBox.isSelected());
            savePrefs();
        }
    }

    /**
     * Lists the files a checkin would delete and puts the Yes or No into the params, then
     * notifies the thread waiting on this frame.
     */
    public void showFilesToDeleteDialog(AdDirCleanupParams params) {
        String msg = "The following files are not used by the ad and will be deleted:\n";
        // TreeSet sorts the paths. An empty map still shows the question, with no file names under
        // it.
        for (String name : new TreeSet<String>(params.getAdFileHash().keySet())) {
            msg += "\n" + name;
        }
        msg += "\n\nContinue with check in?";
        // Any answer but Yes, closing the dialog included, stops the check in.
        params.setContinueCheckin(JOptionPane.showConfirmDialog(this, msg, "Delete Files",
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION);

        synchronized (this) {
            notifyAll();
        }
    }
}
