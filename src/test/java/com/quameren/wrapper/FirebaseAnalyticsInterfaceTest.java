/*
 * Takes the object Main registers as the page's Firebase global and calls it as the page would.
 * Each call's return value is checked, along with the log lines counted under the
 * FirebaseAnalytics and Dalrevex tags. Accepted calls show up under the first tag, rejected ones
 * only under the second.
 */
package com.quameren.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.quameren.wrapper.firebase.analytics.jsinterface.FirebaseAnalyticsInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirebaseAnalyticsInterfaceTest {
    /**
     * Purchase payload template; currency, value and membershipLength are filled in per case, and
     * the length placeholder brings its own quotes when a string is wanted.
     */
    private static final String PURCHASE = "{\"currency\":\"%s\",\"value\":%s,\"method\":\"paypal\","
            + "\"membershipGrade\":\"premium\",\"membershipLength\":%s}";

    private FirebaseAnalyticsInterface firebase;

    @Before
    public void launch() {
        Main main = Host.launch(null).get();
        firebase = (FirebaseAnalyticsInterface) shadowOf(main.mWebView).getJavascriptInterface("Firebase");
    }

    @Test
    public void userPropertiesAndIdReachAnalyticsAndUnknownKeysAreReported() {
        // gender goes out as user_gender, and an empty membergrade is sent as null.
        assertTrue(firebase.setUserProperty("gender", "female"));
        assertEquals(1, Host.logged("FirebaseAnalytics", "setUserProperty user_gender=female"));
        assertTrue(firebase.setUserProperty("membergrade", ""));
        assertEquals(1, Host.logged("FirebaseAnalytics", "setUserProperty membergrade=null"));

        // An unknown key returns false, never reaches analytics and is reported.
        assertFalse(firebase.setUserProperty("shoeSize", "42"));
        assertEquals(0, Host.logged("FirebaseAnalytics", "shoeSize"));
        assertEquals(1, Host.logged("Dalrevex", "non-existing TrackedUser property"));

        // An empty id is sent as null.
        firebase.setUserId("");
        assertEquals(1, Host.logged("FirebaseAnalytics", "setUserId null"));
    }

    @Test
    public void validEventsAreSentWithTheirPayload() {
        assertTrue(firebase.logEvent("sign_up", "{\"method\":\"email\"}"));
        assertEquals(1, Host.logged("FirebaseAnalytics", "logEvent sign_up method=email"));

        // "12" as a string passes MembershipLengthDeserializer, and the logged event lists the
        // parameters alphabetically.
        assertTrue(firebase.logEvent("ecommerce_purchase", String.format(PURCHASE, "EUR", "9.99", "\"12\"")));
        assertEquals(1, Host.logged("FirebaseAnalytics", "logEvent ecommerce_purchase currency=EUR "
                + "membershipGrade=premium membershipLength=12 method=paypal value=9.99"));
    }

    @Test
    public void badPayloadsAreReportedAndNotSent() {
        // Lowercase currency and a zero value each fail validation, giving two reports.
        assertFalse(firebase.logEvent("ecommerce_purchase", String.format(PURCHASE, "eur", "9.99", "12")));
        assertFalse(firebase.logEvent("ecommerce_purchase", String.format(PURCHASE, "EUR", "0", "12")));
        assertEquals(2, Host.logged("Dalrevex", "currency and value both have to be valid"));

        // A fractional length and text that is not JSON each fail parsing.
        assertFalse(firebase.logEvent("ecommerce_purchase", String.format(PURCHASE, "EUR", "9.99", "1.5")));
        assertFalse(firebase.logEvent("sign_up", "not json"));
        assertEquals(2, Host.logged("Dalrevex", "Payload Parsing failed"));

        // An achievement name outside the enum fails later, when the event's bundle is built.
        assertFalse(firebase.logEvent("unlock_achievement", "{\"achievement_id\":\"unknown\"}"));
        assertEquals(1, Host.logged("Dalrevex", "Bundle was constructed wrongly"));
        // None of the rejected events reached analytics.
        assertEquals(0, Host.logged("FirebaseAnalytics", "logEvent"));
    }
}
