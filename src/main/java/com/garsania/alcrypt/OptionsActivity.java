/*
 * Lets the user choose how the disk is protected (by PIN, by location, by both or by neither) and
 * returns the choice to the calling activity as the extras mode, code, loc, locrange and retry.
 * The screen is filled from MainActivity's stored scheme and counter. The checkbox listeners keep
 * the destroy option tied to the PIN box and the OK button tied to a location fix.
 * validateSettings picks the outcome: when a PIN is wanted, KeyPadActivity is started first and
 * onActivityResult builds the result from the code it returns; otherwise the result is set at
 * once.
 */
package com.garsania.alcrypt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garsania.utils.InventoryUtils;
import com.garsania.utils.Utils;

public class OptionsActivity extends AppCompatActivity {
    /**
     * Holds the picker value as text, captured when a PIN path is taken. It reaches the result
     * only when the destroy box is checked; otherwise "0" is sent. Being static, it keeps its last
     * value across instances of this screen.
     */
    private static String retries                   = "3";
    /**
     * Mirrors the destroy checkbox, and onActivityResult reads it after the keypad returns.
     */
    private        boolean isDestruct               = false;
    private        CheckBox cbGeo                   = null;
    private        CheckBox cbPIN                   = null;
    private        ImageView btnOK                   = null;
    private        NumberPicker triesNo             = null;
    private        SeekBar locRangeBar              = null;
    /**
     * Distance in meters, kept as text. The default "50" matches seek bar position 0, and every
     * move of the bar rewrites it.
     */
    private        String rangeValue                = "50";
    /**
     * Position p on the bar stands for RANGE_MIN + p * RANGE_STEP meters, so position 0 is 50 m
     * and position 19 is 1000 m.
     */
    private int RANGE_STEP  = 50;
    private int RANGE_MAX   = 1000;
    private int RANGE_MIN   = 50;

    /**
     * Builds "latitude|longitude" from the fix held in Utils, or returns an empty string when
     * there is no fix.
     */
    private String getLoc(){
        if(Utils.currentLocation==null) return "";
        else {
            return Utils.currentLocation.getLatitude()+"|"+Utils.currentLocation.getLongitude();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selector);

        cbPIN                   = findViewById(R.id.CheckBoxPIN);
        cbGeo                   = findViewById(R.id.CheckBoxGeo);
        CheckBox cbDestroy      = findViewById(R.id.CheckBoxDestroy);
        triesNo                 = findViewById(R.id.numberPicker5);
        btnOK                   = findViewById(R.id.buttonOK);

        locRangeBar = findViewById(R.id.seekBar);

        // (1000 - 50) / 50 = 19, so the bar has 20 positions covering 50 to 1000 meters.
        locRangeBar.setMax((RANGE_MAX-RANGE_MIN)/RANGE_STEP);
        locRangeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: progress 3 gives 50 + 3 * 50 = 200. rangeValue becomes "200", and the
                // label shows 200.0 meters (val is a double) with the rounded feet value below it.
                double val = RANGE_MIN+progress*RANGE_STEP;
                rangeValue      = String.valueOf((int)Math.round(val)) ;
                double fval     = Utils.meterToFoot(val);

                TextView tvDistance   = findViewById(R.id.textViewDistance);
                tvDistance.setText(val+" mètres\n"+Math.round(fval)+" feet");
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        triesNo.setMaxValue(10);
        triesNo.setMinValue(3);
        triesNo.setValue(3);

        locRangeBar.setProgress(0);

        // Runs before the MainActivity scheme and counter fields are read below, so those reads
        // come after it.
        MainActivity.readDataFile();

        // The destroy option is usable only with a PIN. A non-zero stored counter means destroy
        // was on, and in that case the counter becomes the picker value.
        cbPIN.setChecked(MainActivity.mediaSecurityScheme.contains("PIN"));
        cbDestroy.setEnabled(cbPIN.isChecked());
        cbDestroy.setChecked(MainActivity.cntrToDestroy!=0);
        isDestruct = cbDestroy.isChecked();
        if (isDestruct) triesNo.setValue(MainActivity.cntrToDestroy);

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateSettings();
            }
        });

        cbPIN.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                // Unchecking PIN also clears and disables destroy, which keeps a retry count tied
                // to a PIN.
                if(!cb.isChecked()) cbDestroy.setChecked(false);
                isDestruct = cbDestroy.isChecked();
                cbDestroy.setEnabled(cb.isChecked());
            }
        });

        cbGeo.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                // Unchecking location always shows OK. Checking it with GPS hides OK until a fix
                // exists. Without GPS, the screen closes at once with RESULT_OK and purchaseGPS
                // set, so the caller gets that flag instead of settings.
                if(!cb.isChecked()){
                    btnOK.setVisibility(View.VISIBLE);
                } else {
                    if(InventoryUtils.hasGPS){
                        btnOK.setVisibility( Utils.currentLocation==null ? View.INVISIBLE : View.VISIBLE);
                        if(Utils.currentLocation==null)
                            Toast.makeText(OptionsActivity.this,getString(R.string.missing_location_data),Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("purchaseGPS", true);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                }
            }
        });

        if(MainActivity.mediaSecurityScheme.contains("GEO")) {
            // Restores the stored range: "300" gives (300 - 50) / 50 = 5, and the listener then
            // sets rangeValue back to "300". Values between steps round down, so "320" also lands
            // on 300.
            int idx = (Integer.parseInt(MainActivity.requestedLocationRange)-RANGE_MIN)/RANGE_STEP;
            locRangeBar.setProgress(idx);
            cbGeo.setChecked(true);
        }

        cbDestroy.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) v;
                if(cb.isChecked()) {
                    isDestruct= true;
                } else {
                    isDestruct= false;
                }
            }
        });
    }

    /**
     * Chooses the outcome from the two boxes. Without location, a PIN goes through the keypad with
     * mode "PIN" and no location, while no PIN returns an empty mode with range "100" and retry
     * "0". With location and GPS, a missing fix only shows a message. With a fix, a PIN goes
     * through the keypad with mode "PIN|GEO" and the current position, and no PIN returns mode
     * "GEO" directly. With location checked but no GPS, nothing happens.
     */
    private void validateSettings() {
        if(!cbGeo.isChecked()){
            if(cbPIN.isChecked()){
                retries = String.valueOf(triesNo.getValue());
                Intent intent = new Intent(this,KeyPadActivity.class);
                intent.putExtra("mode","PIN");
                intent.putExtra("loc",  "");
                intent.putExtra("locrange",  rangeValue);
                startActivityForResult(intent, MainActivity.KEYPAD_VERIF);
            } else {
                Intent intent = new Intent();
                intent.putExtra("mode", "");
                intent.putExtra("code", "");
                intent.putExtra("loc", "");
                intent.putExtra("locrange", "100");
                intent.putExtra("retry", "0");
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
            return;
        }

        if(InventoryUtils.hasGPS){
            if(Utils.currentLocation==null){
                Toast.makeText(OptionsActivity.this,getString(R.string.missing_location_data),Toast.LENGTH_LONG).show();
                return;
            }
            if(cbPIN.isChecked()){
                retries = String.valueOf(triesNo.getValue());
                Intent intent = new Intent(this,KeyPadActivity.class);
                intent.putExtra("mode","PIN|GEO");
                intent.putExtra("loc",  getLoc());
                intent.putExtra("locrange", rangeValue);
                startActivityForResult(intent, MainActivity.KEYPAD_VERIF);
            } else {
                Intent intent = new Intent();
                intent.putExtra("mode", "GEO");
                intent.putExtra("code", "");
                intent.putExtra("loc", getLoc());
                intent.putExtra("locrange", rangeValue);
                intent.putExtra("retry", "0");
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
            return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == MainActivity.KEYPAD_VERIF) {
            if(resultCode == Activity.RESULT_OK){
                try {
                    String code     = data.getStringExtra("code");
                    String posRef   = data.getStringExtra("loc");
                    String rango    = data.getStringExtra("locrange");
                    if(code.length()>0) {
                        Intent intentRes = new Intent();
                        intentRes.putExtra("loc", posRef);
                        intentRes.putExtra("locrange", rango);
                        intentRes.putExtra("mode", "PIN" + (posRef.length() > 0 ? "|GEO" : ""));
                        intentRes.putExtra("code", code);
                        if (isDestruct)
                            intentRes.putExtra("retry", retries);
                        else
                            intentRes.putExtra("retry", "0");
                        setResult(Activity.RESULT_OK, intentRes);
                        finish();
                    }
                }catch(Exception e){
                }
            }
        }
    }
}
