/*
 * Parses the command line, picks the console or window IO manager, and gives it preferences,
 * session manager and queue manager before start(). A bad argument prints its message and exits
 * with status 1.
 */
package com.ralnoro.ui;

import com.ralnoro.net.AdLauncherServer;
import com.ralnoro.net.AdManagerPreferences;
import com.ralnoro.net.QueueManager;
import com.ralnoro.net.SessionManager;

/**
 * The start: AdLauncher's window, or with -batch the console.
 */
public class AdLauncher {

    public static void main(String[] args) {
        AdLauncherArgs adLauncherArgs;
        try {
            adLauncherArgs = new AdLauncherArgs(args);
        } catch (IllegalArgumentException ex) {
            System.out.println(ex.getMessage());
            System.exit(1);
            // The compiler cannot tell that System.exit never returns, so this return keeps
            // adLauncherArgs definitely assigned below.
            return;
        }

        AdLauncherIOBase io = adLauncherArgs.isBatch() ? new AdLauncherBatchIOManager() : new AdLauncherFrameIOManager();
        io.setAdLauncherArgs(adLauncherArgs);
        io.setPrefs(new AdManagerPreferences());
        io.setSessionManager(new SessionManager(io));
        io.setQueueManager(new QueueManager());
        if (!adLauncherArgs.isBatch()) {
            // lets the ad server's web pages ask this AdLauncher to check an ad out
            try {
                // A failure to start the server is only logged, so the window still opens.
                new AdLauncherServer(io).start();
            } catch (Exception ex) {
                io.errorLog("Failed to start the launcher server: " + ex.getMessage());
            }
        }
        io.start();
    }
}
