/*
 * Drives the photo screen through Screens to check how interstitial ads, the subscription dialog
 * and billing work together. Ads are counted by how often the "interstitial shown" text is logged,
 * which the InterstitialAd stub writes on each show. Purchases go into the
 * NativeBillingClientManager stub through addPurchase; without one, a subscribe attempt gets an
 * error response. Session.SUB_MONTH_ACTIVE is static and is read after each flow, so every test
 * first calls Screens.reset.
 */
package com.evvemex.x.press.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.evvemex.x.press.ai.consts.Session;
import com.payment.api.NativeBillingClientManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Ads, the subscription dialog and purchases, on the photo screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    /**
     * Paired with TILES by index: tile i subscribes to product i, and the loop in the second test
     * depends on that order.
     */
    private static final String[] PRODUCTS = {"sub_month1", "sub_month3", "sub_month6", "sub_month12"};
    private static final int[] TILES = {R.id.subs_price1, R.id.subs_price2, R.id.subs_price3, R.id.subs_price4};
    private static final String AD = "interstitial shown";

    @Before
    public void setUp() {
        Screens.reset();
    }

    @Test
    public void everyThirdSwapOpensTheDialogInsteadOfAnAd() {
        DeepPhotoActivity screen = Screens.startWithFace(R.id.photo);
        View dialog = screen.findViewById(R.id.dialog_subs);
        assertEquals(1, Screens.logged(AD));
        Screens.swipeAndWait(screen, 300);
        Screens.swipeAndWait(screen, 300);
        assertEquals(3, Screens.logged(AD));
        assertEquals(View.GONE, dialog.getVisibility());
        // The third swipe opens the dialog in place of an ad, so the count stays at 3.
        Screens.swipeAndWait(screen, 300);
        assertEquals(3, Screens.logged(AD));
        assertEquals(View.VISIBLE, dialog.getVisibility());
        // Closing the dialog shows an ad, which brings the count to 4, and the next swipe counts
        // as usual.
        screen.findViewById(R.id.dialog_subs_close).performClick();
        assertEquals(View.GONE, dialog.getVisibility());
        assertEquals(4, Screens.logged(AD));
        Screens.swipeAndWait(screen, 300);
        assertEquals(5, Screens.logged(AD));
    }

    @Test
    public void priceTilesChooseTheirProductAndOnlyABoughtOneSubscribes() throws Exception {
        DeepPhotoActivity screen = Screens.startWithFace(R.id.photo);
        screen.findViewById(R.id.subs_price2).performClick();
        assertTrue(screen.findViewById(R.id.subs_price2).getBackground() != null);
        assertNull(screen.findViewById(R.id.subs_price1).getBackground());
        // No purchase has been added yet, so the billing stub answers BILLING_RESPONSE_ERROR,
        // which shows as the error toast, and the subscription stays off.
        screen.findViewById(R.id.subs_btn).performClick();
        Screens.idle();
        assertEquals("Payment processed with error!", Screens.lastToast());
        assertFalse(Session.SUB_MONTH_ACTIVE);

        for (String product : PRODUCTS) {
            // Every product now has a purchase in the stub, so each tile's subscribe finds one,
            // and the stub stores its time under the product id in default preferences.
            NativeBillingClientManager.addPurchase(Screens.purchase(product, 1));
        }
        for (int i = 0; i < TILES.length; i++) {
            screen.findViewById(TILES[i]).performClick();
            screen.findViewById(R.id.subs_btn).performClick();
            Screens.idle();
            assertTrue(PRODUCTS[i], PreferenceManager.getDefaultSharedPreferences(screen).contains(PRODUCTS[i]));
        }
        assertTrue(Session.SUB_MONTH_ACTIVE);
        assertEquals(screen.getString(R.string.subs_h2_pro), ((TextView) screen.findViewById(R.id.subs_h2)).getText().toString());
        Screens.swipeAndWait(screen, 300);
        Screens.swipeAndWait(screen, 300);
        Screens.swipeAndWait(screen, 300);
        // Only the ad from start is counted: while subscribed, swipes neither show ads nor open
        // the dialog.
        assertEquals(1, Screens.logged(AD));
        assertEquals(View.GONE, screen.findViewById(R.id.dialog_subs).getVisibility());
    }

    /** Stored purchases are re-read at start: each is active for the months its product names. */
    @Test
    public void aPurchaseIsActiveForItsProductsMonthsOnly() throws Exception {
        // Each row gives the product id, the value passed to Screens.purchase, whether the
        // purchase should be active, and the price text that shows it; the same 62 is expected
        // active for sub_month3 but not for sub_month1.
        Object[][] cases = {
                {"sub_month1", 10L, true, R.id.subs_text13},
                {"sub_month1", 62L, false, R.id.subs_text13},
                {"sub_month3", 62L, true, R.id.subs_text33},
                {"sub_month12", 400L, false, R.id.subs_text123},
        };
        for (Object[] c : cases) {
            // All cases share one test, so each one calls Screens.reset again, as setUp does.
            Screens.reset();
            NativeBillingClientManager.addPurchase(Screens.purchase((String) c[0], (Long) c[1]));
            DeepPhotoActivity screen = Screens.start(R.id.photo, 1, false);
            // Runs the main-looper tasks due within the next two seconds, so work posted there at
            // start is done before the asserts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            boolean active = (Boolean) c[2];
            assertEquals(c[0] + " " + c[1], active, Session.SUB_MONTH_ACTIVE);
            TextView price = screen.findViewById((Integer) c[3]);
            assertEquals(active, price.getText().toString().equals(screen.getString(R.string.subs_active)));
        }
    }
}
