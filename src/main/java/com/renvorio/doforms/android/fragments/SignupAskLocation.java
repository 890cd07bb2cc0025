/*
 * Shows a signup step asking the user to turn on location, with two tappable text options colored
 * by state. Declining advances the host's flow at once, while accepting opens
 * RequestLocationActivity for a result and advances when that activity returns. The back button
 * and the container of the next button are hidden, so these two options are the only way forward
 * in this layout.
 */
package com.renvorio.doforms.android.fragments;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.renvorio.doforms.android.R;
import com.renvorio.doforms.android.activities.RequestLocationActivity;

/** This fragment is to make a dialog on UI to ask user to turn on location
 */
public class SignupAskLocation extends SignupBaseFragment {
    public final int PERMISSION_REQUEST_BACKGROUND_LOCATION = 10001;
    public SignupAskLocation() {
        super(0);
        helpTextResId = R.string.ask_permission_location_help;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(logTag, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.ask_permission_location, container, false);
        setupLayout(root);
        return root;
    }

    private void setupLayout(View root) {
        Resources res = getResources();
        // ColorStateList takes the first matching row, so a pressed view shows the selected color
        // even if disabled; any other view is either enabled or not, so one row always matches.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_pressed},  // pressed
                new int[] { -android.R.attr.state_enabled}, // disabled
                new int[] { android.R.attr.state_enabled} // enabled
        };

        int[] colors = new int[] {
                res.getColor(R.color.shading_selected_text_color),
                res.getColor(R.color.shading_disable_text_color),
                Color.BLACK
        };

        // text colors per state
        ColorStateList myColorList = new ColorStateList(states, colors);

        // hide back button
        View btn = root.findViewById(R.id.back);
        btn.setVisibility(View.GONE);

        TextView txt = root.findViewById(R.id.no_thanks);
        txt.setTextColor(myColorList);
        txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(logTag, "onClick no_thanks");
                // Declining skips the location request and goes straight to the next step.
                processActivity.showNext();
            }
        });


        // open the screen that requests location
        txt = root.findViewById(R.id.turn_on);
        txt.setTextColor(myColorList);
        txt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(logTag, "onClick turn_on");
                Intent intent = new Intent(getContext(), RequestLocationActivity.class);
                startActivityForResult(intent, 0);
            }
        });

        // hide next button
        ViewGroup grp = (ViewGroup) ((Button) root.findViewById(R.id.next)).getParent();
        // Hiding the parent removes the whole group around the next button, not just the button
        // itself.
        grp.setVisibility(View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(logTag, "onActivityResult showNext");
        processActivity.showNext();
    }

    @Override
    protected void onNext(View v) {
        Log.i(logTag, "onNext");
        processActivity.showNext();
    }
}
