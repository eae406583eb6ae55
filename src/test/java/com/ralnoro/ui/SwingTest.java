/*
 * Runs the launcher end to end in one JVM. startProgram writes preferences under a home folder
 * inside standIn.dir, calls AdLauncher.main with -adid 1002 and keeps the window it opens. The
 * tests then run in name order as one session against that shared frame and the ad folder. Each
 * step drives Swing through click and checks results by polling with Poll, because the program
 * answers on its own threads. Tests rely on state that earlier ones leave behind, such as the
 * login, the checked-out ads and the saved preferences, so they cannot run alone or reordered.
 */
package com.ralnoro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralnoro.StandIn;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.java_websocket.client.DefaultSSLWebSocketClientFactory;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The Swing program, started as a user starts it with -adid, and driven through its window and
 * dialogs against the ad server stand-in. The steps follow each other as one user's session.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SwingTest {
    /**
     * Created once in startProgram, shared by every test, and stopped in stopStandIn.
     */
    private static StandIn standIn;
    /**
     * Given to the program as user.home, so its preferences land in
     * home/.adlauncher/preferences.properties, which prefs reads back.
     */
    private static File home;
    /**
     * The ad location the preferences point to; each checked-out ad appears here as a folder named
     * by its order id, holding ad.txt.
     */
    private static File ads;
    /**
     * The window from the first start; every later find on frame searches it, including after the
     * second start in test f.
     */
    private static AdLauncherFrame frame;

    /** A condition that a test waits for, for up to 20 seconds. */
    private abstract static class Poll {
        /**
         * Called every 100 ms until it returns true; an exception it throws ends the wait at once.
         */
        abstract boolean done() throws Exception;

        void await(String what) throws Exception {
            // 200 tries of 100 ms give the 20 second limit; time spent inside done is not counted,
            // so the real wait can be longer.
            for (int i = 0; i < 200; i++) {
                if (done()) {
                    return;
                }
                Thread.sleep(100);
            }
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    @BeforeClass
    public static void startProgram() throws Exception {
        standIn = new StandIn();
        home = new File(standIn.dir, "home");
        ads = new File(standIn.dir, "ads");
        // Writes the ad location, user name designer, password secret and a false flag; test a
        // expects the login dialog to show this user name with an empty password.
        standIn.writePrefs(home, ads.getPath(), "designer", "secret", false);
        // The ad id 1002 given here is what tests b and e find checked out after each login.
        frame = (AdLauncherFrame) start("-adid", "1002");
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.stop();
    }

    /** Starts the program as main does and returns its new window. */
    private static Frame start(String... args) throws Exception {
        // Frames that exist before the call, so a window left by an earlier start is not taken for
        // the new one.
        final List<Frame> before = Arrays.asList(Frame.getFrames());
        String userHome = System.getProperty("user.home");
        // Restored right after main returns, so only reads made during main see the test home.
        System.setProperty("user.home", home.getPath());
        AdLauncher.main(args);
        System.setProperty("user.home", userHome);
        final Frame[] started = new Frame[1];
        // main may return before its window shows, so the test polls for a new showing frame.
        new Poll() {
            boolean done() {
                for (Frame f : Frame.getFrames()) {
                    // If more than one new frame shows, the last one in getFrames order is kept.
                    if (f.isShowing() && !before.contains(f)) {
                        started[0] = f;
                    }
                }
                return started[0] != null;
            }
        }.await("the window");
        return started[0];
    }

    private static Properties prefs() throws Exception {
        Properties props = new Properties();
        // Read afresh on each call, so assertions see what the program saved last.
        FileInputStream in = new FileInputStream(new File(home, ".adlauncher/preferences.properties"));
        props.load(in);
        in.close();
        return props;
    }

    /**
     * Depth-first search that returns the first descendant of the given type; the root itself is
     * never tested. With a text, buttons match on their label and other components on getName; a
     * null text matches any component of the type. Returns null when nothing matches, which test b
     * uses to see that a label is gone.
     */
    private static <T extends Component> T find(Container root, Class<T> type, String text) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && (text == null || text.equals(c instanceof AbstractButton
                    ? ((AbstractButton) c).getText() : c.getName()))) {
                return type.cast(c);
            }
            T found = c instanceof Container ? find((Container) c, type, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The showing dialog whose message contains the text, or whose title or class is it. */
    private static JDialog dialog(final String message) throws Exception {
        final JDialog[] dialog = new JDialog[1];
        new Poll() {
            boolean done() {
                for (Window w : Window.getWindows()) {
                    // Each window is searched for an option pane, so plain message dialogs can be
                    // matched by their message text.
                    JOptionPane pane = find(w, JOptionPane.class, null);
                    // The first showing dialog that matches wins. Matching on the simple class
                    // name finds the program's own dialogs, such as LoginDialog; String.valueOf
                    // turns a non-string message into text before contains.
                    if (w instanceof JDialog && w.isShowing() && (w.getClass().getSimpleName().equals(message)
                            || ((JDialog) w).getTitle().equals(message)
                            || pane != null && String.valueOf(pane.getMessage()).contains(message))) {
                        dialog[0] = (JDialog) w;
                        return true;
                    }
                }
                return false;
            }
        }.await("a dialog with " + message);
        return dialog[0];
    }

    /** Clicks a button, and returns once the click has run or a modal dialog it opened shows. */
    private static void click(Container root, String text) throws Exception {
        final AbstractButton button = find(root, AbstractButton.class, text);
        // doClick runs later on the event thread, so a modal dialog it opens blocks that event and
        // not the test thread.
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                button.doClick();
            }
        });
        // Returns once the queue reaches this empty task: after the click has finished or, when
        // the click opened a modal dialog, once that dialog's event loop runs it.
        EventQueue.invokeAndWait(new Runnable() {

            public void run() {
            }
        });
    }

    /**
     * Log In is enabled only when logged out; Log Out and Check In are enabled only when logged
     * in.
     */
    private static void awaitButtons(final boolean loggedIn) throws Exception {
        new Poll() {
            boolean done() {
                return find(frame, AbstractButton.class, "Log In").isEnabled() != loggedIn
                        && find(frame, AbstractButton.class, "Log Out").isEnabled() == loggedIn
                        && find(frame, AbstractButton.class, "Check In").isEnabled() == loggedIn;
            }
        }.await("the buttons of " + (loggedIn ? "a logged in user" : "a logged out user"));
    }

    /**
     * orderIds is the first column of each row joined by single spaces, for example "5002 5009"
     * for two rows; an empty table matches "".
     */
    private static void awaitTable(final String orderIds) throws Exception {
        final JTable table = find(frame, JTable.class, null);
        new Poll() {
            boolean done() {
                String shown = "";
                for (int row = 0; row < table.getRowCount(); row++) {
                    shown += table.getValueAt(row, 0) + " ";
                }
                return shown.trim().equals(orderIds);
            }
        }.await("checked-out ads " + orderIds);
    }

    private static void selectRow(final int row) throws Exception {
        EventQueue.invokeAndWait(new Runnable() {

            public void run() {
                // Runs on the event thread because it changes the selection, which the later Check
                // In clicks act on.
                find(frame, JTable.class, null).setRowSelectionInterval(row, row);
            }
        });
    }

    /**
     * Fills the dialog and clicks Login, then returns without waiting for the server; callers poll
     * the buttons or the next dialog instead.
     */
    private static LoginDialog logIn(String password, boolean remember) throws Exception {
        LoginDialog loginDialog = (LoginDialog) dialog("LoginDialog");
        loginDialog.setURL(standIn.url);
        loginDialog.setUserName("designer");
        loginDialog.setPassword(password);
        loginDialog.setRememberMe(remember);
        click(loginDialog, "Login");
        return loginDialog;
    }

    @Test
    public void a_startShowsLoginChecksUrlCancelsAndLogsIn() throws Exception {
        // The dialog shows on its own at start, filled from the preferences written in
        // startProgram.
        LoginDialog loginDialog = (LoginDialog) dialog("LoginDialog");
        assertEquals(standIn.url, loginDialog.getURL());
        assertEquals("designer", loginDialog.getUserName());
        assertEquals("", loginDialog.getPassword());

        // A URL that cannot be parsed is refused with a message before any request, so the dialog
        // stays open and the StandIn log holds no login.
        loginDialog.setURL("no url");
        click(loginDialog, "Login");
        click(dialog("Invalid URL."), "OK");
        assertTrue(loginDialog.isShowing());
        // Cancel leaves the user logged out.
        click(loginDialog, "Cancel");
        awaitButtons(false);
        assertFalse(standIn.log().contains("login"));

        click(frame, "Log In");
        // Remember set to true is why test b finds the user name and password saved in the
        // preferences.
        logIn("secret", true);
        awaitButtons(true);
    }

    @Test
    public void b_adIdAtStartIsCheckedOutInTransitWithItsLockQuestion() throws Exception {
        // The -adid checkout first shows the ad as in transit under a label named by its id and
        // asks whether to take an ad that is in markup.
        JDialog question = dialog("is currently in markup mode by:\n\nEve Editor");
        assertEquals("Ad In Markup...", question.getTitle());
        assertEquals("Checking ad lock status", find(frame, JLabel.class, "singleAdInTransitLabel_1002").getText());
        click(question, "Yes");
        // After Yes, the table lists order ids 5002 and 5009 and the in-transit label is removed.
        awaitTable("5002 5009");
        assertTrue(new File(ads, "5002/ad.txt").exists());
        assertTrue(find(frame, JLabel.class, "singleAdInTransitLabel_1002") == null);
        assertEquals("designer", prefs().getProperty("userName"));
        assertEquals("secret", prefs().getProperty("password"));
    }

    @Test
    public void c_checkInAsksBeforeDeletingUnusedFiles() throws Exception {
        File dir = new File(ads, "5002");
        // Lists the files the ad uses; notes.txt in the same folder is not listed, so check in
        // offers to delete it.
        Files.write(new File(dir, "filesused.txt").toPath(), "ad.txt\nart/logo.txt\n".getBytes(StandardCharsets.UTF_8));
        selectRow(0);
        click(frame, "Check In");
        // No cancels the whole check in, so notes.txt is kept and the log reports the cancel.
        click(dialog("will be deleted:\n\nnotes.txt\n"), "No");
        new Poll() {
            boolean done() {
                return find(frame, JTextArea.class, null).getText().contains("Check in of order id 5002 canceled.");
            }
        }.await("the canceled check in");
        assertTrue(new File(dir, "notes.txt").exists());

        click(frame, "Check In");
        // Row 0 is still selected, so the second try deletes notes.txt and removes order 5002 from
        // the table.
        click(dialog("will be deleted:\n\nnotes.txt\n"), "Yes");
        awaitTable("5009");
        assertFalse(new File(dir, "notes.txt").exists());
    }

    @Test
    public void d_preferencesAreSavedAndOpenWhenTheAdLocationIsMissing() throws Exception {
        click(frame, "Preferences");
        JDialog preferences = dialog("Preferences");
        // The empty ad location is saved as is; the checkbox sets openRevisionsAfterCheckout,
        // which makes the revisions dialog show in test f.
        find(preferences, JTextField.class, null).setText("");
        find(preferences, JCheckBox.class, null).setSelected(true);
        click(preferences, "OK");
        assertEquals("", prefs().getProperty("adLocation"));
        assertEquals("true", prefs().getProperty("openRevisionsAfterCheckout"));

        // With no ad location set, Check In opens the preferences dialog instead, and the location
        // entered there is saved back; order 5009 stays checked out.
        selectRow(0);
        click(frame, "Check In");
        preferences = dialog("Preferences");
        find(preferences, JTextField.class, null).setText(ads.getPath());
        click(preferences, "OK");
        assertEquals(ads.getPath(), prefs().getProperty("adLocation"));
    }

    @Test
    public void e_logOutEndsTheSessionAndLogInStartsAnother() throws Exception {
        click(frame, "Log Out");
        awaitButtons(false);
        // The StandIn log records the logout request with its result.
        assertTrue(standIn.log().contains("logout -> true"));

        click(frame, "Log In");
        // The password remembered in test a is filled in again.
        assertEquals("secret", ((LoginDialog) dialog("LoginDialog")).getPassword());
        // Logging in with remember set to false clears the saved user name and password, which are
        // checked after the question below.
        logIn("secret", false);
        awaitButtons(true);
        // the start's -adid is checked out again; this time the question is declined
        click(dialog("is currently in markup mode by:"), "No");
        assertEquals("", prefs().getProperty("userName"));
        assertEquals("", prefs().getProperty("password"));
    }

    @Test
    public void f_revisionsShowAfterCheckoutOfAnAdWithMarkup() throws Exception {
        // The returned window is not kept; its login and revision dialogs are found through
        // dialog, which searches every window.
        start("-adid", "1007");
        logIn("secret", false);
        // Shows because test d turned on openRevisionsAfterCheckout.
        JDialog revisions = dialog("Revisions of order id 5007:\nRev 1: headline changed by Eve Editor");
        click(revisions, "OK");
        assertTrue(new File(ads, "5007/ad.txt").exists());
    }

    @Test
    public void g_webPageAsksTheLauncherServerForACheckout() throws Exception {
        // Trusts the certificates in the keystore resource, so the TLS handshake with the
        // launcher's server on localhost:12302 can succeed.
        KeyStore keyStore = KeyStore.getInstance("JKS");
        keyStore.load(getClass().getResourceAsStream("/com/ralnoro/net/cert/keystore.jks"), "adlauncher".toCharArray());
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, trustManagerFactory.getTrustManagers(), null);
        // Replies arrive on the client's own thread, so they are handed over through a blocking
        // queue.
        final BlockingQueue<String> replies = new LinkedBlockingQueue<String>();
        WebSocketClient client = new WebSocketClient(new URI("wss://localhost:12302")) {

            public void onOpen(ServerHandshake handshake) {
            }

            public void onMessage(String message) {
                replies.add(message);
            }

            public void onClose(int code, String reason, boolean remote) {
            }

            public void onError(Exception ex) {
            }
        };
        client.setWebSocketFactory(new DefaultSSLWebSocketClientFactory(ctx));
        assertTrue(client.connectBlocking());
        // The first message gets no reply; the queue holds only "1001", as the later assertNull
        // confirms. A valid id is echoed back and starts a checkout.
        client.send("5001; drop");
        client.send("1001");
        assertEquals("1001", replies.poll(10, TimeUnit.SECONDS));
        // 5007 is held since the second start's checkout
        awaitTable("5001 5007 5009");
        assertTrue(new File(ads, "5001/ad.txt").exists());
        client.closeBlocking();
        assertNull(replies.poll());

        final JTextArea log = find(frame, JTextArea.class, null);
        new Poll() {
            boolean done() {
                return log.getText().contains("connection closed");
            }
        }.await("the closed connection in the log");
        // The log lines keep the order the server saw: the connection, the refused text, then the
        // checkout request.
        assertTrue(log.getText().contains("new connection\nreceived invalid ad id 5001; drop\nreceived request to checkout 1001"));
    }
}
