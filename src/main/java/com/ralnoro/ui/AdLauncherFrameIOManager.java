/*
 * Runs the launcher with a Swing window. start sets the look and feel, then builds the frame on
 * the event thread and only after that starts the mediator thread. Callbacks reach the frame
 * through the event queue. Most use invokeLater and return at once, while panel creation and
 * message dialogs use invokeAndWait. The login and files-to-delete dialogs block the calling
 * thread on the frame's monitor until it is notified. Each ad in transfer is an AdInTransit panel
 * held by the frame and found by ad id, and successful checkouts and checkins queue a list
 * refresh.
 */
package com.ralnoro.ui;

import com.ralnoro.net.AdFile;
import com.ralnoro.net.AdLauncherMediator;
import com.ralnoro.net.exception.AdLauncherFrameException;
import com.ralnoro.net.request.AdRequest;
import com.ralnoro.net.request.AdRevisionsRequest;
import com.ralnoro.net.request.CheckoutRequest;
import com.ralnoro.net.request.RefreshRequest;
import com.ralnoro.util.SCSUtil;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.eclipse.jgit.lib.ProgressMonitor;

public class AdLauncherFrameIOManager extends AdLauncherIOBase {

    private final AdLauncherFrame frame;
    private AdLauncherMediator mediator;

    public AdLauncherFrameIOManager() {
        frame = new AdLauncherFrame(this);
    }

    private static void setLookAndFeel() {
        // The system properties are set before the look and feel is installed, since the Mac
        // menu-bar properties take effect only if set before windows are created. Any failure is
        // printed to standard error and the default look and feel stays.
        try {
            // Mac: use the screen menu bar and name the application menu
            System.setProperty("apple.laf.useScreenMenuBar", "true");
            System.setProperty("com.apple.mrj.application.apple.menu.about.name", "AdLauncher");
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
            System.err.println("Failed to set look and feel:  " + ex.getMessage());
        }
    }

    @Override
    public void start() {
        setLookAndFeel();

        mediator = new AdLauncherMediator(this);

        EventQueue.invokeLater(new Runnable() {

            public void run() {
                frame.initializeFrame();

                // The mediator is started inside the runnable, after initializeFrame, so no
                // mediator callback can reach a frame that is not yet initialized.
                new Thread(mediator).start();
            }
        });
    }

    @Override
    public boolean checkForMainImage() {
        return true;
    }

    private void updateFrameButtons() {
        // Queued to the event thread because Swing components are to be touched only there; the
        // same holds for the other invokeLater helpers.
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                frame.updateButtons();
            }
        });
    }

    private void logToFrame(final String msg) {
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                frame.logMessage(msg);
            }
        });
    }

    private AdInTransit createAdInTransit(final String adId, final String orderId) {
        // The calling thread is captured here, so the thread that asks for the progress monitor is
        // the one the Cancel button interrupts.
        final AdInTransit ait = new AdInTransit(adId, orderId, Thread.currentThread());

        try {
            // invokeAndWait, not invokeLater, so the panel is handed to the frame before this
            // method returns and can be looked up at once. This cannot be called from the event
            // thread itself, where invokeAndWait throws an Error.
            EventQueue.invokeAndWait(new Runnable() {

                public void run() {
                    try {
                        frame.createAdInTransit(ait);
                    } catch (AdLauncherFrameException ex) {
                        // On failure the error is only logged, and the caller still gets the
                        // panel.
                        logToFrame("Failed to create ad in transit " + ex.getMessage());
                    }
                }
            });
        } catch (InterruptedException ex) {
            logToFrame("Interrupted while creating an in transit " + ex.getMessage());
        } catch (InvocationTargetException ex) {
            logToFrame("Invocating target exception while creating an in transit " + ex.getMessage());
        }

        return ait;
    }

    private void setAdInTransitTextAndLog(AdInTransit ait, String text) {
        ait.setText(text);
        // For example, order id A7 and text "Uploading" log "Order Id A7: Uploading".
        logToFrame("Order Id " + ait.getOrderId() + ": " + text);
    }

    @Override
    public boolean getUserLoginCredentials(UserCredentials userCredentials) {
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                frame.showLoginDialog();
            }
        });

        // The calling thread waits on the frame's monitor until it is notified, then reads the
        // name, password and confirmation from the frame. Run on the event thread, this would
        // block the very thread that has to show the dialog. If the wait is interrupted, the
        // current values are still read and returned.
        synchronized (frame) {
            try {
                frame.wait();
            } catch (InterruptedException ex) {
                logToFrame("Interrupted while waiting for login dialog.");
            }
        }

        userCredentials.setUserName(frame.getUserName());
        userCredentials.setPassword(frame.getPassword());
        return frame.loginDialogConfirmed();
    }

    @Override
    public void showPreferencesDialog() {
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                frame.showPreferencesDialog();
            }
        });
    }

    @Override
    public void onLogin() {
        updateFrameButtons();
        
        // Only the ad id argument is checked and the order id is ignored: without an ad id the
        // checked-out list is refreshed, and with one that ad is checked out by ad id.
        String adId = this.getAdLauncherArgs().getAdId();

        if (adId.isEmpty()) {
            getQueueManager().addToQueue(new RefreshRequest(this));
        }
        else {
            getQueueManager().addToQueue(new CheckoutRequest(adId, AdRequest.IdType.ADID, this));
        }
    }

    @Override
    public void onLogOut() {
        updateFrameButtons();
    }

    @Override
    public void infoLog(String msg) {
        logToFrame(msg);
    }

    @Override
    public void errorLog(String msg) {
        logToFrame("Error: " + msg);
    }

    /**
     * Shows the message on the event thread; the calling thread waits until it is closed.
     */
    @Override
    public void showMessageDialog(final String msg) {
        try {
            EventQueue.invokeAndWait(new Runnable() {

                public void run() {
                    JOptionPane.showMessageDialog(frame, msg);
                }
            });
        } catch (InterruptedException ex) {
            logToFrame("Interrupted while showing a message " + ex.getMessage());
        } catch (InvocationTargetException ex) {
            logToFrame("Invocating target exception while showing a message " + ex.getMessage());
        }
    }

    @Override
    public boolean questionDialog(String title, String msg) {
        return SCSUtil.questionDialog(frame, title, msg);
    }

    @Override
    public boolean questionDialog(String title, String msg, String noStr, String yesStr) {
        return SCSUtil.questionDialog(frame, title, msg, noStr, yesStr);
    }

    @Override
    public void onRefreshSuccess() {
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                // getAdList is read on the event thread when the runnable runs, not when the
                // refresh succeeded.
                frame.populateCheckedOutAdsTable(getAdList());
            }
        });
    }

    @Override
    public void createAdProgressMonitor(String adId, String orderId) {
        AdInTransit ait = createAdInTransit(adId, orderId);
        // The bar starts indeterminate until the first sized progress update arrives.
        ait.setIndeterminant(true);
    }

    @Override
    public void updateAdProgressMonitor(String adId, String msg) {
        // Looks up the panel created by createAdProgressMonitor; the text goes to both its label
        // and the log.
        AdInTransit ait = frame.getAdInTransit(adId);
        setAdInTransitTextAndLog(ait, msg);
    }

    @Override
    public ProgressMonitor getAdProgressMonitor(String adId) {
        return frame.getAdInTransit(adId);
    }

    @Override
    public void removeAdProgressMonitor(final String adId) {
        // Removal is queued and done later on the event thread, so the panel may still be found by
        // ad id for a moment after this returns.
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                frame.removeAdInTransit(adId);
            }
        });
    }

    @Override
    public void onCheckoutSuccess(String adId, String orderId, boolean hasMarkup) {
        // The refresh is queued before any revisions request, and revisions are requested only
        // when the preference is on and the checkout has markup.
        getQueueManager().addToQueue(new RefreshRequest(this));

        if (getPrefs().getOpenRevisionsAfterCheckout() && hasMarkup) {
            getQueueManager().addToQueue(new AdRevisionsRequest(adId, orderId, this));
        }

        EventQueue.invokeLater(new Runnable() {

            public void run() {
                frame.toFront();
            }
        });
    }

    @Override
    public void onCheckoutCancel() {
        logToFrame("Checkout canceled.");
    }

    @Override
    public void onCheckoutError(String msg) {
        // showMessageDialog waits for the user to close the dialog, so the log line is queued only
        // afterwards; the other error callbacks follow the same order.
        showMessageDialog(msg);
        logToFrame(msg);
    }

    @Override
    public void onCheckinSuccess() {
        getQueueManager().addToQueue(new RefreshRequest(this));
    }

    @Override
    public void onCheckinError(String msg) {
        showMessageDialog(msg);
        logToFrame(msg);
    }

    @Override
    public void verifyFilesToDelete(final AdDirCleanupParams adDirCleanupParams) {
        HashMap<String, AdFile> adFileHash = adDirCleanupParams.getAdFileHash();

        // With nothing to delete, the checkin continues without a dialog. Otherwise the dialog
        // receives the params object, this method sets no continue flag itself, and the calling
        // thread waits on the frame's monitor as in the login case.
        if (adFileHash == null || adFileHash.isEmpty()) {
            adDirCleanupParams.setContinueCheckin(true);
            return;
        }

        EventQueue.invokeLater(new Runnable() {

            public void run() {
                frame.showFilesToDeleteDialog(adDirCleanupParams);
            }
        });

        synchronized (frame) {
            try {
                frame.wait();
            } catch (InterruptedException ex) {
                logToFrame("Interrupted while waiting for files to delete.");
            }
        }
    }

    @Override
    public void onExportSuccess() {
        // do nothing
    }

    @Override
    public void onExportError(String msg) {
        showMessageDialog(msg);
        logToFrame(msg);
    }

    @Override
    public void onRouteSuccess() {
        // Route, preflight and proof successes are only logged; none of them queues a refresh.
        logToFrame("Ad successfully routed.");
    }

    @Override
    public void onRouteError(String msg) {
        showMessageDialog(msg);
        logToFrame(msg);
    }

    @Override
    public void onPreflightSuccess() {
        logToFrame("Ad successfully sent to preflight.");
    }

    @Override
    public void onPreflightError(String msg) {
        showMessageDialog(msg);
        logToFrame(msg);
    }
    
    @Override
    public void onProofSuccess() {
        logToFrame("Ad successfully sent to proof.");
    }

    @Override
    public void onProofError(String msg) {
        showMessageDialog(msg);
        logToFrame(msg);
    }
}
