/*
 * Checks out one ad: it asks the server for the ad's lock status, clones the ad locally, offers to
 * pull in updated artwork, and then records the checkout on the server. Both the status query and
 * the checkout call return the same JSON shape, which checkLockStatus turns into OK, FORCE or
 * CANCEL, asking the user when another person holds the ad. run owns the sequence and creates the
 * ad's progress monitor before any updates. It reports the outcome to the event manager and
 * removes the monitor in its finally block. A cancel from the progress monitor hides errors and
 * deletes an ad folder that this request created.
 */
package com.ralnoro.net.request;

import com.ralnoro.net.AdDir;
import com.ralnoro.net.JSONReplyManager;
import com.ralnoro.net.exception.AdDirNotDefinedException;
import com.ralnoro.net.exception.ErrorMessageException;
import com.ralnoro.net.exception.LoginRequiredException;
import com.ralnoro.net.exception.SessionException;
import com.ralnoro.ui.AdLauncherIOBase;
import com.ralnoro.util.SCSUtil;
import com.ralnoro.util.URLBuilder;

import java.text.ParseException;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.ProgressMonitor;

public class CheckoutRequest extends AdRequest implements Runnable 
{
	
	/**
	 * OK means free to check out, FORCE means the user agreed to check out over another user's
	 * claim, and CANCEL stops the checkout without an error.
	 */
	private enum LockStatus
	{
		OK, FORCE, CANCEL
	}
	
	/**
	 * Set only from a successful, unflagged lock-status reply; passed on to onCheckoutSuccess.
	 */
	private boolean hasMarkup = false;
	/**
	 * Records whether the ad folder existed before this request cloned it, so that a cancelled
	 * checkout deletes only a folder it created.
	 */
	private boolean cloneExists = false;
	
	/**
	 * Created in run; every later step on the local copy goes through it.
	 */
	private AdDir adDir;
	
	/**
	 * Shared by both lock-status calls of one request. Set only once the user has agreed.
	 */
	private boolean showedModalDialog = false;
	
	public CheckoutRequest(int adId, AdLauncherIOBase eventManager)
	{
		super(adId, eventManager);
	}
	
	public CheckoutRequest(String orderId, AdLauncherIOBase eventManager)
	{
		super(orderId, eventManager);
	}
	
	public CheckoutRequest(AdLauncherIOBase eventManager)
	{
		super(eventManager);
	}
	
	public CheckoutRequest(String id, AdRequest.IdType idType, AdLauncherIOBase eventManager)
	{
		super(id, idType, eventManager);
	}
	
	/**
	 * Throws an Exception whose message run passes to onCheckoutError when the ad cannot be
	 * checked out, and otherwise returns the user's choice. Dialogs are shown only for the error
	 * codes below and for warning or locked replies.
	 */
	private LockStatus checkLockStatus(JSONReplyManager replyManager, JSONObject jsonObj)
                throws ParseException, Exception
        {
            boolean isWarning = jsonObj.optBoolean("isWarning", false);
            boolean isLocked = jsonObj.optBoolean("isLocked", false);
            if (!replyManager.getResponse())
            {
                // A failed reply with this code carries either proof details or a list of checkout
                // holders, and the proof case is tried first.
                if (replyManager.getMessage().equals("ERROR_PROOFNOLOCK"))
                {
                    String proofUserName = jsonObj.optString("userName");
                    String proofDateTime = SCSUtil.formatDate(jsonObj.optString("dateTime"));
                    JSONObject checkOutInfo = jsonObj.optJSONObject("checkoutInfo");
                    // Both the user name and the formatted date must be non-empty for the proof
                    // message; otherwise the checkout list is tried.
                    if (proofUserName != null && !proofUserName.equals("") && !proofDateTime.equals(""))
                    {
                            String message = "Ad " + getOrderId() + 
                                    " is currently being proofed by " + proofUserName + 
                                    " at " + proofDateTime;
                            if (getSessionInfo().canForceCheckOut())
                            {
                                    message += "\nWould you like to force check out?";
                                    if (getEventManager().questionDialog("Ad Locked...", message))
                                    {
                                            return LockStatus.FORCE;
                                    }
                                    else
                                    {
                                            return LockStatus.CANCEL;
                                    }
                            }
                            else
                            {
                                    message += "\nIt cannot be checked out at this time.";
                                    throw new Exception(message);
                            }
                    }
                    else if (checkOutInfo != null)
                    {
                        // The checkout users are listed in the order the server sent them.
                        JSONArray users = checkOutInfo.getJSONArray("users");
                        String message = "Ad " + getOrderId() +
                                " is currently checked out by the following users:\n";
                        for (int i=0; i<users.size(); i++)
                        {
                            JSONObject user = users.getJSONObject(i);
                            String fullUserName = user.getString("userName");
                            String userName = user.getString("userLogin");
                            // A user with an empty full name is shown by login instead.
                            String msgUserName = fullUserName.equals("") ? userName : fullUserName;
                            String dateTime = SCSUtil.formatDate(user.getString("checkoutTime"));
                            message += "\n" + msgUserName + " on " + dateTime;
                        }
                        message += "\n\nContinue with check out?";
                        if (getEventManager().questionDialog("Ad Checked Out...", message))
                        {
                            return LockStatus.FORCE;
                        }
                        else
                        {
                            return LockStatus.CANCEL;
                        }
                    }
                    else 
                    {
                            throw new Exception("Server returned ERROR_PROOFNOLOCK with no lock info.");
                    }
                }
                else if (replyManager.getMessage().equals("ERROR_NO_ACTION_EXPIRED"))
                {
                        // An expired ad is never checked out; agreeing only queues a CopyRequest,
                        // and CANCEL is returned either way.
                        String message = "Ad " + getOrderId() +
                                        " is expired.  Would you like to make a copy?";
                        if (getEventManager().questionDialog("Ad Expired...", message))
                        {
                                CopyRequest copyRequest = new CopyRequest(getOrderId(), getEventManager());
                                addToQueue(copyRequest);
                        }
                        return LockStatus.CANCEL;
                }
                else
                {
                        // Any other failure code stops the checkout with the server's translated
                        // message.
                        throw new Exception("Error:  " + replyManager.getTranslatedMessage());
                }
            }
            else if (!isWarning && !isLocked)
            {
                // hasMarkup is read only from this free-and-clear case and otherwise keeps its
                // previous value.
                hasMarkup = jsonObj.optBoolean("hasMarkup", false);
                return LockStatus.OK;
            }
            else
            {								
                String userName = jsonObj.optString("userName");
                // A hard lock can be overridden only by users allowed to force a checkout; others
                // get an exception. A warning without a lock just asks whether to continue.
                if (isLocked)
                {
                        String message = "Ad " + getOrderId() + 
                                            " is currently locked in markup mode by:\n\n" + userName;
                        if (getSessionInfo().canForceCheckOut())
                        {
                                message += "\n\nWould you like to force check out?";
                                // The dialog is shown at most once per request; a repeat of the
                                // lock after the user agreed carries on with that answer.
                                if (showedModalDialog || getEventManager().questionDialog("Ad In Markup...", message))
                                {
                                        showedModalDialog = true;
                                        return LockStatus.FORCE;
                                }
                                else
                                {
                                        return LockStatus.CANCEL;
                                }
                        }
                        else
                        {
                                message += "\n\nIt cannot be checked out at this time.";
                                throw new Exception(message);
                        }
                }
                else
                {
                    // A warning without a lock asks every user, whether or not they may force a
                    // checkout.
                    String message = "Ad " + getOrderId() + 
                                    " is currently in markup mode by:\n\n" + userName + 
                                    "\n\nContinue with check out?";
                    if (showedModalDialog || getEventManager().questionDialog("Ad In Markup...", message))
                    {
                            showedModalDialog = true;
                            return LockStatus.FORCE;
                    }
                    else
                    {
                            return LockStatus.CANCEL;
                    }
                }
            }
	}
	
	/**
	 * Queries get_ad_lock_status before anything is cloned; its result decides whether run goes on
	 * and whether the later checkout ignores existing holders.
	 */
	private LockStatus checkLockStatus() throws LoginRequiredException, 
			SessionException, Exception 
	{
		final URLBuilder urlBuilder = new URLBuilder(getSessionInfo(), "get_ad_lock_status");
                urlBuilder.addParam("adId", getAdId());
                JSONReplyManager replyManager = new JSONReplyManager();
                JSONObject jsonObj = replyManager.readJSONReply(urlBuilder.getWebAIURL(true));
                return checkLockStatus(replyManager, jsonObj);
	}
	
	/**
	 * Records the checkout on the server. The reply passes through the same status logic, so a
	 * holder that appeared since the first check can still prompt the user.
	 */
	private boolean lockAd(boolean ignoreAdIsCheckedOut) throws LoginRequiredException, 
			SessionException, Exception 
	{
                final URLBuilder urlBuilder = new URLBuilder(getSessionInfo(), "checkout");
                // Users allowed to force a checkout always send force=true, whatever the user
                // chose.
                if (getSessionInfo().canForceCheckOut())
                {
                    urlBuilder.addParam("force", "true");
                }
                urlBuilder.addParam("adId", getAdId());
                urlBuilder.addParam("ignoreAdIsCheckedOut", ignoreAdIsCheckedOut ? "true" : "false");
                JSONReplyManager replyManager = new JSONReplyManager();
                JSONObject jsonObj = replyManager.readJSONReply(urlBuilder.getWebAIURL(true));
                // false means only CANCEL, and errors propagate as exceptions.
                return checkLockStatus(replyManager, jsonObj) != LockStatus.CANCEL;
	}
	
	/**
	 * With no progress monitor for the ad, the request counts as not cancelled.
	 */
	private boolean requestWasCancelled()
	{
		final ProgressMonitor adProgressMonitor = getEventManager().getAdProgressMonitor(getAdId());
		if (adProgressMonitor == null)
		{
			return false;
		}
		else
		{
			return adProgressMonitor.isCancelled();
		}
	}
	
	/**
	 * Returns null when the reply has no updatedArtwork array; the reply's success flag is not
	 * checked here.
	 */
	private JSONArray checkForUpdatedArtwork() throws SessionException, LoginRequiredException, Exception
	{
            URLBuilder urlBuilder = new URLBuilder(getSessionInfo(), "checkforupdatedart");
            urlBuilder.addParam("AdId", getAdId());
            JSONReplyManager replyManager = new JSONReplyManager();
            JSONObject jsonObj = replyManager.readJSONReply(urlBuilder.getWebAIURL(true));
            return jsonObj.optJSONArray("updatedArtwork");
	}
	
	/**
	 * The server replaces the art first; only on success are local changes committed before the
	 * remote changes are merged. File times are reset after the merge so they match the merged
	 * files.
	 */
	private void updateArtwork() throws SessionException, LoginRequiredException, ErrorMessageException, Exception
	{
            URLBuilder urlBuilder = new URLBuilder(getSessionInfo(), "updateartwork");
            urlBuilder.addParam("AdId", getAdId());
            JSONReplyManager replyManager = new JSONReplyManager();
            replyManager.readJSONReply(urlBuilder.getWebAIURL(true));

         	if (!replyManager.getResponse())
		{
			throw new ErrorMessageException("Failed to Update", replyManager.getTranslatedMessage());
		}
		else
		{
			getEventManager().updateAdProgressMonitor(getAdId(), "Committing changes");
			adDir.commit();
			getEventManager().updateAdProgressMonitor(getAdId(), "Merging remote changes");
			adDir.merge();
			adDir.setFileModifiedTimes();
		}
	}

	/**
	 * Steps run in a fixed order: resolve the ids, build the ad folder, check the lock, clone,
	 * refresh the art, then lock the ad. A CANCEL from the first lock check skips every later step
	 * without calling a callback.
	 */
	@Override
	public void run() 
	{
		try {
			// Resolves the ids first, because the folder, the log text and the progress monitor
			// all use them.
			getAdIds();
			adDir = new AdDir(getAdId(), getOrderId(), getEventManager());
                        adDir.loadAdFileInfo();
			getEventManager().infoLog("Checking out order id " + getOrderId() + 
					" (ad id: " + getAdId() + ")");
			getEventManager().createAdProgressMonitor(getAdId(), getOrderId());
			getEventManager().updateAdProgressMonitor(getAdId(), "Checking ad lock status");
			LockStatus lockStatus = checkLockStatus();
			// FORCE from the first check tells the later checkout call to ignore users who already
			// have the ad.
			boolean ignoreAdIsCheckedOut = (lockStatus == LockStatus.FORCE);
			// Read before cloneAd so that it reflects whether a copy existed beforehand.
			cloneExists = getAdDir().exists();
			if (lockStatus != LockStatus.CANCEL)
			{
				adDir.cloneAd(false);
				adDir.setFileModifiedTimes();
				adDir.deleteFilesUsed();
				adDir.deleteImageFiles();
				// A null or empty list skips the art prompt.
				JSONArray updatedArt = checkForUpdatedArtwork();
                                if (updatedArt != null && !updatedArt.isEmpty())
				{
					String message = "";
					message += "\nThe following art has been updated:";
					for (int i = 0; i < updatedArt.size(); i++)
					{
						message += "\n" + updatedArt.get(i);
					}
					message += "\n\nWould you like to replace the art now?";
                                        if (getEventManager().questionDialog("Art Updated", message))
					{
						updateArtwork();
					}
				}
				
				getEventManager().updateAdProgressMonitor(getAdId(), "Logging check out");
				// Only a successful lock reports success; a cancel at this point removes the local
				// copy made above.
				if (lockAd(ignoreAdIsCheckedOut))
				{
					getEventManager().onCheckoutSuccess(getAdId(), getOrderId(), hasMarkup);
				}
				else
				{
					adDir.deleteAdDir();
					getEventManager().onCheckoutCancel();
				}
			}
		} 
		catch (LoginRequiredException ex) 
		{
			handleLoginRequiredException();
		} 
		catch (SessionException ex) 
		{
			handleSessionException();
		} 
		catch (AdDirNotDefinedException ex) 
		{
			handleAdDirNotDefinedException();
		}
		catch (GitAPIException ex) 
		{
			// Errors from a Git operation that the user cancelled are not reported, since
			// cancelling aborts the operation.
			if (!requestWasCancelled())
			{
				final String msg = "Check out of " + getOrderId() + " failed.\n" + ex.getMessage();
				getEventManager().onCheckoutError(msg);
			}
		}
		catch (ErrorMessageException ex) 
		{
			// Server failures from updateArtwork are shown as a message dialog instead of a
			// checkout error.
			getEventManager().showMessageDialog(ex.getTitle() + "\n" + ex.getMessage());
		}
		catch (Exception ex) 
		{
			if (!requestWasCancelled())
			{
				getEventManager().onCheckoutError(ex.getMessage());
			}
		}
		finally
		{
			// Runs on success, on error and on cancel, so the progress monitor is always removed.
			// The folder is deleted only when the user cancelled and no copy existed before this
			// request.
			if (requestWasCancelled() && !cloneExists)
			{
				getEventManager().infoLog("Check out cancelled, deleting ad folder.");
				try 
				{
					// An undefined ad folder is ignored here so that the monitor is still removed
					// below.
					adDir.deleteAdDir();
				} 
				catch (AdDirNotDefinedException ex) 
				{
				}
			}
			// Removes the monitor created at the start of run.
			getEventManager().removeAdProgressMonitor(getAdId());
		}
	}
}
