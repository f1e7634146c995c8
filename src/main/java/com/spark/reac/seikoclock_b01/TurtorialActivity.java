/*
 * Four-step setup guide driven by a single Next button. step starts at 1, matching the layout's
 * first page. Each click moves to the next step and swaps the instruction text and picture. At
 * step 3 the button becomes End and the picture is chosen by country. A click at step 4 opens
 * MainActivity and finishes this screen.
 */
package com.spark.reac.seikoclock_b01;

import android.support.v7.app.AppCompatActivity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

public class TurtorialActivity extends AppCompatActivity implements View.OnClickListener {

    public ImageView illustrationView;
    public TextView instructionView;
    public Button nextButton;

    /**
     * Current page, 1 to 4. It only ever increases, one per click.
     */
    public int step = 1;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_turtorial);

        illustrationView = findViewById(R.id.imageView);
        instructionView = findViewById(R.id.textview);
        nextButton = findViewById(R.id.next_bt);

        nextButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Resources res = getResources();
        if (v.getId() == R.id.next_bt) {
            // An else-if chain, so one click moves exactly one step. Separate ifs would run
            // through several steps in a single click after each assignment.
            if (this.step == 1) {
                this.step = 2;
                instructionView.setText(res.getString(R.string.Insert_batteries));
                illustrationView.setImageResource(R.drawable.batteries);
            } else if (this.step == 2) {
                this.step = 3;
                instructionView.setText(res.getString(R.string.Press_RESET_button));
                illustrationView.setImageResource(R.drawable.reset);
            } else if (this.step == 3) {
                this.step = 4;
                instructionView.setText(res.getString(R.string.Tap_Pairing));
                nextButton.setText(res.getString(R.string.End));
                // A Japanese-language device outside Japan gets the English image.
                if (getCountryCode().equals("JP")) {
                    illustrationView.setImageResource(R.drawable.tap_pairing_jp);
                } else {
                    illustrationView.setImageResource(R.drawable.tap_pairing_en);
                }
            } else if (this.step == 4) {
                Intent mainIntent = new Intent(TurtorialActivity.this, MainActivity.class);
                startActivity(mainIntent);
                finish();
            }
        }
    }

    public String getCountryCode() {
        // Uses the locale's country, not its language.
        return Locale.getDefault().getCountry();
    }
}
