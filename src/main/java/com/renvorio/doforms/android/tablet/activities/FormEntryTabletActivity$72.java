package com.renvorio.doforms.android.tablet.activities;

/**
 * The body is empty, so running this has no effect.
 */
class FormEntryTabletActivity$72 implements Runnable
{
    final FormEntryTabletActivity owner;

    public FormEntryTabletActivity$72(FormEntryTabletActivity owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // intentionally does nothing
    }
}
