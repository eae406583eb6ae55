/*
 * Runs the launcher without a window, from the command line. start hands a new mediator to its own
 * thread. After login, onLogin turns the command-line arguments into one queued request when an id
 * is given: either the command's request, or an exit request when the command is missing, unknown
 * or lacks a required argument. The checkout, checkin, export, route, preflight and proof
 * callbacks print the outcome and queue an ExitRequest, with status 0 for success or cancel and 1
 * for an error. Questions are answered yes automatically, files to delete never stop a checkin,
 * and progress goes to JGit text monitors kept per ad id.
 */
package com.ralnoro.ui;

import com.ralnoro.net.AdLauncherMediator;
import com.ralnoro.net.request.AdRequest;
import com.ralnoro.net.request.CheckinRequest;
import com.ralnoro.net.request.CheckoutRequest;
import com.ralnoro.net.request.ExitRequest;
import com.ralnoro.net.request.ExportRequest;
import com.ralnoro.net.request.PreflightRequest;
import com.ralnoro.net.request.RouteRequest;

import java.io.Console;
import java.util.HashMap;

import org.eclipse.jgit.lib.ProgressMonitor;
import org.eclipse.jgit.lib.TextProgressMonitor;

public class AdLauncherBatchIOManager extends AdLauncherIOBase {

    /**
     * Text monitors keyed by ad id. A second create for the same id replaces the first, and a
     * lookup for an id never created returns null.
     */
    private final HashMap<String, TextProgressMonitor> adProgressMap = new HashMap<String, TextProgressMonitor>();
    private AdLauncherMediator mediator;

    @Override
    public void start() {
        // The mediator gets this object so it can call back into the callbacks below; start
        // returns at once while the mediator's thread does the work.
        mediator = new AdLauncherMediator(this);
        new Thread(mediator).start();
    }

    private boolean getUserLoginCredentialsFromConsole(UserCredentials userCredentials) {
        // System.console() is null when the JVM has no interactive console, for example when input
        // or output is redirected, and then no credentials are read here.
        Console console = System.console();

        if (console == null) {
            System.out.println("No console.");
            return false;
        }

        userCredentials.setUserName(console.readLine("User Name:"));
        // readPassword reads without echo and returns characters, which are turned into a String
        // for the credentials object.
        userCredentials.setPassword(new String(console.readPassword("Password:")));

        return true;
    }

    /**
     * Exiting goes through the same request queue as the commands instead of ending the process
     * here.
     */
    private void exitBatchMode(int status) {
        getQueueManager().addToQueue(new ExitRequest(this, status));
    }

    @Override
    public boolean checkForMainImage() {
        return false;
    }

    @Override
    public boolean getUserLoginCredentials(AdLauncherIOBase.UserCredentials userCredentials) {
        // Stored credentials are used only when both conditions hold: the auto-login argument is
        // set and the preferences remember the user. If either is missing, the user is prompted on
        // the console.
        if (this.getAdLauncherArgs().isAutoLogin() && this.getPrefs().getRememberMe()) {
            userCredentials.setUserName(this.getPrefs().getUserName());
            userCredentials.setPassword(this.getPrefs().getPassword());

            return true;
        } else {
            return getUserLoginCredentialsFromConsole(userCredentials);
        }
    }

    @Override
    public void showPreferencesDialog() {
        System.out.println("AdLauncher preferences are not configured, please run this application in GUI mode to configure.");
    }

    @Override
    public void onLogin() {
        AdRequest.IdType idType = null;
        String id = null;

        // The ad id wins, so when both ids are given the order id is ignored. When neither is
        // given, nothing is queued and no exit is requested.
        if (!this.getAdLauncherArgs().getAdId().isEmpty()) {
            id = this.getAdLauncherArgs().getAdId();
            idType = AdRequest.IdType.ADID;
        } 
        else if (!this.getAdLauncherArgs().getOrderId().isEmpty()) {
            id = this.getAdLauncherArgs().getOrderId();
            idType = AdRequest.IdType.ORDERID;
        }

        if (id == null || idType == null) {
            return;
        }
         
            String command = getAdLauncherArgs().getCommand();

            // An empty command queues an exit with status 1, and the else-if chain keeps any other
            // request from being queued.
            if (command.isEmpty()) {
                System.out.println("Argument '-command' is reuqired when running in batch mode.");
                exitBatchMode(1);
            }
            else if (command.equals("checkout")) {
                getQueueManager().addToQueue(new CheckoutRequest(id, idType, this));
            }
            else if (command.equals("checkin")) {
                getQueueManager().addToQueue(new CheckinRequest(id, idType, this));
            }
            else if (command.equals("export")) {
                // Export also needs a delivery method; without one the run exits with status 1
                // before any request is queued.
                String deliveryMethod = this.getAdLauncherArgs().getDeliveryMethod();
                if (deliveryMethod.isEmpty()) {
                    System.out.println("Argument '-deliverymethod' is required when using command 'export'.");
                    exitBatchMode(1);
                    return;
                }
                getQueueManager().addToQueue(new ExportRequest(id, idType, deliveryMethod, this));
            }
            else if (command.equals("preflight")) {
                getQueueManager().addToQueue(new PreflightRequest(id, idType, this));
            }
            else if (command.equals("route")) {
                // Each non-empty route target increments the count and overwrites the type and id.
                // The check below allows exactly one target, so a user id and a station id
                // together give 2 and an exit with status 1.
                int numRoutesSupplied = 0;
                RouteRequest.RouteType routeType = null;
                String routeId = "";

                String userId = this.getAdLauncherArgs().getUserId();
                String groupId = this.getAdLauncherArgs().getGroupId();
                String stationId = this.getAdLauncherArgs().getStationId();

                if (!userId.isEmpty()) {
                    numRoutesSupplied++;
                    routeType = RouteRequest.RouteType.USER;
                    routeId = userId;
                }

                if (!groupId.isEmpty()) {
                    numRoutesSupplied++;
                    routeType = RouteRequest.RouteType.GROUP;
                    routeId = groupId;
                }

                if (!stationId.isEmpty()) {
                    numRoutesSupplied++;
                    routeType = RouteRequest.RouteType.STATION;
                    routeId = stationId;
                }

                if (numRoutesSupplied != 1) {
                    System.out.println("Exactly one of '-userid', '-groupid', or '-stationid' is required when using command 'route'.");
                    exitBatchMode(1);
                    return;
                }

                getQueueManager().addToQueue(new RouteRequest(id, idType, routeType, routeId, false, false, this));
            }
            else {
                // Any other command string ends the run with status 1; the comparisons above are
                // case-sensitive, so "Checkout" lands here.
                System.out.println("Unrecognized command " + command);
                exitBatchMode(1);
            }
    }

    @Override
    public void onLogOut() {
        System.out.println("Logged out.");
    }

    @Override
    public void infoLog(String msg) {
        System.out.println(msg);
    }

    @Override
    public void errorLog(String msg) {
        System.out.println("Error: " + msg);
    }

    @Override
    public void showMessageDialog(String msg) {
        System.out.println(msg);
    }

    @Override
    public boolean questionDialog(String title, String msg) {
        System.out.println(title);
        System.out.println(msg);
        System.out.println("Automatically responding yes to continue.");
        // Prints the question and returns true, so every yes/no prompt continues unattended.
        return true;
    }

    @Override
    public boolean questionDialog(String title, String msg, String noStr, String yesStr) {
        System.out.println(title);
        System.out.println(msg);
        // Names the caller's yes label, so yesStr "Overwrite" prints "Automatically responding
        // Overwrite to continue.", and still returns true.
        System.out.println("Automatically responding " + yesStr + " to continue.");
        return true;
    }

    @Override
    public void onRefreshSuccess() {
        // do nothing because we do not show a list of checked out ads in batch mode
    }

    @Override
    public void createAdProgressMonitor(String adId, String orderId) {
        // The order id is not used; only the ad id keys the monitor.
        adProgressMap.put(adId, new TextProgressMonitor());
    }

    @Override
    public ProgressMonitor getAdProgressMonitor(String adId) {
        return adProgressMap.get(adId);
    }

    @Override
    public void updateAdProgressMonitor(String adId, String msg) {
        // The message is printed on its own; adId is not used and the monitor in the map is left
        // unchanged.
        System.out.println(msg);
    }

    @Override
    public void removeAdProgressMonitor(String adId) {
        adProgressMap.remove(adId);
    }

    @Override
    public void onCheckoutSuccess(String adId, String orderId, boolean hasMarkup) {
        System.out.println("Checkout completed successfully.");
        // A successful checkout ends the run with status 0.
        exitBatchMode(0);
    }

    @Override
    public void onCheckoutCancel() {
        System.out.println("Checkout canceled.");
        // A cancelled checkout also exits with status 0, not 1.
        exitBatchMode(0);
    }

    @Override
    public void onCheckoutError(String msg) {
        System.out.println(msg);
        // Each error callback here and below prints the message and queues an exit with status 1.
        exitBatchMode(1);
    }

    @Override
    public void onCheckinSuccess() {
        System.out.println("Checkin completed successfully.");
        exitBatchMode(0);
    }

    @Override
    public void onCheckinError(String msg) {
        System.out.println(msg);
        exitBatchMode(1);
    }

    @Override
    public void verifyFilesToDelete(AdDirCleanupParams adDirCleanupParams) {
        // batch mode does not ask the user; checkin always continues
        adDirCleanupParams.setContinueCheckin(true);
    }

    @Override
    public void onExportSuccess() {
        System.out.println("Export completed successfully.");
        exitBatchMode(0);
    }

    @Override
    public void onExportError(String msg) {
        System.out.println(msg);
        exitBatchMode(1);
    }

    @Override
    public void onRouteSuccess() {
        System.out.println("Route completed successfully.");
        exitBatchMode(0);
    }

    @Override
    public void onRouteError(String msg) {
        System.out.println(msg);
        exitBatchMode(1);
    }

    @Override
    public void onPreflightSuccess() {
        System.out.println("Preflight command completed successfully.");
        exitBatchMode(0);
    }

    @Override
    public void onPreflightError(String msg) {
        System.out.println(msg);
        exitBatchMode(1);
    }
    
    @Override
    public void onProofSuccess() {
        System.out.println("Ad successfully sent to proof.");
        exitBatchMode(0);
    }

    @Override
    public void onProofError(String msg) {
        System.out.println(msg);
        exitBatchMode(1);
    }
}
