package com.garsania.alcrypt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * PIN keypad (request 425): digits, a delete key and OK. OK returns what was typed as "code", even
 * nothing, and hands "loc" and "locrange" back as it got them ("" when absent).
 */
public class KeyPadActivity extends AppCompatActivity {
    private String code = "";
    private TextView codeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keypad);
        codeView = findViewById(R.id.keypadCode);
    }

    public void onDigit(View view) {
        // Appends the tapped button's own label, so each digit key's text must be exactly the
        // digit it types.
        code += ((Button) view).getText();
        // Shows one '*' per typed character, so the digits never appear on screen.
        codeView.setText(code.replaceAll(".", "*"));
    }

    public void onDelete(View view) {
        // Delete on an empty code does nothing.
        if (code.length() > 0) code = code.substring(0, code.length() - 1);
        codeView.setText(code.replaceAll(".", "*"));
    }

    public void onOK(View view) {
        Intent intent = new Intent();
        intent.putExtra("code", code);
        intent.putExtra("loc", extra("loc"));
        intent.putExtra("locrange", extra("locrange"));
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private String extra(String name) {
        String value = getIntent().getStringExtra(name);
        return value == null ? "" : value;
    }
}
