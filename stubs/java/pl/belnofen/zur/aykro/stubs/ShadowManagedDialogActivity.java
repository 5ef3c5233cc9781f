/*
 * Stand-in for the phone's own Activity.showDialog (not Aykro's code): Robolectric's shadow calls
 * onPrepareDialog only when a dialog is first created; Android calls it on every showDialog, as
 * Main expects. This shadow hands showDialog back to Android's own code.
 */
package pl.belnofen.zur.aykro.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Activity.class)
public class ShadowManagedDialogActivity extends ShadowActivity {

	@RealObject private Activity activity;

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(ActivityReflector.class, activity).showDialog(id, args);
	}

	@ForType(Activity.class)
	interface ActivityReflector {
		@Direct
		boolean showDialog(int id, Bundle args);
	}
}
