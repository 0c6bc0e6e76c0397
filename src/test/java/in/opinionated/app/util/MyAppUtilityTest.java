/*
 * Checks two MyAppUtility helpers under Robolectric: request signing together with parameter
 * encoding, and the offline check that also warns the user.
 */
package in.opinionated.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyAppUtilityTest {

    @Test
    public void setupFillsTheDeviceCodesThatSignRequests() throws Exception {
        MyAppUtility app = MyAppUtility.getInstance();
        // the codes that setup read from the device (US, en, model and brand robolectric) are each
        // signed with the token after it in its table
        assertEquals(MyAppUtility.md5("c2b1m1l1asha@mail.example99"), app.generateSignature(app, "asha@mail.example", "99"));

        // encodeParams drops an entry whose value is null and URL-encodes the rest. A space
        // becomes + and @ becomes %40, and each pair ends with &.
        HashMap<String, String> params = new HashMap<>();
        params.put("opid", "a b@c");
        params.put("hash", null);
        assertEquals("opid=a+b%40c&", MyAppUtility.encodeParams(params));
    }

    @Test
    public void offlineIsReportedWithAToast() {
        MyAppUtility app = MyAppUtility.getInstance();
        // Setting the active network info to null makes the connectivity check see no network at
        // all.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(MyAppUtility.isNetworkAvailable(app));
        // The offline result comes back both as false and as a toast, so both are asserted.
        assertEquals("We are missing Network connection to connect !", ShadowToast.getTextOfLatestToast());
    }
}
