/*
 * Robolectric tests of SpeedTest_Activity. Each test first sets shadowed connectivity, telephony
 * or preference state, then builds the activity so that its startup sees that state, and checks
 * the dialogs, readings, ad banner and menu actions. Robolectric resets shadows and preferences
 * between tests, but within one test the state carries over to every activity built after it.
 * connectWifi is static so that SpeedTestRunTest and SpeedTestLauncher can reuse it.
 */
package who.use.my.wifi.appcompany.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowToast;

import who.use.my.wifi.appcompany.R;
import who.use.my.wifi.appcompany.common.Privacy_Policy_activity;

@RunWith(RobolectricTestRunner.class)
public class SpeedTestActivityTest {

    /**
     * The application context, used here to reach shadowed system services and shared preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** The device is on a connected Wi-Fi network, which is also the active one. */
    static void connectWifi() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A CONNECTED Wi-Fi NetworkInfo is registered both for TYPE_WIFI and as the active
        // network, so queries by type and queries for the active network both report Wi-Fi.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    /** Mobile data is switched on for the default data subscription. */
    private void enableMobileData() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The same TelephonyManager is made the manager for subscription 1, and 1 is made the
        // default data subscription, so a lookup through the default subscription also reports
        // data as enabled.
        shadowOf(telephony).setDataEnabled(true);
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(1, telephony);
    }

    private static SpeedTest_Activity start() {
        // setup() drives the activity through create, start and resume, so its startup dialogs and
        // views exist when this returns.
        return Robolectric.buildActivity(SpeedTest_Activity.class).setup().get();
    }

    private static String text(SpeedTest_Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void opensOnWifiWithReadingsAtZeroAndTheServerList() {
        connectWifi();
        SpeedTest_Activity activity = start();

        assertEquals("0", text(activity, R.id.textViewDownload));
        assertEquals("0", text(activity, R.id.textViewUpload));
        assertEquals(activity.getString(R.string.start_test), text(activity, R.id.buttonTest));
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getNavigationIcon());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_wifi_active).getVisibility());
        // On Wi-Fi, startup shows no alert, unlike the no-connection case below.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The first entry of the bundled list is the United States server, whose host comes from
        // the unitedstates string.
        Map<?, ?> first = (Map<?, ?>) FeedXmlUtil.feed(activity).get(0);
        assertEquals("United States", first.get("country"));
        assertEquals(activity.getString(R.string.unitedstates), first.get("host"));
    }

    @Test
    public void withNoConnectionNetworkErrorOkOrCancelClosesTheScreen() {
        // No connectivity was set, so startup shows Network Error; both its neutral button and
        // cancelling it must finish the activity.
        SpeedTest_Activity activity = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Network Error", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Runs the work posted to the main looper before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // A second activity in the same test, whose dialog is now the latest one.
        SpeedTest_Activity cancelled = start();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void wifiSelectorAsksOffWifiAndResetsReadingsOnWifi() {
        enableMobileData();
        SpeedTest_Activity activity = start();
        WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        // With mobile data on and Wi-Fi off, tapping the Wi-Fi selector asks first; its positive
        // button turns Wi-Fi on and shows Connecting Wifi.
        wifiManager.setWifiEnabled(false);
        activity.findViewById(R.id.lin_wifi).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Wifi Connection", shadowOf(ask).getTitle());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wifiManager.isWifiEnabled());
        Dialog connecting = ShadowDialog.getLatestDialog();
        assertEquals("Connecting Wifi", shadowOf(connecting).getTitle());
        // After three seconds of looper time, the connecting dialog has been dismissed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(connecting.isShowing());

        // Started on mobile data, then Wi-Fi connected: the selector no longer asks.
        SpeedTest_Activity joined = start();
        connectWifi();
        joined.findViewById(R.id.lin_wifi).performClick();
        // assertSame with the earlier dialog proves that no new dialog was shown.
        assertSame(connecting, ShadowDialog.getLatestDialog());

        SpeedTest_Activity onWifi = start();
        ((TextView) onWifi.findViewById(R.id.textViewDownload)).setText("5.00");
        // A reading was set by hand, so tapping the Wi-Fi selector while on Wi-Fi shows it reset
        // to 0, again with no new dialog.
        onWifi.findViewById(R.id.lin_wifi).performClick();
        assertEquals("0", text(onWifi, R.id.textViewDownload));
        assertSame(connecting, ShadowDialog.getLatestDialog());
    }

    @Test
    public void mobileSelectorSwitchesWifiOffWithMobileDataElseCellularError() {
        // Started on mobile data alone: the selector goes to cellular, with no error.
        enableMobileData();
        // With mobile data on and no Wi-Fi connected, the mobile selector goes straight to
        // Connecting Cellular.
        start().findViewById(R.id.lin_mob).performClick();
        assertEquals("Connecting Cellular", shadowOf(ShadowDialog.getLatestDialog()).getTitle());

        connectWifi();
        SpeedTest_Activity withData = start();
        WifiManager wifiManager = (WifiManager) withData.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
        // With Wi-Fi on and mobile data still enabled, tapping mobile turns Wi-Fi off and shows
        // Connecting Cellular, which closes within three seconds.
        withData.findViewById(R.id.lin_mob).performClick();
        assertFalse(wifiManager.isWifiEnabled());
        Dialog connecting = ShadowDialog.getLatestDialog();
        assertEquals("Connecting Cellular", shadowOf(connecting).getTitle());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(connecting.isShowing());

        // With data disabled, the mobile selector shows Cellular Error, and the mobile marker is
        // still visible.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDataEnabled(false);
        SpeedTest_Activity noData = start();
        noData.findViewById(R.id.lin_mob).performClick();
        assertEquals("Cellular Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(View.VISIBLE, noData.findViewById(R.id.img_mob_active).getVisibility());
    }

    @Test
    public void bannerRequestFollowsAdsConstUnlessAdsWereRemoved() {
        connectWifi();
        // The AdView is the first child of the adView container; with no ads_const preference, its
        // request carries no AdMob extras.
        AdView plain = (AdView) ((RelativeLayout) start().findViewById(R.id.adView)).getChildAt(0);
        assertNull(plain.getLoadedRequest().getNetworkExtrasBundle(AdMobAdapter.class));

        // An ads_const of 1 in pref_ads makes the banner request carry npa = "1" in the AdMob
        // extras bundle.
        app.getSharedPreferences("pref_ads", 0).edit().putInt("ads_const", 1).commit();
        AdView npa = (AdView) ((RelativeLayout) start().findViewById(R.id.adView)).getChildAt(0);
        assertEquals("1", npa.getLoadedRequest().getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));

        // The ads_removed flag that PrefManager reads leaves the container with no children, even
        // with ads_const still set to 1.
        app.getSharedPreferences("pref_purchase", 0).edit().putBoolean("ads_removed", true).commit();
        assertEquals(0, ((RelativeLayout) start().findViewById(R.id.adView)).getChildCount());
    }

    @Test
    public void backUpAndTheBackKeyCloseTheScreen() {
        connectWifi();
        SpeedTest_Activity back = start();
        // A back press, the toolbar home item and a KEYCODE_BACK key-down each finish the
        // activity, and each path gets its own fresh activity.
        back.onBackPressed();
        assertTrue(back.isFinishing());

        SpeedTest_Activity up = start();
        shadowOf(up).clickMenuItem(android.R.id.home);
        assertTrue(up.isFinishing());

        SpeedTest_Activity key = start();
        key.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(key.isFinishing());
    }

    @Test
    public void privacyOpensThePolicyScreen() {
        connectWifi();
        SpeedTest_Activity activity = start();
        shadowOf(activity).clickMenuItem(R.id.privacy);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Privacy_Policy_activity.class.getName(), started.getComponent().getClassName());
        // Building the policy screen from the very intent that was started checks both the target
        // and the text it shows.
        Privacy_Policy_activity policy = Robolectric.buildActivity(Privacy_Policy_activity.class, started).setup().get();
        assertEquals(policy.getString(R.string.privacy_policy),
                ((TextView) policy.findViewById(R.id.privacy_policy)).getText().toString());
    }

    @Test
    public void rateOfflineShowsTheToastAndShareOnlineOffersAChooser() {
        connectWifi();
        SpeedTest_Activity activity = start();
        // Share goes through a chooser, and the text of its wrapped intent contains the package
        // name.
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(activity.getPackageName()));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, rate shows the toast and starts nothing. The null proves the
        // queue is empty, since the chooser was already taken from it.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(activity).clickMenuItem(R.id.rate);
        assertEquals("No Internet Connection..", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
