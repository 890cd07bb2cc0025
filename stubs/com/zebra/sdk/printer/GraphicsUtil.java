/* Stand-in for the Zebra Link-OS SDK's GraphicsUtil (not served). */
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.graphics.ZebraImageI;

public interface GraphicsUtil {
    void printImage(ZebraImageI image, int x, int y, int width, int height, boolean insideFormat)
            throws ConnectionException;
}
