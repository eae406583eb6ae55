package com.ralnoro.ui;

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
            return;
        }

        AdLauncherIOBase io = adLauncherArgs.isBatch() ? new AdLauncherBatchIOManager() : new AdLauncherFrameIOManager();
        io.setAdLauncherArgs(adLauncherArgs);
        io.setPrefs(new AdManagerPreferences());
        io.setSessionManager(new SessionManager(io));
        io.setQueueManager(new QueueManager());
        io.start();
    }
}
