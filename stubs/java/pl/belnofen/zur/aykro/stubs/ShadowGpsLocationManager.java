/*
 * Stand-in for the phone's GPS receiver (not Aykro's code): a Robolectric shadow of
 * LocationManager that accepts GpsStatus listeners, as Android does for an app of Aykro's
 * target, and through which a run reports GPS status events to them.
 */
package pl.belnofen.zur.aykro.stubs;

import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {

	private final Set<GpsStatus.Listener> gpsStatusListeners = new LinkedHashSet<>();

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		// Always adds and returns true. Android's addGpsStatusListener throws SecurityException
		// without ACCESS_FINE_LOCATION, which this stub never checks.
		gpsStatusListeners.add(listener);
		return true;
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		gpsStatusListeners.remove(listener);
	}

	/** Reports a GpsStatus event, such as GpsStatus.GPS_EVENT_STARTED, to the listeners. */
	public void simulateGpsStatus(int event) {
		for (GpsStatus.Listener listener : new ArrayList<>(gpsStatusListeners))
			listener.onGpsStatusChanged(event);
	}
}
