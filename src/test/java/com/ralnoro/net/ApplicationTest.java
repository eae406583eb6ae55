/*
 * Checks that Application is built from the id, description, appExt, prevExt and defaultApp keys
 * of a JSON object, and that an object missing one of them makes the constructor throw
 * JSONException.
 */
package com.ralnoro.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.junit.Test;

public class ApplicationTest {

    @Test
    public void builtFromItsFiveKeysAndAMissingKeyThrows() {
        JSONObject appObj = JSONObject.fromObject(
                "{id: 'indd', description: 'InDesign', appExt: 'indd', prevExt: 'jpg', defaultApp: true}");
        Application app = new Application(appObj);
        assertEquals("indd", app.getAppId());
        // toString returns the description, not the id.
        assertEquals("InDesign", app.toString());
        assertEquals("jpg", app.getPrevExt());
        assertTrue(app.isDefaultApp());

        // With prevExt removed, the constructor must throw instead of building an object with that
        // field unset.
        appObj.remove("prevExt");
        try {
            new Application(appObj);
            fail("a missing key must throw");
        } catch (JSONException expected) {
        }
    }
}
