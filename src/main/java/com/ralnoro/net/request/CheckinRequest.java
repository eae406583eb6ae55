/*
 * Runs on the queue's worker thread and checks an ad in, in a fixed order: fill the ids, list the
 * unused files, ask the user, delete, commit, push, then tell the server. The ad's progress
 * monitor is created before this work and removed in finally, so it goes away whether the check in
 * ends, is cancelled or fails.
 */
package com.ralnoro.net.request;

import com.ralnoro.net.AdDir;
import com.ralnoro.net.AdFile;
import com.ralnoro.ui.AdDirCleanupParams;
import com.ralnoro.ui.AdLauncherIOBase;

import java.io.File;

/**
 * Checks an ad in: deletes the files its document no longer uses (once the user agrees),
 * commits and pushes the folder, then releases the checkout on the server.
 */
public class CheckinRequest extends AdRequest {

	public CheckinRequest(String id, IdType idType, AdLauncherIOBase eventManager) {
		super(id, idType, eventManager);
	}

	@Override
	protected void execute() throws Exception {
		getAdIds();
		AdDir adDir = new AdDir(getAdId(), getOrderId(), getEventManager());
		File dir = adDir.getDir();
		getEventManager().infoLog("Checking in order id " + getOrderId() + " (ad id: " + getAdId() + ")");
		getEventManager().createAdProgressMonitor(getAdId(), getOrderId());
		try {
			AdDirCleanupParams params = new AdDirCleanupParams(adDir.getUnusedFiles());
			// The continue flag starts false, so if the dialog never sets it the check in is
			// cancelled.
			getEventManager().verifyFilesToDelete(params);
			if (!params.getContinueCheckin()) {
				getEventManager().infoLog("Check in of order id " + getOrderId() + " canceled.");
				return;
			}
			for (AdFile adFile : params.getAdFileHash().values()) {
				new File(dir, adFile.getName()).delete();
			}
			getEventManager().updateAdProgressMonitor(getAdId(), "Committing changes");
			adDir.commit();
			getEventManager().updateAdProgressMonitor(getAdId(), "Pushing changes");
			adDir.push();
			getEventManager().updateAdProgressMonitor(getAdId(), "Logging check in");
			// The server hears of the check in only after a push that succeeded, so a failed
			// commit or push leaves the ad checked out there.
			getSessionInfo().send("checkin", "adId", getAdId());
			getEventManager().onCheckinSuccess();
		} finally {
			getEventManager().removeAdProgressMonitor(getAdId());
		}
	}

	@Override
	protected void onError(String message) {
		getEventManager().onCheckinError(message);
	}
}
