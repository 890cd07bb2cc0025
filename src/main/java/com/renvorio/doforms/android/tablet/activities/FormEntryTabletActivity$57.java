package com.renvorio.doforms.android.tablet.activities;

import com.zebra.sdk.printer.discovery.DiscoveredPrinter;
import com.zebra.sdk.printer.discovery.DiscoveryHandler;

/**
 * Zebra discovery handler whose callbacks are empty, so found printers, completion and error
 * messages have no effect.
 */
class FormEntryTabletActivity$57 implements DiscoveryHandler {
    public FormEntryTabletActivity$57() {
    }

    @Override // com.zebra.sdk.printer.discovery.DiscoveryHandler
    public void foundPrinter(DiscoveredPrinter printer) {
    }

    @Override // com.zebra.sdk.printer.discovery.DiscoveryHandler
    public void discoveryFinished() {
    }

    @Override // com.zebra.sdk.printer.discovery.DiscoveryHandler
    public void discoveryError(String message) {
    }
}
