/*
 * Splash screen shown before PlayerMainActivity. onCreate sets the layout and initialises the ad
 * SDK. From API 23 up it first asks for the phone-state and storage permissions, and only once
 * both are granted does initView load a native ad and start an eight-second countdown. The
 * countdown's end or a tap on the skip button calls intentActivity, which opens the main activity
 * and finishes this one. A returned ad fills the hidden container, and tapping it clears
 * intentSwitch, so the countdown will not navigate a second time. Refusing a permission sends the
 * user to the app's settings page.
 */
package org.garlebex.oms.media;

import static org.garlebex.oms.media.OMSMediaManager.MEDIA_LOADER_TAG;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.heytap.msp.mobad.api.ad.NativeAd;
import com.heytap.msp.mobad.api.listener.INativeAdListener;
import com.heytap.msp.mobad.api.params.INativeAdData;
import com.heytap.msp.mobad.api.params.INativeAdFile;
import com.heytap.msp.mobad.api.params.NativeAdError;

import java.util.ArrayList;
import java.util.List;

import org.garlebex.player.PlayerMainActivity;

public class NativeSplashActivity extends Activity implements INativeAdListener {
    private static final int REQUEST_PERMISSIONS_CODE = 100;
    private AQuery mAQuery;
    private NativeAd mNativeAd;
    private INativeAdData mINativeAdData;
    /**
     * Permissions still missing, filled by checkAndRequestPermissions and sent as one request.
     */
    private List<String> mNeedRequestPMSList = new ArrayList<>();

    Button skipTime;
    /**
     * Runs for 8000 ms and ticks every 1000 ms. The label shows whole seconds by integer division,
     * so 5400 ms left reads as 5. onFinish navigates only while intentSwitch is still true.
     */
    CountDownTimer timer = new CountDownTimer(8000,1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            skipTime.setText(millisUntilFinished/1000+"s跳转");
        }

        @Override
        public void onFinish() {
            if(intentSwitch) {
                intentActivity();
            }
        }
    };


    /**
     * Cleared when the ad is tapped, because that tap already navigates; otherwise the countdown
     * would start the main activity again.
     */
    boolean intentSwitch = true;

    /**
     * If nothing is missing the view is set up at once; otherwise the flow continues in
     * onRequestPermissionsResult with REQUEST_PERMISSIONS_CODE.
     */
    private void checkAndRequestPermissions() {
        // Each permission missing is added for a single request.
        if (ActivityCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
            Log.d(MEDIA_LOADER_TAG, "NativeSplashActivity -> checkAndRequestPermissions READ_PHONE_STATE");
            this.mNeedRequestPMSList.add("android.permission.READ_PHONE_STATE");
        }
        if (ActivityCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            Log.d(MEDIA_LOADER_TAG, "NativeSplashActivity -> checkAndRequestPermissions WRITE_EXTERNAL_STORAGE");
            this.mNeedRequestPMSList.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }
        if (this.mNeedRequestPMSList.size() == 0) {
            initView();
            return;
        }
        String[] permissions = new String[this.mNeedRequestPMSList.size()];
        this.mNeedRequestPMSList.toArray(permissions);
        ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS_CODE);
    }

    /**
     * Arguments are name then type. getIdentifier returns 0 when the name is not found in this
     * package.
     */
    private int getResourceId(String resourceName, String resourceType){
        return getResources().getIdentifier(resourceName, resourceType, getPackageName());
    }

    /**
     * Reads the current grant state of both permissions, so a grant made outside the dialog also
     * counts.
     */
    private boolean hasNecessaryPMSGranted() {
        Log.d(MEDIA_LOADER_TAG, "NativeSplashActivity -> hasNecessaryPMSGranted");
        return ActivityCompat.checkSelfPermission(this, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The ad container stays hidden until showAd has valid data. The skip button is bound by
     * method name, so intentActivity must stay public and keep its name.
     */
    private void initView() {
        Log.d(MEDIA_LOADER_TAG, "NativeSplashActivity -> initView");

        this.mAQuery = new AQuery(this);
        this.findViewById(getResourceId("native_ad_container", "id")).setVisibility(View.GONE);
		this.mAQuery.id(getResourceId("intent_activity", "id")).clicked(this, "intentActivity");

        loadAd();
    }

    /**
     * A failure to start the main activity is only printed, and the splash still finishes, so the
     * user is never left on this screen.
     */
    public void intentActivity() {
        Log.d(MEDIA_LOADER_TAG, "NativeSplashActivity -> intentActivity");
        try {
            startActivity(new Intent(this, PlayerMainActivity.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }

    public void loadAd() {
        Log.d(MEDIA_LOADER_TAG, "NativeSplashActivity -> loadAd");
        // Loading runs from here, and its result arrives in onAdSuccess, onAdFailed or onAdError.
        this.mNativeAd = new NativeAd(this, Constants.NATIVE_POS_ID, this);
        if (this.mNativeAd != null) {
            this.mNativeAd.loadAd();
        }
        // The countdown starts however the load turns out, so the splash leaves after eight
        // seconds even without an ad.
        timer.start();
    }

    /**
     * Errors are only logged; the countdown that is already running still moves the user on.
     */
    public void onAdError(NativeAdError nativeAdError, INativeAdData iNativeAdData) {
        Log.e(MEDIA_LOADER_TAG, "NativeSplashActivity -> onAdError: " + nativeAdError.toString());
    }

    public void onAdFailed(NativeAdError nativeAdError) {
        Log.e(MEDIA_LOADER_TAG, "NativeSplashActivity -> onAdFailed: " + nativeAdError.toString());
    }

    /**
     * An empty or null list shows nothing. Otherwise only the first item is used.
     */
    public void onAdSuccess(List<INativeAdData> list) {
        if (list != null && list.size() > 0) {
            this.mINativeAdData = list.get(0);
            showAd();
            Log.d(MEDIA_LOADER_TAG, "NativeSplashActivity -> onAdSuccess");
        }
    }

    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        Log.d(MEDIA_LOADER_TAG, "NativeSplashActivity -> onCreate");
        setContentView(getResourceId("activity_native_text_icon_512_512", "layout"));
        // The SDK is initialised before the permission check, and again after a later grant.
        OMSMediaManager.initContext(this);

        // Runtime permission requests apply only above API 22; older devices go straight to the
        // ad.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            Log.d(MEDIA_LOADER_TAG, "NativeSplashActivity -> trying checkAndRequestPermissions");
            checkAndRequestPermissions();
        } else {
            initView();
        }
        // The skip button is looked up after initView may already have started the timer. Tick
        // callbacks run later on the main thread, after onCreate has returned.
        skipTime = findViewById(getResourceId("intent_activity","id"));
    }

    protected void onDestroy() {
        Log.d(MEDIA_LOADER_TAG, "NativeSplashActivity -> onDestroy");
        // Stop the countdown so it cannot start the main activity a second time
        timer.cancel();
        // Releases the ad object, but only if loadAd created one; before that, only the timer is
        // cancelled.
        if (this.mNativeAd != null) {
            this.mNativeAd.destroyAd();
            finish();
        }
        super.onDestroy();
    }

    /**
     * Only REQUEST_PERMISSIONS_CODE is handled. Success is judged by hasNecessaryPMSGranted rather
     * than by grantResults.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d(MEDIA_LOADER_TAG, "NativeSplashActivity -> onRequestPermissionsResult code=" + requestCode);
        switch (requestCode) {
            case REQUEST_PERMISSIONS_CODE:
                if (hasNecessaryPMSGranted()) {
                    OMSMediaManager.initContext(this);
                    initView();
                    return;
                }
                // When a permission is still refused, a toast explains what is needed, the app's
                // details settings page is opened, and the splash finishes without showing an ad.
                Toast.makeText(this, "缺少游戏运行必须的READ_PHONE_STATE、WRITE_EXTERNAL_STORAGE两个权限！请点击\"应用权限\"，打开所需要的权限。", Toast.LENGTH_LONG).show();
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
                finish();
                return;
            default:
                return;
        }
    }

    public void showAd() {
        Log.d(MEDIA_LOADER_TAG, "NativeSplashActivity -> showAd");
        // Nothing is shown for a missing item or one the SDK reports as invalid; the countdown
        // then still navigates.
        if (this.mINativeAdData != null && this.mINativeAdData.isAdValid()) {
            findViewById(getResourceId("native_ad_container", "id")).setVisibility(View.VISIBLE);

            // Icon and logo are optional, and each is loaded by URL only when present.
            if (this.mINativeAdData.getIconFiles() != null && this.mINativeAdData.getIconFiles().size() > 0) {
                INativeAdFile iconFile = this.mINativeAdData.getIconFiles().get(0);
                mAQuery.id(getResourceId("icon_iv", "id")).image(iconFile.getUrl(), false, true);
            }

            if (this.mINativeAdData.getLogoFile() != null) {
                mAQuery.id(getResourceId("logo_iv", "id")).image(this.mINativeAdData.getLogoFile().getUrl(), false, true);
            }


            // Null texts become empty strings so that no placeholder text from the layout remains.
            mAQuery.id(getResourceId("title_tv", "id")).text(this.mINativeAdData.getTitle() != null ? this.mINativeAdData.getTitle() : "");
            mAQuery.id(getResourceId("desc_tv", "id")).text(this.mINativeAdData.getDesc() != null ? this.mINativeAdData.getDesc() : "");

            // The action button only reports the click to the ad; it does not leave the splash.
            mAQuery.id(getResourceId("action_bn", "id")).text(this.mINativeAdData.getClickBnText() != null ? this.mINativeAdData.getClickBnText() : "").clicked(new View.OnClickListener() {
                public void onClick(View view) {
                    mINativeAdData.onAdClick(view);

                }
            });
            // Tapping the splash area clears intentSwitch, opens the main activity and then
            // reports the click. The id test keeps a tap on the action button from taking this
            // path.
            mAQuery.id(getResourceId("splash", "id")).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() != getResourceId("action_bn", "id")) {
                        intentSwitch = false;
                        intentActivity();
                        mINativeAdData.onAdClick(v);
                    }
                }

            });
            // The impression is reported only after every view has been filled and the container
            // made visible.
            this.mINativeAdData.onAdShow(this.findViewById(getResourceId("native_ad_container", "id")));
        }
    }
}
