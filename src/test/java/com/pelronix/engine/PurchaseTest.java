/*
 * Checks the purchase flow between BaseActivity, BFGHelpers, the bfgPurchase singleton and the
 * engine. An unpaid answer ends in event 2002, and a paid one in 2001 plus a cached widescreen
 * flag. SDK notifications are filtered by product and by kind. setAnswersPaidForTest switches the
 * singleton's answer, and the @After hook sets it back to unpaid so a paid answer does not carry
 * into the next test. engineSince slices the engine log from a recorded size, so only the events
 * the step under test caused are compared.
 */
package com.pelronix.engine;

import static com.pelronix.engine.Game.SKU;
import static com.pelronix.engine.Game.engine;
import static com.pelronix.engine.Game.launch;
import static com.pelronix.engine.Game.logs;
import static com.pelronix.engine.Game.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telvator.bfglib.bfgpurchase.bfgPurchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    @After
    public void storeAnswersUnpaidAgain() {
        bfgPurchase.sharedInstance().setAnswersPaidForTest(false);
    }

    private static List<String> engineSince(int start) {
        return engine().subList(start, engine().size());
    }

    @Test
    public void unpaidPurchaseFailsWith2002AndCachesNothing() throws Exception {
        BaseActivity activity = launch().get();
        BFGHelpers helpers = Game.field(activity, "mBFGHelpers");
        // Before any purchase, the activity and the helpers agree: freemium and not bought.
        assertTrue(activity.isFreemiumBuild() && !activity.isGamePurchased());
        assertTrue(helpers.isFreemiumBuild() && !helpers.isGamePurchased());
        int start = engine().size();
        activity.purchase();
        // Runs the queued main-thread work before the engine log is read.
        Game.idle();
        assertEquals(List.of("nativeSystemEvent 2002"), engineSince(start));
        // A failed purchase caches nothing, so isGamePurchased stays false.
        assertFalse(activity.isGamePurchased());
        assertTrue(logs("bfgPurchase").contains("beginPurchase " + SKU));
    }

    @Test
    public void paidPurchaseCachesWidescreenAndSends2001() throws Exception {
        BaseActivity activity = launch().get();
        BFGHelpers helpers = Game.field(activity, "mBFGHelpers");
        bfgPurchase.sharedInstance().setAnswersPaidForTest(true);
        int start = engine().size();
        activity.purchase();
        Game.idle();
        assertEquals(List.of("nativeSystemEvent 2001"), engineSince(start));
        // A paid purchase stores widescreen as true in the cached_data1 preferences, and both
        // classes then report the game as bought and not freemium.
        assertTrue(activity.getSharedPreferences("cached_data1", 0).getBoolean("widescreen", false));
        assertTrue(activity.isGamePurchased());
        assertTrue(!helpers.isFreemiumBuild() && helpers.isGamePurchased());
    }

    @Test
    public void purchaseNotificationsOnlyCountForTheProductAndTheUsersPurchase() {
        launch();
        int start = engine().size();
        // A failure notification for the product sends nothing to the engine.
        post("NOTIFICATION_PURCHASE_FAILED", SKU);
        assertEquals(List.of(), engineSince(start));
        // A success naming another product gives 2002, the same as an unpaid result.
        post("NOTIFICATION_PURCHASE_SUCCEEDED", "another.product");
        assertEquals(List.of("nativeSystemEvent 2002"), engineSince(start));
        post("NOTIFICATION_PURCHASE_ASKUSER", SKU);
        // An ask-user notification for the product leads to completePurchase with the same SKU.
        assertTrue(logs("bfgPurchase").contains("completePurchase " + SKU));
    }

    @Test
    public void promotionNotificationStartsThePurchase() {
        launch();
        int start = engine().size();
        // The placement's start-purchase notification begins buying the default product, which the
        // unpaid store answers with 2002.
        post("BFG_NOTIFICATION_PLACEMENT_CONTENT_START_PURCHASE", null);
        assertTrue(logs("bfgPurchase").contains("beginPurchase " + SKU));
        assertEquals(List.of("nativeSystemEvent 2002"), engineSince(start));
    }

    @Test
    public void restoreAtLaunchSends2001OnlyWhenTheProductComesBack() {
        BaseActivity unpaid = launch().get();
        // Every launch asks for product information and a restore of the SKU; with the store
        // unpaid, no 2001 is sent.
        assertTrue(logs("bfgPurchase").containsAll(List.of("acquireProductInformation [" + SKU + "]", "restorePurchase " + SKU)));
        assertFalse(engine().contains("nativeSystemEvent 2001"));
        assertFalse(unpaid.isGamePurchased());

        // The second launch in the same test sees the paid answer, so its restore sends 2001 and
        // marks the game as bought.
        bfgPurchase.sharedInstance().setAnswersPaidForTest(true);
        BaseActivity paid = launch().get();
        assertTrue(engine().contains("nativeSystemEvent 2001"));
        assertTrue(paid.isGamePurchased());
    }

    @Test
    public void userIdNotificationClearsAnEarlierRestore() {
        launch();
        int start = engine().size();
        // Restore success, then the user-id notification, then restore completed sends nothing, so
        // the user-id notification discards the earlier restore.
        post("NOTIFICATION_RESTORE_SUCCEEDED", SKU);
        post("NOTIFICATION_PURCHASE_GETUSERID_SUCCEEDED", null);
        post("NOTIFICATION_RESTORE_COMPLETED", null);
        assertEquals(List.of(), engineSince(start));
    }
}
