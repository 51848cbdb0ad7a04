/*
 * Robolectric tests drive the premium, rate, show, permission and permission-list screens, the
 * boot broadcast and the restart push message, then check the results through saved
 * ControlCenterSettings, started or stopped components, pending jobs, dialogs, toasts and the
 * app's broadcasts. setUp gives each test fresh preferences, stored settings and overlay
 * permission. tearDown clears the billing test store and the static service flags and recorder,
 * because static state would otherwise carry into the next test in the same JVM. Job and broadcast
 * checks go through the pendingService, lastAction and idle helpers of MainScreensTest, and idle
 * must run after any step whose effect is posted to the main looper.
 */
package com.rendavo.controlcenterios;

import static com.rendavo.controlcenterios.MainScreensTest.idle;
import static com.rendavo.controlcenterios.MainScreensTest.lastAction;
import static com.rendavo.controlcenterios.MainScreensTest.pendingService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.rendavo.controlcenterios.activtities.MainActivity;
import com.rendavo.controlcenterios.activtities.PermissionActivity;
import com.rendavo.controlcenterios.activtities.PermissionControllerActivity;
import com.rendavo.controlcenterios.activtities.PremiumActivity;
import com.rendavo.controlcenterios.activtities.RateActivity;
import com.rendavo.controlcenterios.activtities.ShowActivity;
import com.rendavo.controlcenterios.dialog.OneButtonDialog;
import com.rendavo.controlcenterios.dialog.PremiumDialogFragment;
import com.rendavo.controlcenterios.model.ControlCenterSettings;
import com.rendavo.controlcenterios.screencapture.PreferencesStore;
import com.rendavo.controlcenterios.screencapture.ScreenRecorder;
import com.rendavo.controlcenterios.services.MainService;
import com.rendavo.controlcenterios.services.TopMainService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** Premium, rate, show, boot, push and permission screens. */
@RunWith(RobolectricTestRunner.class)
public class MainScreensEntryTest {
    /**
     * Product id given to BillingClient.setTestStore; the premium screens only show a price or buy
     * once the test store offers this id.
     */
    static final String SKU = "upgrade_premium_1";
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Order matters: preferences are repointed first so that loadOrCreate stores the default
        // settings in this test's preferences.
        MainScreensTest.freshPreferences(app);
        ControlCenterSettings.loadOrCreate(app);
        // Overlay permission is granted by default; tests that need it missing turn it off
        // themselves.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        // Clears the store set by setTestStore so no product, price or owned state reaches the
        // next test, which expects an empty price when it sets none.
        BillingClient.setTestStore(null, null, false);
        // serviceRunning and screenRecorder are static and are set by some tests to steer
        // ShowActivity and the restart message, so they are reset after each test.
        MainService.serviceRunning = false;
        TopMainService.serviceRunning = false;
        MainService.screenRecorder = null;
    }

    PremiumActivity premium(Intent intent) {
        PremiumActivity activity = Robolectric.buildActivity(PremiumActivity.class, intent).setup().get();
        // Runs tasks the activity posted during setup, such as the price query callback, before
        // the caller reads its views.
        idle(0);
        return activity;
    }

    @Test
    public void withTheShippedBillingTheUserStaysUnpaid() {
        // No setTestStore call, so the store offers nothing: the price stays empty, the buy click
        // shows no dialog and the settings stay unpaid.
        PremiumActivity activity = premium(PremiumActivity.createPurchaseIntent(app));
        activity.findViewById(R.id.textView31).performClick();
        idle(0);
        assertEquals("", ((TextView) activity.findViewById(R.id.txt_price)).getText().toString());
        assertNull(ShadowDialog.getLatestDialog());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        assertFalse(ControlCenterSettings.load().isPurchase());
        // A fresh MainActivity reads the unpaid settings and keeps the premium image visible.
        assertEquals(View.VISIBLE, main.findViewById(R.id.img_premium).getVisibility());
    }

    @Test
    public void buyingShowsThePriceThenSetsPurchaseAndThanks() {
        // The third argument false means the item is not already owned, so a purchase has to
        // happen on the click.
        BillingClient.setTestStore(SKU, "$1.99", false);
        // createIntent only shows the price; buying waits for the textView31 click, unlike
        // createPurchaseIntent.
        PremiumActivity activity = premium(PremiumActivity.createIntent(app));
        assertEquals("$1.99", ((TextView) activity.findViewById(R.id.txt_price)).getText().toString());
        assertFalse(ControlCenterSettings.load().isPurchase());
        activity.findViewById(R.id.textView31).performClick();
        idle(0);
        assertTrue(ControlCenterSettings.load().isPurchase());
        Dialog thanks = ShadowDialog.getLatestDialog();
        assertTrue(thanks instanceof OneButtonDialog);
        // OK in the thank-you dialog finishes PremiumActivity.
        thanks.findViewById(R.id.txt_ok).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void purchaseIntentOfAnOwnedItemBuysAtOnceAndMainHidesPremium() {
        // MainActivity is left paused so the later resume shows that it re-reads the purchase flag
        // in its resume path.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().pause();
        idle(0);
        // Owned item: opening PremiumActivity with the purchase intent marks the settings paid and
        // thanks the user without a click.
        BillingClient.setTestStore(SKU, "$1.99", true);
        premium(PremiumActivity.createPurchaseIntent(app));
        assertTrue(ControlCenterSettings.load().isPurchase());
        assertTrue(ShadowDialog.getLatestDialog() instanceof OneButtonDialog);
        main.resume();
        assertEquals(View.GONE, main.get().findViewById(R.id.img_premium).getVisibility());
        assertEquals(View.GONE, main.get().findViewById(R.id.txt_premium).getVisibility());
    }

    @Test
    public void mainRestoresAPurchaseFromTheHistory() {
        // With an owned item in the store, MainActivity's own setup restores the purchase flag
        // with no premium screen opened.
        BillingClient.setTestStore(SKU, "$1.99", true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle(0);
        assertTrue(ControlCenterSettings.load().isPurchase());
        // Pausing and resuming makes the activity hide the premium image from the restored flag.
        main.pause().resume();
        assertEquals(View.GONE, main.get().findViewById(R.id.img_premium).getVisibility());
    }

    @Test
    public void premiumDialogShowsThePriceAndStartsThePurchase() {
        BillingClient.setTestStore(SKU, "$1.99", false);
        // A one-slot array holds the result because the lambda can only write through an
        // effectively final reference; the callback runs when idle drains the looper.
        SkuDetails[] details = new SkuDetails[1];
        BillingClient.newBuilder(app).build().querySkuDetailsAsync(
                SkuDetailsParams.newBuilder().setSkusList(Collections.singletonList(SKU)).build(),
                (result, list) -> details[0] = list.get(0));
        idle(0);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Premium dialog is built from the queried SkuDetails, so its price text comes from the
        // test store's price.
        PremiumDialogFragment.showPremium(host.getSupportFragmentManager(), details[0]);
        idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("$1.99", ((TextView) dialog.findViewById(R.id.txt_money)).getText().toString());
        // A second showPremium while the dialog is up leaves one fragment, which the size check
        // below confirms.
        PremiumDialogFragment.showPremium(host.getSupportFragmentManager(), details[0]);
        idle(0);
        assertEquals(1, host.getSupportFragmentManager().getFragments().size());
        dialog.findViewById(R.id.txt_upgrade).performClick();
        idle(0);
        // Tapping upgrade starts PremiumActivity with the "PURCHARSE" action and clears the static
        // isShowing flag.
        Intent purchase = shadowOf(app).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), purchase.getComponent().getClassName());
        assertEquals("PURCHARSE", purchase.getAction());
        assertFalse(PremiumDialogFragment.isShowing);
    }

    RateActivity rate() {
        // Each call builds a new RateActivity; it shows its rating dialog during setup.
        return Robolectric.buildActivity(RateActivity.class, RateActivity.createIntent(app)).setup().get();
    }

    @Test
    public void rateBelowFiveThanksAndFiveOpensTheStore() {
        RateActivity activity = rate();
        // On fresh preferences the launch counter reads 2 after the first launch and 3 after the
        // second, so each launch adds one.
        assertEquals(2, PreferencesStore.getValue("OPEN_RATE_ME_COUNT", 0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.ratingBar3)).setRating(3);
        dialog.findViewById(R.id.txt_ok).performClick();
        assertEquals(app.getString(R.string.thanks_for_your_feed_back), ShadowToast.getTextOfLatestToast());
        assertEquals(false, PreferencesStore.getValue("OPEN_RATE_ME", true));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(activity.isFinishing());

        activity = rate();
        assertEquals(3, PreferencesStore.getValue("OPEN_RATE_ME_COUNT", 0));
        dialog = ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.ratingBar3)).setRating(5);
        dialog.findViewById(R.id.txt_ok).performClick();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rateWithoutStarsAsksForThemAndCancelJustCloses() {
        RateActivity activity = rate();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // OK with no stars set shows a toast asking for five and leaves the dialog and activity
        // open.
        dialog.findViewById(R.id.txt_ok).performClick();
        assertEquals(app.getString(R.string.please_give_5_star), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        // Cancel finishes without touching OPEN_RATE_ME, which keeps its default true.
        dialog.findViewById(R.id.txt_cancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(true, PreferencesStore.getValue("OPEN_RATE_ME", true));
    }

    @Test
    public void showTurnsOnSchedulesTheChosenServiceThenShowsIt() {
        ControlCenterSettings settings = ControlCenterSettings.load();
        // Turned off first so the test can see ShowActivity switch it back on.
        settings.setTurnOn(false);
        settings.save();
        ShowActivity activity = Robolectric.buildActivity(ShowActivity.class).setup().get();
        assertTrue(ControlCenterSettings.load().isTurnOn());
        // Default settings choose TopMainService; its job is scheduled at once, but the show
        // broadcast is only sent after a delay.
        assertEquals(TopMainService.class.getName(), pendingService(app));
        assertNull(lastAction(app));
        // Advancing the clock by 1000 ms lets the delayed ACTION_SHOW broadcast go out and the
        // activity finish.
        idle(1000);
        assertEquals("ACTION_SHOW", lastAction(app));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showWithARunningServiceOnlyShowsAndWithoutPermissionOpensMain() {
        // A running MainService makes ShowActivity only send ACTION_SHOW, with no job scheduled.
        MainService.serviceRunning = true;
        Robolectric.buildActivity(ShowActivity.class).setup();
        assertEquals("ACTION_SHOW", lastAction(app));
        assertNull(pendingService(app));

        MainService.serviceRunning = false;
        // Without overlay permission ShowActivity opens MainActivity and still schedules nothing.
        ShadowSettings.setCanDrawOverlays(false);
        Robolectric.buildActivity(ShowActivity.class).setup();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(pendingService(app));
    }

    @Test
    public void bootSchedulesTheChosenServiceOnlyWithOverlayPermission() {
        // Boot without overlay permission must schedule no service.
        ShadowSettings.setCanDrawOverlays(false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        assertNull(pendingService(app));
        ShadowSettings.setCanDrawOverlays(true);
        ControlCenterSettings settings = ControlCenterSettings.load();
        // topRight false selects MainService, so the second boot schedules that one.
        settings.setTopRight(false);
        settings.save();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        assertEquals(MainService.class.getName(), pendingService(app));
    }

    void push() {
        // Message intent carries the "restart" extra as "1", which MyFirebase treats as a restart
        // request.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("restart", "1");
        // startCommand hands the message intent to the service directly, without a real push
        // delivery.
        Robolectric.buildService(MyFirebase.class, message).create().startCommand(0, 1);
    }

    @Test
    public void restartMessageStopsAndReschedulesTheChosenService() {
        push();
        // Restart stops MainService, broadcasts ACTION_STOP_JOB_SEVICE and schedules the service
        // chosen by the default settings, TopMainService.
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("ACTION_STOP_JOB_SEVICE", lastAction(app));
        assertEquals(TopMainService.class.getName(), pendingService(app));
    }

    @Test
    public void restartMessageLeavesARunningRecordingAlone() {
        // A non-null recorder means a recording is in progress, and the restart message then stops
        // and schedules nothing.
        MainService.screenRecorder = new ScreenRecorder();
        push();
        assertNull(shadowOf(app).getNextStoppedService());
        assertNull(pendingService(app));
    }

    @Test
    public void permissionActivityRequestsAndReportsAGrant() {
        Intent intent = PermissionActivity.createIntent(app, Manifest.permission.CAMERA);
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The test calls the result callback itself with request code 10111, the code the activity
        // must be listening for.
        activity.onRequestPermissionsResult(10111, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // A grant is reported by the PERMISSON_GRANTED broadcast before the activity finishes.
        assertEquals("PERMISSON_GRANTED", lastAction(app));
        assertTrue(activity.isFinishing());

        // Broadcasts are cleared so lastAction sees only what the denied run sends.
        shadowOf(app).clearBroadcastIntents();
        activity = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
        activity.onRequestPermissionsResult(10111, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denial sends no app broadcast but still finishes the activity.
        assertNull(lastAction(app));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionListShowsStatesAndAsksOnTap() {
        // Only CAMERA is granted, so its row should read "Granted" while RECORD_AUDIO reads "Not
        // granted".
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PermissionControllerActivity activity = Robolectric.buildActivity(PermissionControllerActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rcv_permission);
        // Measuring and laying out the list over a 20000 px tall area makes the RecyclerView bind
        // every row as a child; without it getChildCount returns 0.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 20000);
        View camera = null;
        View audio = null;
        // Rows are found by their permission name text, so the check does not depend on row order.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String name = ((TextView) row.findViewById(R.id.txt_permission_name)).getText().toString();
            if (name.equals("CAMERA")) camera = row;
            if (name.equals("RECORD_AUDIO")) audio = row;
        }
        assertEquals("Granted", ((TextView) camera.findViewById(R.id.txt_permission_state)).getText().toString());
        assertEquals("Not granted", ((TextView) audio.findViewById(R.id.txt_permission_state)).getText().toString());
        // Tapping a not-granted row requests that permission.
        audio.performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
