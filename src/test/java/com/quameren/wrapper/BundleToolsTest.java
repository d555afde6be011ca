/*
 * Checks BundleTools.isValidBundle on a notification bundle that already has all six text keys
 * set.
 */
package com.quameren.wrapper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.quameren.wrapper.bundle.BundleTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BundleToolsTest {
    @Test
    public void notificationBundleNeedsEveryKeyAndValidThumbLinks() {
        Bundle bundle = new Bundle();
        for (String key : new String[]{"gender", "notificationLinkText", "mId", "mType", "heading", "notificationLink"}) {
            bundle.putString(key, "x");
        }
        bundle.putString("memberThumbLink", "https://www.localhost/thumb/1.jpg");
        // With only the member thumb link present, the bundle is rejected.
        assertFalse(BundleTools.isValidBundle(bundle));

        bundle.putString("fallbackThumbLink", "https://www.localhost/thumb/0.jpg");
        // Adding the fallback link, so both thumb links are absolute https addresses, makes it
        // valid.
        assertTrue(BundleTools.isValidBundle(bundle));

        bundle.putString("memberThumbLink", "thumb/1.jpg");
        // A relative member thumb link makes it invalid again.
        assertFalse(BundleTools.isValidBundle(bundle));
    }
}
