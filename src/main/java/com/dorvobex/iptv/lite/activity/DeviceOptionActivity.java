/*
 * Offers a choice between a TV and a mobile layout and preselects it from the system UI mode. Both
 * the radio-group listener and the Next handler use the deviceType field. Next saves the choice in
 * the app settings, then opens LoginActivity after a 700 ms delay.
 */
package com.dorvobex.iptv.lite.activity;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dorvobex.iptv.lite.app.MyApplication;
import app.base.BaseActivity;
import com.dorvobex.night.lite.R;

public class DeviceOptionActivity extends BaseActivity {
    public TextView descriptionView;
    public RadioButton tvRadio, mobileRadio;
    public ImageView nextButton;
    public Context context;
    /**
     * Starts empty, but both branches of the UI-mode check in onCreate give it "TV" or "Mobile"
     * before any listener can run.
     */
    public String deviceType = "";
    public RadioGroup deviceRadioGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_option_layout);
        context = this;

        descriptionView = findViewById(R.id.txt_device_detect_desc);
        deviceRadioGroup = findViewById(R.id.radioGroup);
        nextButton = findViewById(R.id.btn_next);
        tvRadio = findViewById(R.id.rd_tv);
        mobileRadio = findViewById(R.id.rd_mobile);
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // Only the television UI mode preselects TV, and every other mode type falls to Mobile.
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            tvRadio.setChecked(true);
            mobileRadio.setChecked(false);
            deviceType = "TV";
            descriptionView.setText(getResources().getString(R.string.device_type_tv_desc));
        } else {
            tvRadio.setChecked(false);
            mobileRadio.setChecked(true);
            deviceType = "Mobile";
            descriptionView.setText(getResources().getString(R.string.device_type_mobile_desc));
        }
        deviceRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {

                // deviceType follows the checked button's id, not its translated label, so the
                // Next handler enables the TV layout whenever the TV button is checked.
                deviceType = checkedId == R.id.rd_tv ? "TV" : "Mobile";
                radioGroup.check(checkedId);
                // The description text follows tvRadio's checked state once the group's selection
                // is set, so it stays in step with deviceType.
                if (tvRadio.isChecked()) {
                    descriptionView.setText(getResources().getString(R.string.device_type_tv_desc));
                } else {
                    descriptionView.setText(getResources().getString(R.string.device_type_mobile_desc));
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!deviceType.isEmpty()) {
                    if (deviceType.equalsIgnoreCase("TV")) {
                        // Passing true asks for the TV layout, and any other deviceType passes
                        // false.
                        MyApplication.getInstance().getSettings().setWantedLayout(true);
                    } else {
                        MyApplication.getInstance().getSettings().setWantedLayout(false);
                    }
                    // The chosen name is stored as well as the layout flag.
                    MyApplication.getInstance().getSettings().setDeviceTypeName(deviceType);
                    // A Handler created here on the main thread runs the posted Runnable on that
                    // thread, where starting an activity is allowed.
                    Handler handler = new Handler();
                    Runnable r = new Runnable() {
                        public void run() {
                            Intent intent = new Intent(context, LoginActivity.class);
                            startActivity(intent);
                            // Finishing removes this screen, so going back from login does not
                            // return here.
                            finish();
                        }
                    };
                    // Disabling Next blocks repeated taps during the 700 ms wait, which would
                    // otherwise post several runnables and open LoginActivity more than once.
                    view.setEnabled(false);
                    handler.postDelayed(r, 700);
                }
            }
        });
    }
}
