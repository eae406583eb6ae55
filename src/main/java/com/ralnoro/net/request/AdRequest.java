package com.ralnoro.net.request;

import com.ralnoro.net.AdDir;
import com.ralnoro.net.SessionManager;
import com.ralnoro.net.exception.AdDirNotDefinedException;
import com.ralnoro.net.exception.LoginRequiredException;
import com.ralnoro.net.exception.SessionException;
import com.ralnoro.ui.AdLauncherIOBase;

import java.io.File;

import net.sf.json.JSONObject;

/**
 * Base of the requests that the queue runs for one ad (or for none). It knows the ad by ad id,
 * order id or both, and fills the one it lacks from the server.
 */
public abstract class AdRequest implements Runnable {

	public enum IdType {
		ADID, ORDERID
	}

	private final AdLauncherIOBase eventManager;
	private String adId = "";
	private String orderId = "";

	public AdRequest(int adId, AdLauncherIOBase eventManager) {
		this(String.valueOf(adId), IdType.ADID, eventManager);
	}

	public AdRequest(String orderId, AdLauncherIOBase eventManager) {
		this(orderId, IdType.ORDERID, eventManager);
	}

	public AdRequest(AdLauncherIOBase eventManager) {
		this.eventManager = eventManager;
	}

	public AdRequest(String id, IdType idType, AdLauncherIOBase eventManager) {
		this(eventManager);
		if (idType == IdType.ADID) {
			adId = id;
		} else {
			orderId = id;
		}
	}

	/**
	 * Runs execute(). Login and session problems and an undefined ad location go to their
	 * handlers, any other error to onError.
	 */
	public void run() {
		try {
			execute();
		} catch (LoginRequiredException ex) {
			handleLoginRequiredException();
		} catch (SessionException ex) {
			handleSessionException();
		} catch (AdDirNotDefinedException ex) {
			handleAdDirNotDefinedException();
		} catch (Exception ex) {
			onError(ex.getMessage());
		}
	}

	/**
	 * The work of the request, for requests that use run() as it is.
	 */
	protected void execute() throws Exception {
	}

	/**
	 * Reports an error of execute(); requests with an error callback send it there.
	 */
	protected void onError(String message) {
		eventManager.errorLog(message);
	}

	public AdLauncherIOBase getEventManager() {
		return eventManager;
	}

	public String getAdId() {
		return adId;
	}

	public String getOrderId() {
		return orderId;
	}

	public SessionManager getSessionInfo() {
		return eventManager.getSessionManager();
	}

	/**
	 * Fills the ad id or the order id, whichever is missing, from the server.
	 */
	public void getAdIds() throws Exception {
		if (adId.isEmpty() || orderId.isEmpty()) {
			JSONObject jsonObj = adId.isEmpty() ? getSessionInfo().send("get_ad_ids", "orderId", orderId) : getSessionInfo().send("get_ad_ids", "adId", adId);
			adId = jsonObj.getString("adId");
			orderId = jsonObj.getString("orderId");
		}
	}

	/**
	 * The ad's local folder; AdDirNotDefinedException when no ad location is set.
	 */
	public File getAdDir() throws AdDirNotDefinedException {
		return new AdDir(adId, orderId, eventManager).getDir();
	}

	public void addToQueue(Runnable request) {
		eventManager.getQueueManager().addToQueue(request);
	}

	public void handleLoginRequiredException() {
		eventManager.errorLog("Login required.");
		endSession();
	}

	public void handleSessionException() {
		eventManager.errorLog("The session has expired.");
		endSession();
	}

	private void endSession() {
		getSessionInfo().logout();
		eventManager.onLogOut();
	}

	public void handleAdDirNotDefinedException() {
		eventManager.errorLog("The ad location is not defined.");
		eventManager.showPreferencesDialog();
	}
}
