/*
 * Checks LanguageManager message lookup for a plain code, for a code whose text takes arguments,
 * and for an unknown code.
 */
package com.ralnoro.lang;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageManagerTest {

    @Test
    public void messageTextWithArgsFilledInOrder() {
        LanguageManager languageManager = new LanguageManager();
        assertEquals("The user name or password is not correct.", languageManager.getSCSMessage("ERROR_LOGIN_FAILED"));
        // Three arguments are passed, but the expected text uses only the first two, so surplus
        // arguments are ignored.
        assertEquals("Cannot route to GROUP night: no such destination.",
                languageManager.getSCSMessage("ERROR_INVALID_ROUTE", new String[] { "GROUP", "night", "extra" }));
        // An unknown code yields an empty string rather than null or an exception.
        assertEquals("", languageManager.getSCSMessage("NO_SUCH_CODE"));
    }
}
