/*
 * Makes Robolectric prepare an already-created dialog again before each later showDialog, as
 * Android does; the first showDialog for an id goes only to ShadowActivity, which creates and
 * prepares the dialog.
 */
package com.TalriVan.LaguKatholikMadahBakti;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host-side mend: Android calls onPrepareDialog on every showDialog, Robolectric's ShadowActivity
 * only when it first creates the dialog. Registered in robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowManagedDialogActivity extends ShadowActivity {

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Dialog dialog = getDialogById(id);
        if (dialog != null) {
            // onPrepareDialog is protected on Activity, so it is called by reflection on the real
            // activity. A dialog that does not exist yet is skipped here, so it is not prepared
            // twice.
            ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog),
                    ClassParameter.from(Bundle.class, args));
        }
        return super.showDialog(id, args);
    }
}
