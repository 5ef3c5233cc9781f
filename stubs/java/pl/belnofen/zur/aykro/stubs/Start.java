/*
 * The start (not a test, not Aykro's code): does the host's part of running Aykro in Robolectric.
 * It grants what the manifest asks, gives the stand-in phone a GSM cell, an operator, a neighbour,
 * a signal and a GPS position, opens Main, creates the Logger service that Main asks for, presses
 * GPS Start as a user would, lets Logger's timer tick and prints what the screen shows.
 * Run it with: mvn -q test -Dtest=Start
 */
package pl.belnofen.zur.aykro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.SignalStrengthBuilder;

import pl.belnofen.zur.aykro.Logger;
import pl.belnofen.zur.aykro.Main;
import pl.belnofen.zur.aykro.R;

@RunWith(RobolectricTestRunner.class)
public class Start {

	/** The stand-in phone: a GSM cell, an operator and one neighbour; returns its radio. */
	public static ShadowNeighborTelephonyManager phone(Application app) {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.INTERNET);
		ShadowNeighborTelephonyManager radio = Shadow.extract(app.getSystemService(TelephonyManager.class));
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(1234, 13041003);
		radio.setCellLocation(cell);
		radio.setNetworkOperator("26001");
		radio.setNetworkCountryIso("pl");
		radio.setNetworkOperatorName("Plus");
		radio.setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
		radio.setNeighboringCellInfo(Arrays.asList(
				new NeighboringCellInfo(12, "04d30457", TelephonyManager.NETWORK_TYPE_GPRS)));
		return radio;
	}

	/** A GPS position as the receiver reports it: 10 m/s at 120 m. */
	public static Location fix() {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(52.229676);
		location.setLongitude(21.012229);
		location.setSpeed(10f);
		location.setAltitude(120.4);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	/**
	 * Lets real time pass for Logger's timer while the main looper delivers its broadcasts, for
	 * at most maxMillis or until done.
	 */
	public static void tick(long maxMillis, BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + maxMillis; System.currentTimeMillis() < end
				&& !done.getAsBoolean();) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowNeighborTelephonyManager radio = phone(app);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ServiceController<Logger> logger = Robolectric.buildService(Logger.class).create();
		main.findViewById(R.id.startstopGpsButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowGpsLocationManager gps = Shadow.extract(app.getSystemService(LocationManager.class));
		gps.simulateGpsStatus(GpsStatus.GPS_EVENT_STARTED);
		gps.simulateLocation(fix());
		radio.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
				List.of(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-77).build())).build());
		tick(10000, () -> false);
		int[] values = {R.id.gpsValue, R.id.speedValue, R.id.altitudeValue, R.id.mccmncValue,
				R.id.typeValue, R.id.roamingValue, R.id.lacValue, R.id.lcidValue, R.id.cidValue,
				R.id.rncValue, R.id.signalValue, R.id.descValue, R.id.log, R.id.n};
		for (int id : values)
			System.out.println(main.getResources().getResourceEntryName(id) + ": "
					+ ((TextView) main.findViewById(id)).getText());
		main.findViewById(R.id.startstopGpsButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		logger.destroy();
	}
}
