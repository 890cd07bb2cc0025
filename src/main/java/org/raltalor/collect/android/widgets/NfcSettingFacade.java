package org.raltalor.collect.android.widgets;

/**
 * A screen that reads an NFC tag for a lookup question when the question's NFC button is pressed.
 */
public interface NfcSettingFacade {
    void onNFCClick(LookupWidget widget);
}
