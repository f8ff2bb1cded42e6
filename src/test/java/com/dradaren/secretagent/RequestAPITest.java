/*
 * Tests RequestAPI by queueing it directly on the app's Volley queue to POST agent/show while
 * preferences hold the agent but no token. With the right password the request must deliver the
 * agent and store a token that the server accepts. With a wrong password the error listener gets a
 * VolleyError and no token is stored.
 */
package com.dradaren.secretagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dradaren.secretagent.singleton.MySingleton;

import org.json.JSONObject;
import org.junit.Test;

public class RequestAPITest extends ServerTestBase {
    /**
     * Set by whichever listener fires: the response JSONObject or the VolleyError. show() waits
     * until it is non-null.
     */
    private Object answer;

    private void show(String agentId) throws Exception {
        MySingleton.getInstance(context()).addToRequestQueue(new RequestAPI(context(), Request.Method.POST,
                context().getString(R.string.server) + "web/app_dev.php/v1/agent/show/" + agentId, null,
                r -> answer = r, e -> answer = e));
        waitFor(() -> answer != null);
    }

    @Test
    public void authenticatesFirstAndKeepsToken() throws Exception {
        String id = registeredAgent("james", "0612345678");
        show(id);
        assertEquals("james", ((JSONObject) answer).getJSONArray("agent").getJSONObject(0).getString("username"));
        assertTrue(call("agent/show/" + id, prefs().getString("token", null), new JSONObject()).has("agent"));
    }

    @Test
    public void wrongPasswordFails() throws Exception {
        String id = registeredAgent("james", "0612345678");
        prefs().edit().putString("password", "wrong").commit();
        show(id);
        assertTrue(answer instanceof VolleyError);
        assertFalse(prefs().contains("token"));
    }
}
