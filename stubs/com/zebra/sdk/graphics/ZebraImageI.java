/* Stand-in for the Zebra Link-OS SDK's ZebraImageI (not served): an image as ARGB pixels. */
package com.zebra.sdk.graphics;

public interface ZebraImageI {
    int getWidth();

    int getHeight();

    int getPixel(int x, int y);
}
