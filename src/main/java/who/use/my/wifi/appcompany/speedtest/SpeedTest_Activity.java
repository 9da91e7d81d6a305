/*
 * Runs a network speed test screen. A button starts a chain of background tasks: ten timed TCP
 * connects to a host on port 80, then a download test, then an upload test against the same host.
 * Each progress report feeds the text readouts and the gauge. The host is a string resource chosen
 * by the device's country, which an HTTP lookup fills in after startup; until it answers, the
 * "other" resource is used. Wi-Fi and mobile selectors switch the radio, reset the readouts and
 * update shared flags. The toolbar menu offers mail, privacy, rating and sharing, and a banner ad
 * is added when the preferences and constants allow it.
 */
package who.use.my.wifi.appcompany.speedtest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import who.use.my.wifi.appcompany.R;
import who.use.my.wifi.appcompany.common.AppCompany_const;
import who.use.my.wifi.appcompany.common.PrefManager;
import who.use.my.wifi.appcompany.common.Privacy_Policy_activity;

/**
 * Holds the views, the chosen host and the network-selection flags that the click listeners and
 * nested tasks read and write. The task callbacks that touch views run on the main thread, while
 * doInBackground reads host on a worker thread.
 */
public class SpeedTest_Activity extends AppCompatActivity {


    private Button buttonTest;
    private TextView download;
    private TextView upload;
    /**
     * Replaced in onCreate by the gauge view from the layout; the download and upload progress
     * callbacks set its value in Mbps.
     */
    private SpeedGauge gauge;
    private ConnectivityManager connManager;
    NetworkInfo mWifi;

    private Context context;
    private ArrayList<Object> serverXML;
    private LocationManager mLocationManager;
    private AlphaAnimation anim;
    private String best;
    String up, down, ping;
    private final int DISTANCE = 0;
    private final int INDEX = 1;
    private final float LOCATION_REFRESH_DISTANCE = 0;
    private final long LOCATION_REFRESH_TIME = 0;
    private ArrayList<ArrayList<Float>> nearestlist;
    private ProgressDialog dialog;
    private ImageView reset;
    private TextView serverTag;
    private ScrollView scrollView;
    private String tmp;
    ImageView img_mob, img_wifi, img_mob_active, img_wifi_active;
    LinearLayout lin_mob, lin_wifi;
    String country = "";
    /**
     * flag_wf_set and flag_mb_set are flipped by wfSet and mbSet and decide whether those methods
     * reset the readouts.
     */
    boolean flag_mb_set = false;
    boolean flag_wf_set = false;
    TextView txt_mob, txt_wifi, txt_mob_test, txt_wifi_test, txt_dmb, txt_umb;
    /**
     * Host that every test phase connects to, set from a string resource by name. Each phase reads
     * it when it starts, so a lookup that answers mid-test changes the host for the phases that
     * follow.
     */
    private String host = "";
    NetworkInfo.State wifi, mobile;
    /**
     * wf_flag marks Wi-Fi as the chosen network and mb_flag mobile data; wifi_ft records whether
     * Wi-Fi was connected when the screen opened.
     */
    boolean mb_flag, wf_flag, wifi_ft;
    /**
     * Filled once in onCreate by reflection; it gates the mobile selector and the startup fallback
     * to mobile when Wi-Fi is down.
     */
    boolean mobileDataEnabled = false;
    boolean spinner_flag = false;
    /**
     * Read from the pref_ads preferences: 0 requests a normal banner, and any other value requests
     * non-personalized ads.
     */
    int ads_const;

    RelativeLayout layout;
    Toolbar toolbar;
    SharedPreferences spref;
    PrefManager prefManager;
    /**
     * Kept so onDestroy can stop the queue made by the latest country lookup.
     */
    RequestQueue requestQueue;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Finishes explicitly after the default handling; the toolbar home item is routed here as
     * well.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();
        SpeedTest_Activity.this.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each handled item returns true; any other id falls through to the default handling at
        // the end.
        switch (item.getItemId()) {

            case android.R.id.home: {
                SpeedTest_Activity.this.onBackPressed();
                return true;
            }

            case R.id.contact: {
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@developer.example"});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                // A device with no app for the mail type throws ActivityNotFoundException, which
                // is swallowed, so the menu tap then has no visible effect.
                try {
                    startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                }
                return true;
            }
            case R.id.privacy: {
                Intent i = new Intent(getApplicationContext(), Privacy_Policy_activity.class);
                // CLEAR_TOP brings back an existing privacy screen in the task instead of stacking
                // a second one above it.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                return true;
            }

            case R.id.rate: {
                // The store page and the share text both need a network, so isOnline gates them
                // and a centered toast reports when none is available.
                if (isOnline()) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()));
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), "No Internet Connection..", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                return true;
            }

            case R.id.share: {
                if (isOnline()) {
                    Intent intent = new Intent(Intent.ACTION_SEND);

                    intent.setType("text/plain");

                    intent.putExtra(Intent.EXTRA_TEXT, "Hi! I'm using a Who Use My Wi-Fi application. Check it out:http://play.google.com/store/apps/details?id=" + getPackageName());

                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(Intent.createChooser(intent, "Share with Friends"));
                } else {
                    Toast toast = Toast.makeText(getApplicationContext(), "No Internet Connection..", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                return true;
            }

        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * True only when an active network exists and is connected or connecting; no active network
     * yields null, which counts as offline.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * The "npa" extra set to "1" asks AdMob for non-personalized ads; onCreate attaches this
     * bundle when ads_const is not 0.
     */
    public Bundle getNonPersonalizedAdsBundle() {
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        return extras;
    }

    /**
     * Converts the screen width from pixels to density-independent units for the adaptive banner.
     * For example, 1080 px at density 2.75 gives 392.7, which is truncated to 392.
     */
    private AdSize getAdSize() {
        // Determine the screen width to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }


    /**
     * Builds the screen in a fixed order: toolbar, optional banner, views and animation, selector
     * listeners, a reflective check of mobile data, and then the startup network choice. That
     * choice must come last because it reads mWifi and mobileDataEnabled and may start the country
     * lookup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.speedtest_activity2);
        context = this;

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.toolbar_back_black_dark_icon);

        // Mode 0 opens the preferences file as private to the app.
        spref = getSharedPreferences("pref_ads", 0);
        ads_const = spref.getInt("ads_const", 0);

        layout =  findViewById(R.id.adView);
        prefManager = new PrefManager(this);
        // No banner is added when the preference manager's value is true or AdMob is switched off
        // in the constants. Otherwise ads_const picks between a normal and a non-personalized
        // request; both use the same unit id and adaptive size.
        if (!prefManager.getvalue()) {
            if (AppCompany_const.isActive_adMob) {
                if (ads_const == 0) {

                    AdView adView = new AdView(this);
                    adView.setAdSize(getAdSize());
                    adView.setAdUnitId(AppCompany_const.BANNER_AD_PUB_ID);
                    layout.addView(adView);

                    AdRequest adRequest = new AdRequest.Builder().build();
                    // Start loading the ad in the background.
                    adView.loadAd(adRequest);

                } else {

                    AdView adView = new AdView(this);
                    adView.setAdSize(getAdSize());
                    adView.setAdUnitId(AppCompany_const.BANNER_AD_PUB_ID);
                    layout.addView(adView);

                    // Request non-personalized ads from Google.
                    AdRequest adRequest =
                            new AdRequest.Builder()
                                    .addNetworkExtrasBundle(AdMobAdapter.class, getNonPersonalizedAdsBundle())
                                    .build();

                    // Start loading the ad in the background.
                    adView.loadAd(adRequest);
                }
            }
        }



        gauge = new SpeedGauge(this);
        serverXML = FeedXmlUtil.feed(this);

        download = findViewById(R.id.textViewDownload);
        upload = findViewById(R.id.textViewUpload);
        buttonTest = findViewById(R.id.buttonTest);

        connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Snapshot of the Wi-Fi state taken once here; the startup choice below reads it, while
        // the Wi-Fi selector queries the state afresh on every tap.
        mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Fades the test button in and out, reversing each second with no end. The latency task
        // starts it, and the upload task's onPostExecute clears it.
        anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(1000);
        anim.setStartOffset(20);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);

        download.setTextColor(getResources().getColor(R.color.Black));
        upload.setTextColor(getResources().getColor(R.color.Black));

        up = getResources().getString(R.string.upload);
        down = getResources().getString(R.string.download);
        ping = getResources().getString(R.string.ping);

        img_mob = findViewById(R.id.img_mob);
        img_wifi = findViewById(R.id.img_wifi);
        img_mob_active = findViewById(R.id.img_mob_active);
        img_wifi_active = findViewById(R.id.img_wifi_active);
        lin_mob = findViewById(R.id.lin_mob);
        lin_wifi = findViewById(R.id.lin_wifi);
        txt_dmb = findViewById(R.id.txt_dmb);
        txt_umb = findViewById(R.id.txt_umb);
        txt_mob_test = findViewById(R.id.txt_mob_test);
        txt_wifi_test = findViewById(R.id.txt_wifi_test);

        // Wi-Fi is shown as the active selector at startup whichever network the check below
        // picks, since mbSet does not change the images.
        img_wifi_active.setVisibility(View.VISIBLE);
        img_mob_active.setVisibility(View.INVISIBLE);

        // Choosing mobile turns Wi-Fi off so traffic goes over cellular. Both mobileDataEnabled
        // branches do the same thing whatever wf_flag holds. The progress dialog covers a fixed 3
        // second wait and is not tied to the switch completing.
        lin_mob.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                img_mob.setImageResource(R.drawable.speed_test_mobile_selected);
                img_wifi.setImageResource(R.drawable.speed_test_wifi_unselected);
                img_wifi_active.setVisibility(View.INVISIBLE);
                img_mob_active.setVisibility(View.VISIBLE);
                if (mobileDataEnabled && wf_flag == true) {
                    final ProgressDialog dialog = ProgressDialog.show(SpeedTest_Activity.this, "Connecting Cellular", "Please wait...", true);
                    WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                    // setWifiEnabled only asks the system to turn the radio off; the flags below
                    // record mobile as chosen before that switch finishes.
                    wifiMgr.setWifiEnabled(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    }, 3000);

                    mb_flag = true;
                    wf_flag = false;
                    mbSet();
                } else if (mobileDataEnabled && wf_flag == false) {
                    final ProgressDialog dialog = ProgressDialog.show(SpeedTest_Activity.this, "Connecting Cellular", "Please wait...", true);
                    WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                    wifiMgr.setWifiEnabled(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    }, 3000);
                    mb_flag = true;
                    wf_flag = false;
                    mbSet();

                } else {
                    // Without mobile data only an error dialog appears. Its OK and cancel
                    // listeners do nothing, so it simply closes, and the selector images stay
                    // switched to mobile.
                    AlertDialog.Builder builder = new AlertDialog.Builder(SpeedTest_Activity.this);
                    builder.setTitle("Cellular Error")
                            .setOnCancelListener(new CellularErrorCancelListener()).setMessage("Please Check Your Cellular Connection and Try Again").setCancelable(true).setNeutralButton("OK",
                            new CellularErrorOkListener()).show();
                }

            }
        });


        // Choosing Wi-Fi reads the current radio state rather than the startup snapshot. A
        // connected or connecting radio, or an earlier Wi-Fi choice, goes straight to wfSet;
        // otherwise the user is asked whether to enable Wi-Fi.
        lin_wifi.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                img_mob.setImageResource(R.drawable.speed_test_mobile_unselected);
                img_wifi.setImageResource(R.drawable.speed_test_wifi_selected);
                img_wifi_active.setVisibility(View.VISIBLE);
                img_mob_active.setVisibility(View.INVISIBLE);

                txt_mob_test.setTextColor(Color.parseColor("#b4b4b4"));
                txt_wifi_test.setTextColor(Color.parseColor("#4d4d4d"));

                wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
                if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING || wf_flag) {
                    wf_flag = true;
                    wfSet();
                } else if (wifi != NetworkInfo.State.CONNECTED || wifi != NetworkInfo.State.CONNECTING || wf_flag) {


                    AlertDialog.Builder builder = new AlertDialog.Builder(SpeedTest_Activity.this);
                    builder.setTitle("No Wifi Connection");
                    builder.setMessage("Do you need to open wifi ?");
                    builder.setPositiveButton("YES", new WifiEnableListener());
                    builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // Declining keeps the current setup and resets the readouts through
                            // mbSet.
                            mbSet();
                            dialog.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();

                }

            }
        });

        // getRealMetrics is absent on old platforms, so NoSuchMethodError falls back to
        // getMetrics, which excludes system decorations from the size.
        DisplayMetrics metrics = new DisplayMetrics();
        try {
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        } catch (NoSuchMethodError e) {
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }

        float sizeoftext = metrics.xdpi + metrics.ydpi;
        sizeoftext = sizeoftext / 2 * (float) 0;

        gauge.setSizeoftext((int) sizeoftext);

        // From here on gauge is the view from the layout, which the download and upload progress
        // updates drive.
        gauge = findViewById(R.id.speedGauge1);

        // getMobileDataEnabled is not part of ConnectivityManager's public API, so it is looked up
        // by reflection; any failure leaves the default of false.
        mobileDataEnabled = false; //default
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            Class cmClass = Class.forName(cm.getClass().getName());
            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true); // Make the method callable
            // get the setting for "mobile data"
            mobileDataEnabled = (Boolean) method.invoke(cm);
        } catch (Exception e) {

        }

        buttonTest.setText(getResources().getString(R.string.start_test));
        buttonTest.setOnClickListener(new TestButtonListener());
        // Until the country lookup answers, and when it fails, tests go to the server named "other".
        host = getStringResourceByName("other");
        // A connected Wi-Fi wins first, then enabled mobile data. Only these two branches start
        // the country lookup. With neither, the error dialog finishes the activity.
        if (mWifi.isConnected()) {
            wfSet();
            flag_wf_set = true;
            flag_mb_set = false;
            setTextView();
            wf_flag = true;
            wifi_ft = true;
            lookUpCountry();
        } else if (mobileDataEnabled) {
            mbSet();
            flag_wf_set = false;
            flag_mb_set = true;
            setTextView();
            wifi_ft = false;
            mb_flag = true;
            lookUpCountry();
        } else {
            showErrorConnection();
        }


    }


    @Override
    protected void onResume() {


        super.onResume();
    }

    /**
     * Resets the readouts, and resets them again when flag_wf_set is false, after which
     * flag_wf_set is true and flag_mb_set false. When flag_wf_set is already true, flag_mb_set is
     * left as it was.
     */
    public void mbSet() {


        setTextView();
        if (flag_wf_set != true) {
            setTextView();
            flag_wf_set = true;
            flag_mb_set = false;
        }


    }

    /**
     * Resets the readouts only while flag_mb_set is false, then sets it true and flag_wf_set
     * false. Repeated calls with no change to flag_mb_set in between do nothing more.
     */
    public void wfSet() {

        if (flag_mb_set != true) {
            setTextView();

            flag_wf_set = false;
            flag_mb_set = true;
        }
    }

    /**
     * Stops the lookup queue's dispatch threads before the activity goes away; the queue is null
     * when no lookup ran.
     */
    @Override
    public void onDestroy() {

        if (requestQueue != null) {
            requestQueue.stop();
        }
        super.onDestroy();
    }

    /**
     * Both cancelling and OK finish the activity, leaving no path to a test without a connection.
     */
    protected void showErrorConnection() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Network Error").setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        }).setMessage("Please Check Your Internet Connection and Try Again").setCancelable(true).setNeutralButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                }).show();
    }


    /**
     * Asks the system to turn Wi-Fi on and marks it chosen at once. As with the mobile switch, the
     * 3 second dialog is a fixed wait rather than a check of the result.
     */
    class WifiEnableListener implements DialogInterface.OnClickListener {


        public void onClick(DialogInterface dialog, int which) {
            final ProgressDialog dialog1 = ProgressDialog.show(SpeedTest_Activity.this, "Connecting Wifi", "Please wait...", true);
            WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            wifiMgr.setWifiEnabled(true);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog1.dismiss();
                }
            }, 3000);
            wf_flag = true;
            wfSet();
        }
    }

    /**
     * This listener and the OK listener below both leave the dialog's default dismissal as the
     * only effect.
     */
    class CellularErrorCancelListener implements DialogInterface.OnCancelListener {


        public void onCancel(DialogInterface dialog) {

        }
    }

    class CellularErrorOkListener implements DialogInterface.OnClickListener {


        public void onClick(DialogInterface dialog, int which) {

        }
    }


    /**
     * Returns true for every key code, so the activity consumes all key presses; back also
     * finishes it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            SpeedTest_Activity.this.finish();
        }


        return true;

    }


    /**
     * Starts the three-phase chain. The button stays disabled until the upload task's
     * onPostExecute re-enables it, so this button cannot start a second chain while one is
     * running.
     */
    class TestButtonListener implements View.OnClickListener {

        public void onClick(View v) {

            buttonTest.setText(getResources().getString(R.string.testing));
            buttonTest.setEnabled(false);
            Animation findAni = new AlphaAnimation(0, 1);
            findAni.setDuration(500);
            buttonTest.startAnimation(findAni);

            new SpeedTestLatency().execute();

        }
    }

    /**
     * Last phase. It runs SpeedTestMini's upload test on a worker thread and forwards its reports
     * to the UI; ul_avg and cycle accumulate the sum and count of speed reports.
     */
    private class SpeedTestUploadTask extends AsyncTask<String, Long, Long> {

        private boolean running = true;
        double ul_avg = 0;
        int cycle = 0;

        @Override
        protected void onCancelled() {
            running = false;
        }

        @Override
        protected void onPreExecute() {


            upload.setTextColor(getResources().getColor(R.color.Black));
            super.onPreExecute();
        }

        @Override
        protected Long doInBackground(String... params) {

            // A zero report is published first, so the readout and gauge start from 0 before any
            // measurement arrives.
            Long[] bits = {0L, 0L};
            publishProgress(bits); //empty ul speed
            // params are host and port as strings; the port is parsed here, so a non-numeric
            // second value throws NumberFormatException on the worker thread.
            SpeedTestMini stm = new SpeedTestMini(params[0], Integer.parseInt(params[1]));
            stm.setProgressReportListener(new UploadProgressListener());
            try {
                stm.doUploadtest();
            } catch (IOException e) {
                // An IO failure is only logged: doInBackground still returns and onPostExecute
                // still runs, so the chain ends in the normal way.
                e.printStackTrace();
            }

            return 0L;
        }

        @Override
        protected void onProgressUpdate(Long... values) {


            // Runs on the main thread for each publish. Speeds above 1,000,000 bits/s show in
            // Mbps, speeds above 1000 in Kbps, and anything lower in bits/sec. For example,
            // 2,500,000 shows 2.50 Mbps and 45,000 shows 45.00 Kbps, while exactly 1,000,000 shows
            // 1000.00 Kbps. The gauge always gets the Mbps figure, here 2.5 or 0.045.
            double ulspeed = values[0];
            long ulpercent = values[1];
            double speed = ulspeed / 1000000L;
            String s = "bits/sec";
            if (ulspeed > 1000000) {
                s = "Mbps";
                ulspeed = speed;
            } else if (ulspeed > 1000) {
                ulspeed = ulspeed / 1000;
                s = "Kbps";
            }

            upload.setText(String.format("%.2f", ulspeed));
            txt_umb.setText(s);
            gauge.setValue(speed);

        }


        /**
         * End of the whole chain: re-enables the button, stops its fading, restores the label and
         * drops the gauge back to zero.
         */
        @Override
        protected void onPostExecute(Long result) {

            upload.setTextColor(getResources().getColor(R.color.Black));
            buttonTest.setEnabled(true);
            buttonTest.clearAnimation();
            buttonTest.setText(getResources().getString(R.string.test_again));

            gauge.setValue(0.0);
        }

        /**
         * Called by SpeedTestMini during doInBackground. It remembers the last speed and
         * percentage so each publish pairs the fresh value with the other's latest one.
         */
        class UploadProgressListener implements ProgressReportListener {
            long ul_Percentage = 0;
            long ulbits_last = 0;

            @Override
            public void reportCurrentDownloadSpeed(long l) {
            }

            @Override
            public void reportCurrentDownloadProgress(long l) {
            }

            @Override
            public void reportCurrentUploadSpeed(long ubits_last) {
                // Published before ulbits_last is updated, together with the percentage reported
                // last.
                publishProgress(new Long[]{ubits_last, ul_Percentage});
                ulbits_last = ubits_last;
                ul_avg = ul_avg + ubits_last;
                cycle = cycle + 1;
            }

            @Override
            public void reportCurrentUploadPercentage(long ulpercent) {
                // The percentage is paired with the most recent upload speed.
                publishProgress(new Long[]{ulbits_last, ulpercent});
                ul_Percentage = ulpercent;
            }
        }
    }

    /**
     * Middle phase, with the same flow as the upload task but for download. Its onPostExecute
     * starts the upload task instead of ending the chain.
     */
    private class SpeedTestDownloadTask extends AsyncTask<String, Long, Long> {

        private boolean running = true;

        @Override
        protected void onCancelled() {
            running = false;
        }

        @Override
        protected void onPreExecute() {
            download.setTextColor(getResources().getColor(R.color.Black));
            super.onPreExecute();
        }

        @Override
        protected Long doInBackground(String... params) {

            Long[] bits = {0L, 0L};
            publishProgress(bits); //empty dl speed
            SpeedTestMini stm = new SpeedTestMini(params[0], Integer.parseInt(params[1]));
            stm.setProgressReportListener(new DownloadProgressListener());
            try {
                stm.doDownloadtest();
            } catch (IOException e) {
                // A failure here is only logged, so the upload phase still follows.
                e.printStackTrace();
            }

            return 0L;
        }

        @Override
        protected void onProgressUpdate(Long... values) {

            // Uses the same unit thresholds as the upload readout, but these labels carry a
            // leading space, and the raw speed is also logged.
            double dlspeed = values[0];
            Log.d("Speed test", " " + dlspeed);
            double speed = dlspeed / 1000000L;
            String s = " bits/sec";

            if (dlspeed > 1000000) {
                s = " Mbps";
                dlspeed = speed;
            } else if (dlspeed > 1000) {
                dlspeed = dlspeed / 1000;
                s = " Kbps";
            }

            download.setText(String.format("%.2f", dlspeed));
            txt_dmb.setText(s);
            gauge.setValue(speed);

        }

        @Override
        protected void onPostExecute(Long result) {

            // Upload uses host as it stands now, so a lookup that answered during the download
            // changes the server for the upload.
            new SpeedTestUploadTask().execute(new String[]{host, "80"});
            download.setTextColor(getResources().getColor(R.color.Black));
            gauge.setValue(0.0);
        }

        class DownloadProgressListener implements ProgressReportListener {
            /**
             * One array is reused for every publish; slot 0 holds the speed and slot 1 the
             * percentage.
             */
            Long[] data = new Long[3];

            long dl_Percentage = 0;
            long dlbits_last = 0;
            long ulbits_last = 0;

            @Override
            public void reportCurrentDownloadSpeed(long dbits_last) {
                data[0] = dbits_last;
                data[1] = dl_Percentage;
                publishProgress(data);
                dlbits_last = dbits_last;
            }

            @Override
            public void reportCurrentDownloadProgress(long dpercent) {
                data[0] = dlbits_last;
                data[1] = dpercent;
                publishProgress(data);
                dl_Percentage = dpercent;
            }

            @Override
            public void reportCurrentUploadSpeed(long l) {

            }

            @Override
            public void reportCurrentUploadPercentage(long l) {

            }
        }
    }

    /**
     * First phase: measures connection latency to the host and, when done, starts the download
     * phase.
     */
    private class SpeedTestLatency extends AsyncTask<String, Void, Long> {

        private boolean running = true;

        @Override
        protected void onCancelled() {
            running = false;
        }

        @Override
        protected void onPreExecute() {
            buttonTest.startAnimation(anim);

            super.onPreExecute();
        }

        @Override
        protected Long doInBackground(String... params) {
            long mst = 0;
            // Ten connects are timed, and each is truncated to whole milliseconds before summing.
            // A failed connect still adds the time until it failed. For example, a total of 230 ms
            // gives 23.
            for (int i = 0; i < 10; i++) {
                long startNanos = System.nanoTime();
                // time a TCP connect to port 80 of the host
                try {
                    // A test started before the country lookup answers uses the "other" server.
                    new Socket(InetAddress.getByName(host), 80).close();
                } catch (IOException e) {
                    Log.v("multiping", "Pinger80 " + e.toString());
                }
                mst = mst + (System.nanoTime() - startNanos) / 1000000L;
            }
            long temp = mst / 10L;
            Log.d("pinnnggg1", String.valueOf(temp));
            // The average is only logged; onPostExecute moves straight on to the download phase.
            return mst / 10L;
        }

        @Override
        protected void onPostExecute(Long result) {
            Log.d("pinnnggg", String.valueOf(result));
            super.onPostExecute(result);

            new SpeedTestDownloadTask().execute(new String[]{host, "80"});
        }
    }

    /**
     * Turns a country name into a resource name by dropping whitespace and hyphens and
     * lowercasing, so "United States" becomes "unitedstates", and then resolves it. An unknown
     * name falls back to "other".
     */
    public void setServer(String s) {

        s = s.replaceAll("\\s", "");
        s = s.replaceAll("-", "");
        s = s.toLowerCase();
        this.host = this.getStringResourceByName(s);
        System.out.println("HOST :::: " + host);
        System.out.println("HOST :::: " + host);
        System.out.println("HOST :::: " + host);
        System.out.println("HOST :::: " + host);
        System.out.println("HOST :::: " + host);
    }

    /**
     * POSTs with no parameters to a public IP geolocation service and reads the country field of
     * its JSON reply. A reply without that field throws JSONException, which is only printed and
     * leaves host unchanged. A network error shows its message in a long centered toast.
     */
    private void lookUpCountry() {


        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://ip-api.com/json", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {


                    JSONObject jobj = new JSONObject(response);
                    country = jobj.getString("country");
                    System.out.println("Country :::: " + country);
                    System.out.println("Country :::: " + country);
                    System.out.println("Country :::: " + country);
                    System.out.println("Country :::: " + country);
                    System.out.println("Country :::: " + country);
                    setServer(country);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast toast = Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();

                return map;
            }
        };

        // Each call builds a fresh request queue, stopped in onDestroy.
        requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(stringRequest);
    }

    /**
     * Looks up a string resource by name in this package and returns its text. An exception or an
     * unknown name falls back to the "other" resource.
     */
    private String getStringResourceByName(String s) {
        String packageName = getPackageName();
        int id = 0;
        try {
            id = getResources().getIdentifier(s, "string", packageName);
        } catch (Exception e) {
            id = getResources().getIdentifier("other", "string", packageName);
        }
        // getIdentifier returns 0 for an unknown name
        if (id == 0) {
            id = getResources().getIdentifier("other", "string", packageName);
        }

        return getString(id);
    }

    /**
     * Resets both readouts to 0 and restores the start label; the unit labels and the gauge keep
     * their last values.
     */
    public void setTextView() {
        String zero = "0";
        download.setText(zero);
        upload.setText(zero);


        buttonTest.setText(getResources().getString(R.string.start_test));


    }


}
