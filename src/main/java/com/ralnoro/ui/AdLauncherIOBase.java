package com.ralnoro.ui;

import com.ralnoro.net.Ad;
import com.ralnoro.net.AdLauncherMediator;
import com.ralnoro.net.AdManagerPreferences;
import com.ralnoro.net.Application;
import com.ralnoro.net.ConnectionProfile;
import com.ralnoro.net.QueueManager;
import com.ralnoro.net.SessionManager;

import java.util.ArrayList;

import net.sf.json.JSONObject;

import org.eclipse.jgit.lib.ProgressMonitor;

/**
 * Base class for kiosk specific implementation of AdLauncherInputs and AdLauncherOutputs interface.  
 *
 */
public abstract class AdLauncherIOBase {

	/**
	 * AdLauncherInputs and AdLauncherOutputs class should use this instead of an instance
	 * variable of the same type.
	 */
	private SessionManager  sessionManager;
	
	/**
	 * AdLauncherInputs and AdLauncherOutputs class should use this instead of an instance
	 * variable of the same type.
	 */
	private QueueManager    queueManager;
	
	/**
	 * AdLauncherInputs and AdLauncherOutputs class should use this instead of an instance
	 * variable of the same type.
	 */
	private AdManagerPreferences prefs;
	
	/**
	 * AdLauncherInputs and AdLauncherOutputs class should use this instead of an instance
	 * variable of the same type.
	 */
	private AdLauncherMediator mediator;
	
	/**
	 * AdLauncherInputs class should use this instead of an instance
	 * variable of the same type.
	 */
	private AdLauncherArgs adLauncherArgs;

	/**
	 * AdLauncherIO should maintain this information as an internal variable.
	 */
	private ArrayList<ConnectionProfile> connectionProfileList = null;
	
	/**
	 * AdLauncherIO should maintain this information as an internal variable since its 
	 * the same information will be used multiple times from different places.
	 */
	private ArrayList<Application> appList = null;
	
	/**
	 * AdLauncherIO should maintain this information as an internal variable since its 
	 * the same information will be used multiple times from different places.
	 */
	private ArrayList<Ad> adList = null;
	
	/**
	 * Information about pre-flight cannot be set until runPreflightTask is performed.
	 * For the convenience of other classes, AdLauncherIO classes should track if 
	 * runPreflightTask has ever been performed and track this state internally.
	 */
	private boolean preflightsConfigured = false;

	/**
	 * AdLauncherInputs and AdLauncherOutputs class should use this instead of local JSON object(s)
	 */
	private JSONObject adInquiryParams;
	
	/**
	 * AdLauncherInputs and AdLauncherOutputs class should use this instead of local JSON object
	 */
	private JSONObject routeLocations;
	
	/**
	 * The accessors in this block are final so subclasses share one copy of each collaborator
	 * instead of keeping their own fields.
	 */
	public final SessionManager getSessionManager() {
		return sessionManager;
	}

	public final void setSessionManager(SessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}

	public final QueueManager getQueueManager() {
		return queueManager;
	}

	public final void setQueueManager(QueueManager queueManager) {
		this.queueManager = queueManager;
	}

	public final AdManagerPreferences getPrefs() {
		return prefs;
	}

	public final void setPrefs(AdManagerPreferences prefs) {
		this.prefs = prefs;
	}

	public final AdLauncherMediator getMediator() {
		return mediator;
	}

	public final void setMediator(AdLauncherMediator mediator) {
		this.mediator = mediator;
	}

	public final AdLauncherArgs getAdLauncherArgs() {
		return adLauncherArgs;
	}

	public final void setAdLauncherArgs(AdLauncherArgs adLauncherArgs) {
		this.adLauncherArgs = adLauncherArgs;
	}
	
	/**
	 * Returns the stored list itself, not a copy, so changes made through it are seen by getAd.
	 */
	public final ArrayList<Ad> getAdList() {
		return this.adList;
	}
	
	public final void setAppList(ArrayList<Application> appList) {
		// Stores the caller's list by reference; no copy is made.
		this.appList = appList;
	}

	public final ArrayList<Application> getAppList() {
		return appList;
	}

	/**
	 * Concrete classes that extend AdLauncherIO are free to create a start() function to
	 * do the actual work (e.g. Doing GUI, CLI or both).  Standard instance variables that
	 * it should reference are located in AdLauncherIO, such like sessionManager, queueManager, 
	 * prefs, mediator etc. 
	 */
	public abstract void start();
	
	/**
	 * Check for the existence of a preview/main.jpg file inside the ad directory.
	 * If present, display it to the user (e.g. ask person to view the image and make
	 * sure everything looks ok).
	 * @return  	true						If ad is ok and checkout should continue, otherwise false
	 */
	public abstract boolean checkForMainImage();
	
	/**
	 * Set the ad list
	 * @param ads			ArrayList of Ad objects
	 */
	public void setAdList(ArrayList<Ad> ads) {
		// Stores the caller's list by reference. Passing null is accepted here, but getAd will
		// then throw NullPointerException.
		this.adList = ads;
	}
	
	/**
	 * Return the Ad object associated with orderId.
	 * @param orderId		Order id of the ad
	 * @return				The matching Ad; an IllegalArgumentException is thrown if there is none
	 */
	public Ad getAd(String orderId) {
		// Linear scan in list order, so with duplicate order ids the first match wins. adList must
		// have been set through setAdList first, or this throws NullPointerException. A null
		// orderId matches nothing and falls through to the throw below.
		for(Ad a: adList) {
			if(a.getOrderId().equals(orderId))
				return a;
		}
		
		// No match is reported by exception rather than a null return, so callers never have to
		// null-check the result.
		throw new IllegalArgumentException("Invalid order id: " + orderId);
	}
	
	/**
	 * This method should be called after any pre-flight task has been queued to
	 * signal that we can configure any qc profile data requests.
	 * 
	 * @param preflightsConfigured
	 */
	public void setPreflightsConfigured(boolean preflightsConfigured) {
		// This only records the flag. Nothing in this class sets it to true, so subclasses or
		// callers must do so once a pre-flight task is queued.
		this.preflightsConfigured = preflightsConfigured;
	}

	/**
	 * Return true if any pre-flight task has been queued and false if not.
	 * 
	 * @return true if pre-flights have been configured
	 */
	public boolean getPreflightsConfigured() {
		// Stays false until setPreflightsConfigured(true) is called.
		return preflightsConfigured;
	}
	
	/**
	 * Set adInquiryParams variable
	 * @param adInquiryParams
	 */
	public void setAdInquiryParams(JSONObject adInquiryParams) {
		// Stored by reference, like routeLocations below.
		this.adInquiryParams = adInquiryParams;
	}
	
	/**
	 * Return adInquiryParams variable
	 * @return adInquiryParams
	 */
	public JSONObject getAdInquiryParams() {
		return this.adInquiryParams;
	}
	
	/**
	 * Set routeLocations variable
	 * @param routeLocs
	 */
	public void setRouteLocations(JSONObject routeLocs) {
		// Stored by reference; later changes the caller makes to the JSONObject are visible
		// through getRouteLocations.
		this.routeLocations = routeLocs;
	}
	
	/**
	 * Return routeLocations variable
	 * @return routeLocations
	 */
	public JSONObject getRouteLocations() {
		return this.routeLocations;
	}
	
///////////////////////////////////////////////////////////
// Methods to display information to the user.
//////////////////////////////////////////////////////////	
	/**
	 * Ask the user for user name and password.
	 * @param credentials	To return the user credentials of the user (Warning - if used in a GUI this might prompt for user credentials in EDT)
	 * @return				true						If credentials could be obtained properly
	 *           			false						If there was a problem getting credentials from user
	 */
	public abstract boolean getUserLoginCredentials(UserCredentials credentials);
	
	/**
	 * Inner class to contain login credentials of the user.
	 *
	 */
	public static class UserCredentials {
		/**
		 * How the login dialog was closed.
		 */
		public enum Status { CONFIRMED, CANCELED, SSO }

		private String userName;
		private String password;

		public UserCredentials() {
			// Both fields start as empty strings, so the getters never return null unless a setter
			// is given null.
			userName = "";
			password = "";
		}

		public String getUserName() {
			return this.userName;
		}

		public void setUserName(String userName) {
			this.userName = userName;
		}

		public String getPassword() {
			return this.password;
		}

		public void setPassword(String password) {
			this.password = password;
		}
	}
	
	/**
	 * Display the Preferences for the tool. This might be a dialog
	 * for editing the AdManagerPreferences class or an interface (e.g.
	 * CLI interface that talks to the server to save the same information).
	 */
	public abstract void showPreferencesDialog();
	
	/**
	 * Update internal information about connection profiles.
	 * @param connectionProfileList
	 */
	public final void setConnectionProfileList(ArrayList<ConnectionProfile> connectionProfileList) {
		// Stores the caller's list by reference. getCurrentConnectionProfile iterates it directly,
		// so it must be non-null before that call.
		this.connectionProfileList = connectionProfileList;
	}
	
	/**
	 * Return a list of connection profiles.
	 * @return the connection profile list
	 */
	public ArrayList<ConnectionProfile> getConnectionProfileList() {
		return this.connectionProfileList;
	}
	
	/**
	 * Return the current ConnectionProfile or null if there is no
	 * current profile.
	 * @return the current connection profile, or null
	 */
	final public ConnectionProfile getCurrentConnectionProfile() {
		// prefs must be set before this is called, and getConnectionProfile() must not return
		// null, otherwise the equals call below throws NullPointerException.
		String profileName = prefs.getConnectionProfile();

		// connectionProfileList must be set first or this throws NullPointerException; an empty
		// list falls through and yields null.
		for (ConnectionProfile prof : connectionProfileList) {
			/*
			 * If there is no default profile we just return the first one
			 */
			if (profileName.equals("") || prof.getProfileName().equals(profileName)) {
				return prof;
			}
		}

		// Reached when the list is empty or when a non-empty preferred name matches no profile.
		return null;
	}
	
//////////////////////////////////////////////////////////
// Methods to perform business logic.
//////////////////////////////////////////////////////////	
	/**
	 * This method is called when things need to be initialized
	 * after a new ConnectionProfile is obtained.
	 */
	public abstract void onLogin();
	
	/**
	 * This method is called when a refresh is successful.
	 */
	public abstract void onRefreshSuccess();
	
	/**
	 * Create status information about an ad.  A common use of this
	 * is to use the information from this object to update a 
	 * JProgressBar about an ad.   A subsequent call to getAdProgressMonitor()
	 * for this ad will return the same ProgressMonitor object.
	 * 
	 * @param adId		Ad id of ad
	 * @param orderId	Order id of ad
	 */
	public abstract void createAdProgressMonitor(String adId, String orderId);
	
	/**
	 * Get a ProgressMonitor object to keep track of queued jobs for
	 * a given ad.  If an ad isn't in the queue, then the progress monitor
	 * is "Idle"
	 * 
	 * @param adId      An ad id of ad to get monitor for
	 * @return          A ProgressMonitor object associated with this ad
	 */
	public abstract ProgressMonitor getAdProgressMonitor(String adId);

	/**
	 * Update the state information of the progress monitor of an ad.
	 * @param adId		Ad id of ad
	 * @param state		String that defines state of ad
	 */
	public abstract void updateAdProgressMonitor(String adId, String state);
	
	/**
	 * Remove a ProgressMonitor object associated with adId.  This 
	 * method should be called when an ad doesn't have any more jobs queued.
	 * @param adId		Ad to remove progress monitor from
	 */
	public abstract void removeAdProgressMonitor(String adId);
	
	/**
	 * This method occurs after checkout process is completed and we verify doc id
	 * was added to the database.  It shouldn't occur until then after all of the steps
	 * finish successfully (e.g. checkout, verify against host system etc)
	 * @param adId
	 * @param orderId
	 * @param hasMarkup
	 */
	public abstract void onCheckoutSuccess(String adId, String orderId, boolean hasMarkup);
	
	/**
	 * Run cleanup on the main message pane (on error, abort, etc)
	 */
	public abstract void onCheckoutCancel();
	
	/**
	 * Run cleanup on the main message pane (on error, abort, etc)
	 */
	public abstract void onCheckoutError(String errStr);
	
	/**
	 * This method is called after an ad has been checked in.
	 */
	public abstract void onCheckinSuccess();
	
	/**
	 * This method is called when checking in an ad fails.
	 */
	public abstract void onCheckinError(String message);
	
	/**
	 * This method is called before files are deleted inside an Ad directory. This is a user
	 * prompt opportunity for the GUI to ask the user for verification to delete while the
	 * CLI version of this might check that command line arguments were passed appropriately
	 * to allow deletion.
	 */
	public abstract void verifyFilesToDelete(AdDirCleanupParams params);
	
	/**
	 * This method is called when an export to XML operation is successful. If a GUI version of
	 * this is used, this should display a "Success" message box etc.	
	 * 
	 */							
	public abstract void onExportSuccess();
	
	/**
	 * Display an error message about an export problem to
	 * GUI or CLI components.
	 * 
	 */							
	public abstract void onExportError(String errStr);

	/**
	 * This method is called when a route operation is successful. If a GUI version of
	 * this is used, this should display a "Success" message box etc.	
	 * 
	 */							
	public abstract void onRouteSuccess();
	
	/**
	 * Display an error message about a route problem to
	 * GUI or CLI components.
	 * 
	 */							
	public abstract void onRouteError(String errStr);

	/**
	 * This method is called when a pre-flight operation is successful. If a GUI version of
	 * this is used, this should display a "Success" message box etc.	
	 * 
	 */							
	public abstract void onPreflightSuccess();
	
	/**
	 * Display pre-flight error
	 * 
	 */							
	public abstract void onPreflightError(String errStr);
	
	/**
	 * This method is called when a proof operation is successful. If a GUI version of
	 * this is used, this should display a "Success" message box and so on.	
	 * 
	 */							
	public abstract void onProofSuccess();
	
	/**
	 * Display an error message
	 * 
	 */							
	public abstract void onProofError(String errStr);
	
	/**
	 * This method is called when a user is disconnected from the server both directly and
	 * indirectly.
	 */
	public abstract void onLogOut();
	
///////////////////////////////////////////////////////////
// Methods to display information to the user.
//////////////////////////////////////////////////////////	
	/**
	 * Display an informational message to the user.
	 * @param msg			Message (String to display)
	 */
	public abstract void infoLog(String msg);
	
	/**
	 * This method is a callback to InputTask and OutputTask classes and
	 * is called after work is done.  If work is unsuccessful, this method
	 * should tell the user(s) about it (e.g. this could be logging an error
	 * to the console or 'errorMsg' could contain HTML to send an email message
	 * etc)
	 * 
	 * @param errorMsg		If not null and non-zero, then tell the user an 
	 * 						error has occurred.
	 */
	public abstract void errorLog(String errorMsg);
	
	/**
	 * Display a message to the user that they should know about (e.g.
	 * Someone was scripting an operation)
	 */							
	public abstract void showMessageDialog(String msg);

	/**
	 * Ask a user a question (e.g. "yes" or "no" answer). If a GUI
	 * widget were used, this might be a QuestionDialog. If a CLI widget
	 * were used, this might be a System.Out.println() with a user prompt.
	 * 
	 * If the AdLauncherArgs object is available to the caller of this method
	 * and relies on it, the DEFAULT value should be returned if dialog.
	 * 
	 * @param title
	 * @param msg
	 * @return			 true or false (e.g. yes or no)
	 */
	public abstract boolean questionDialog(String title, String msg);
	
	/**
	 * Ask a user a question (e.g. "yes" or "no" answer). If a GUI
	 * widget were used, this might be a QuestionDialog. If a CLI widget
	 * were used, this might be a System.Out.println() with a user prompt.
	 * 
	 * If the AdLauncherArgs object is available to the caller of this method
	 * and relies on it, the DEFAULT value should be returned if dialog.
	 *  
	 * @param title
	 * @param msg
	 * @param noStr			Text of the answer that returns false
	 * @param yesStr		Text of the answer that returns true
	 * @return			 true or false (e.g. yes or no)
	 */
	public abstract boolean questionDialog(String title, String msg, String noStr, String yesStr);
}
