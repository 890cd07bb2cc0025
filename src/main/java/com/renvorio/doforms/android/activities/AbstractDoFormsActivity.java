package com.renvorio.doforms.android.activities;

import android.content.Intent;
import android.os.Bundle;

/**
 * The update entry of the "majella" build (MainMenuActivity): it runs the start-up update in
 * StartUpSignUpActivity and closes itself.
 */
public class AbstractDoFormsActivity extends DoFormsBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent startIntent = new Intent(this, StartUpSignUpActivity.class);
        startIntent.setAction(Intent.ACTION_MAIN);
        startActivity(startIntent);
        finish();
    }
}
