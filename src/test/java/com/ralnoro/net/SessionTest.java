/*
 * Drives SessionManager against a StandIn ad server. A wrong password is refused with the
 * translated message, the right one logs in, and an unknown action comes back as an error code.
 * After the server drops the session, a request throws SessionException, a RefreshRequest leaves
 * the client logged out, and further session requests throw LoginRequiredException. The batch IO
 * manager and the session manager are linked to each other before any call.
 */
package com.ralnoro.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.StandIn;
import com.ralnoro.net.exception.ErrorMessageException;
import com.ralnoro.net.exception.LoginRequiredException;
import com.ralnoro.net.exception.SessionException;
import com.ralnoro.net.request.RefreshRequest;
import com.ralnoro.ui.AdLauncherBatchIOManager;
import com.ralnoro.ui.AdLauncherIOBase;
import com.ralnoro.util.URLBuilder;

import java.io.File;

import org.junit.Test;

/**
 * Login, the replies that end a session, and a request that meets an ended session.
 */
public class SessionTest {

    @Test
    public void loginRefusalAndEndedSessions() throws Exception {
        StandIn standIn = new StandIn();
        try {
            File home = new File(standIn.dir, "home");
            // Empty ad location and credentials with remember off, so only the server URL in the
            // file matters here.
            standIn.writePrefs(home, "", "", "", false);
            String userHome = System.getProperty("user.home");
            // user.home points at the temporary home only while the preferences are built, then is
            // set back for the rest of the JVM.
            System.setProperty("user.home", home.getPath());
            AdLauncherBatchIOManager io = new AdLauncherBatchIOManager();
            io.setPrefs(new AdManagerPreferences());
            System.setProperty("user.home", userHome);
            SessionManager sessionManager = new SessionManager(io);
            io.setSessionManager(sessionManager);

            AdLauncherIOBase.UserCredentials credentials = new AdLauncherIOBase.UserCredentials();
            credentials.setUserName("junior");
            credentials.setPassword("secret");
            try {
                sessionManager.login(credentials);
                fail("a wrong password must be refused");
            } catch (ErrorMessageException ex) {
                assertEquals("The user name or password is not correct.", ex.getMessage());
            }
            // The second attempt uses the account junior with password junior, which must log in.
            credentials.setPassword("junior");
            sessionManager.login(credentials);
            assertTrue(sessionManager.isLoggedIn());
            // This account may not force a checkout.
            assertFalse(sessionManager.canForceCheckOut());

            JSONReplyManager replyManager = new JSONReplyManager();
            // An unknown action does not throw; the reply's error code is expected back as is.
            replyManager.readJSONReply(new URLBuilder(sessionManager, "no_such_action").getWebAIURL(true));
            assertEquals("ERROR_UNKNOWN_ACTION", replyManager.getTranslatedMessage());

            // the server forgets the session: a request that meets it ends the session here too
            replyManager.readJSONReply(standIn.url + "/webai?action=logout&sessionId=" + sessionManager.getSessionId());
            try {
                // The same request now carries a session id the server no longer knows, so
                // readJSONReply throws SessionException.
                replyManager.readJSONReply(new URLBuilder(sessionManager, "get_checked_out_ads").getWebAIURL(true));
                fail("an unknown session must throw");
            } catch (SessionException expected) {
            }
            // Per the assertion below, the RefreshRequest run after that failure leaves the
            // SessionManager logged out.
            new RefreshRequest(io).run();
            assertFalse(sessionManager.isLoggedIn());
            try {
                // With no session left, the same request throws LoginRequiredException instead of
                // SessionException.
                replyManager.readJSONReply(new URLBuilder(sessionManager, "get_checked_out_ads").getWebAIURL(true));
                fail("a call without session must throw");
            } catch (LoginRequiredException expected) {
            }
        } finally {
            // The server process is stopped even when an assertion fails.
            standIn.stop();
        }
    }
}
