/* Stand-in for the Zebra Link-OS SDK's DiscoveredPrinter (not served). */
package com.zebra.sdk.printer.discovery;

public class DiscoveredPrinter {
    public final String address;

    public DiscoveredPrinter(String address) {
        this.address = address;
    }

    @Override
    public String toString() {
        return address;
    }
}
