package com.ralnoro.ui;

import com.ralnoro.net.AdFile;

import java.util.HashMap;

/**
 * The files a checkin would delete, by path, and whether the user lets the checkin go on.
 */
public class AdDirCleanupParams {
    private final HashMap<String, AdFile> adFileHash;
    private boolean continueCheckin = false;

    public AdDirCleanupParams(HashMap<String, AdFile> adFileHash) {
        this.adFileHash = adFileHash;
    }

    public HashMap<String, AdFile> getAdFileHash() {
        return adFileHash;
    }

    public void setContinueCheckin(boolean continueCheckin) {
        this.continueCheckin = continueCheckin;
    }

    public boolean getContinueCheckin() {
        return continueCheckin;
    }
}
