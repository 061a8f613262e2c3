package com.garbemex.ina.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.Robolectric;

/** Test support: the intents the top menu sends, and the app's open dialog. */
public class Screens {
    /** The intent TopActivity starts when its menu item with this tag is tapped. */
    public static Intent fromMenu(String tag) {
        TopActivity top = Robolectric.buildActivity(TopActivity.class).create().get();
        // Menu items are found by view tag, not by id.
        top.findViewById(android.R.id.content).findViewWithTag(tag).performClick();
        // Null when the tap started nothing.
        return shadowOf(top).getNextStartedActivity();
    }

    /** The CustomDialogFragment shown on the screen, or null. */
    public static AlertDialog dialog(FragmentActivity activity) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog_fragment");
        // The cast assumes the fragment's dialog is a framework AlertDialog.
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }
}
