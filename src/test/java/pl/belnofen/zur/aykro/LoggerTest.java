package pl.belnofen.zur.aykro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.SignalStrengthBuilder;

import pl.belnofen.zur.aykro.stubs.ShadowGpsLocationManager;
import pl.belnofen.zur.aykro.stubs.ShadowNeighborTelephonyManager;
import pl.belnofen.zur.aykro.stubs.Start;

/** Main and the Logger service joined as the start joins them: cell data, GPS and the log file. */
@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The tests expect the log under this one name, with every row stamped 19700101_000000.
	 */
	private final File logFile = new File(Environment.getExternalStorageDirectory(),
			"aykro/logs/AykroLog_19700101_000000.txt");
	private ShadowNeighborTelephonyManager radio;
	private ShadowGpsLocationManager gps;
	private Main main;
	private ServiceController<Logger> logger;

	@Before
	public void phone() {
		// Grants the permissions and gives the radio a GSM cell, an operator and one GPRS
		// neighbour; a test that needs another radio changes it before calling open().
		radio = Start.phone(app);
		gps = Shadow.extract(app.getSystemService(LocationManager.class));
	}

	private void open() {
		// setup() takes Main through create, start and resume. Robolectric only records the
		// service Main asks to start, so Logger is created here by hand.
		main = Robolectric.buildActivity(Main.class).setup().get();
		logger = Robolectric.buildService(Logger.class).create();
		// Delivers what the start posted on the main looper before a test reads the screen or
		// clicks.
		idle();
	}

	@After
	public void stop() {
		// Returns when the service is already gone, as it is after
		// destroyReleasesReceiverListenersAndLog.
		if (!Logger.isServiceRunning())
			return;
		if (Logger.isGpsRunning())
			shadowOf(main).clickMenuItem(R.id.itemStopGpsButton);
		if (Logger.isLoggerRunning())
			shadowOf(main).clickMenuItem(R.id.itemStopLoggerButton);
		idle();
		logger.destroy();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		main.findViewById(id).performClick();
		idle();
	}

	@Test
	public void cellShowsAfterTimerTick() throws Exception {
		radio.setIsNetworkRoaming(true);
		open();
		// Waits up to 10 s of real time for the timer to fill the LAC. The long cell ID 13041003
		// is 198 × 65536 + 64875, so RNC 198 is its upper 16 bits and CID 64875 its lower 16.
		Start.tick(10000, () -> !text(R.id.lacValue).isEmpty());
		// 26001, pl and Plus are the operator, country and operator name set in Start.phone.
		assertEquals("26001 pl Plus", text(R.id.mccmncValue));
		assertEquals("1234", text(R.id.lacValue));
		assertEquals("13041003", text(R.id.lcidValue));
		assertEquals("64875", text(R.id.cidValue));
		assertEquals("198", text(R.id.rncValue));
		assertEquals("UMTS", text(R.id.typeValue));
		// setIsNetworkRoaming(true) above shows as " (R)", with a leading space.
		assertEquals(" (R)", text(R.id.roamingValue));
	}

	@Test
	public void neighboursAndSignalShow() throws Exception {
		// For GPRS the location string holds LAC and CID in hex: 04d3 is 1235 and 0457 is 1111.
		// For UMTS it holds the PSC: 0x12c is 300.
		radio.setNeighboringCellInfo(Arrays.asList(
				new NeighboringCellInfo(12, "04d30457", TelephonyManager.NETWORK_TYPE_GPRS),
				new NeighboringCellInfo(-95, "12c", TelephonyManager.NETWORK_TYPE_UMTS)));
		open();
		Start.tick(10000, () -> !text(R.id.n).isEmpty());
		// Each row is type, LAC, CID, PSC and dBm, with -1 for a part the cell lacks. The GPRS
		// value 12 is ASU, so -113 + 2 × 12 = -89, while the UMTS value -95 is shown as given.
		assertEquals("GPRS 1235 1111 -1 -89\nUMTS -1 -1 300 -95\n", text(R.id.n));
		// No signal strength has been reported yet, so the field stays empty until the radio sends
		// one.
		assertEquals("", text(R.id.signalValue));
		radio.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
				List.of(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-77).build())).build());
		// The new signal reaches the screen after a plain idle, with no timer tick.
		idle();
		assertEquals(" -77", text(R.id.signalValue));
	}

	@Test
	public void gpsStartsShowsFixAndStops() {
		open();
		// The field reads "Not running" before GPS Start and "Disabled" after it, until the
		// receiver reports GPS_EVENT_STARTED.
		assertEquals("Not running", text(R.id.gpsValue));
		click(R.id.startstopGpsButton);
		assertTrue(Logger.isGpsRunning());
		assertEquals("GPS Stop", text(R.id.startstopGpsButton));
		assertEquals("Disabled", text(R.id.gpsValue));
		gps.simulateGpsStatus(GpsStatus.GPS_EVENT_STARTED);
		idle();
		assertEquals("Searching...", text(R.id.gpsValue));
		assertEquals("GPS_EVENT_STARTED", text(R.id.log));
		gps.simulateLocation(Start.fix());
		idle();
		// The screen shows latitude then longitude. The speed of 10 m/s shows as 36 (10 × 3.6
		// km/h), and the altitude of 120.4 shows as 120.
		assertEquals("52.229676 21.012229", text(R.id.gpsValue));
		assertEquals("36", text(R.id.speedValue));
		assertEquals("120", text(R.id.altitudeValue));
		assertEquals("onLocationChanged", text(R.id.log));

		// A satellite report more than 2 s after the last position drops the fix.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Robolectric's clock has moved 3 s past the fix's elapsed-realtime stamp, so this report
		// finds the fix stale.
		gps.simulateGpsStatus(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
		idle();
		assertEquals("Searching...", text(R.id.gpsValue));
		assertEquals("TIMEOUT", text(R.id.log));

		// The menu items and the button drive the same GPS switch: here GPS is stopped by the
		// menu, started by the menu and stopped by the button.
		shadowOf(main).clickMenuItem(R.id.itemStopGpsButton);
		idle();
		assertFalse(Logger.isGpsRunning());
		assertEquals("GPS Start", text(R.id.startstopGpsButton));
		assertEquals("Not running", text(R.id.gpsValue));
		shadowOf(main).clickMenuItem(R.id.itemStartGpsButton);
		idle();
		assertTrue(Logger.isGpsRunning());
		click(R.id.startstopGpsButton);
		assertFalse(Logger.isGpsRunning());
	}

	@Test
	public void logWritesPositionCellAndNeighbours() throws Exception {
		// NR shows up as the type field of the log, and the SIM state as a "#SimState: NOT_READY"
		// header line.
		radio.setNetworkType(TelephonyManager.NETWORK_TYPE_NR);
		radio.setSimState(TelephonyManager.SIM_STATE_NOT_READY);
		open();
		click(R.id.startstopGpsButton);
		// The fix arrives before LOG Start, so the first rows already carry a position.
		gps.simulateLocation(Start.fix());
		click(R.id.startstopButton);
		assertTrue(Logger.isLoggerRunning());
		assertEquals("LOG Stop", text(R.id.startstopButton));
		Start.tick(10000, () -> read().contains("\nN;"));
		shadowOf(main).clickMenuItem(R.id.itemStopLoggerButton);
		idle();
		assertFalse(Logger.isLoggerRunning());
		assertEquals("LOG Start", text(R.id.startstopButton));
		String log = read();
		assertTrue(log, log.startsWith("#Aykro GPS/GSM Logger ver 0.1\n"));
		assertTrue(log, log.contains("\n#SimState: NOT_READY\n"));
		// An L row holds time, longitude, latitude, MCC/MNC, LAC, long cell ID, type, an empty
		// field, speed 36, altitude 120 and 0. Longitude comes before latitude here, unlike on the
		// screen.
		assertTrue(log, log.contains("\nL;19700101_000000;21.012229;52.229676;26001;1234;13041003;NR;;36;120;0\n"));
		// An N row repeats the time and position, then gives the neighbour's type, LAC, CID, PSC
		// and dBm.
		assertTrue(log, log.contains("\nN;19700101_000000;21.012229;52.229676;GPRS;1235;1111;-1;-89\n"));

		// The log restarts from the menu and stops from the button; after that the screen still
		// shows the NR type.
		shadowOf(main).clickMenuItem(R.id.itemStartLoggerButton);
		idle();
		assertTrue(Logger.isLoggerRunning());
		click(R.id.startstopButton);
		assertFalse(Logger.isLoggerRunning());
		assertEquals("NR", text(R.id.typeValue));
	}

	@Test
	public void logStartWithoutLogsFolderStaysOff() throws Exception {
		open();
		// File.delete succeeds only on an empty folder, so this also checks that nothing had been
		// logged yet.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "aykro/logs").delete());
		click(R.id.startstopButton);
		// Without the folder, LOG Start leaves the logger off, and LOG Stop from the menu is still
		// accepted.
		assertFalse(Logger.isLoggerRunning());
		shadowOf(main).clickMenuItem(R.id.itemStopLoggerButton);
		idle();
		// Logger's timer keeps filling the neighbour list even though no log is open.
		Start.tick(10000, () -> !text(R.id.n).isEmpty());
		assertEquals("GPRS 1235 1111 -1 -89\n", text(R.id.n));
	}

	@Test
	public void cdmaCellWithoutNeighboursShowsUnknownIds() throws Exception {
		// A CDMA cell has no GSM LAC or CID, an empty operator gives an empty MCC/MNC field, and a
		// null neighbour list gives no N rows.
		radio.setCellLocation(new CdmaCellLocation());
		radio.setNetworkOperator("");
		radio.setNeighboringCellInfo(null);
		open();
		click(R.id.startstopButton);
		Start.tick(10000, () -> read().contains("\nL;"));
		// With no fix the position reads n/a and speed and altitude read 0. The type stays the
		// UMTS set in Start.phone.
		assertTrue(read().contains("\nL;19700101_000000;n/a;n/a;;-1;-1;UMTS;;0;0;0\n"));
		assertEquals("-1", text(R.id.lacValue));
		assertEquals("-1", text(R.id.cidValue));
		assertEquals("0", text(R.id.rncValue));
		assertEquals("Unknown", text(R.id.descValue));
	}

	@Test
	public void destroyReleasesReceiverListenersAndLog() throws Exception {
		open();
		click(R.id.startstopGpsButton);
		click(R.id.startstopButton);
		// Destroying the service while GPS and the log run must switch both off and unregister its
		// receiver, so later GPS or signal reports no longer change the screen.
		logger.destroy();
		idle();
		assertFalse(Logger.isLoggerRunning());
		assertFalse(Logger.isGpsRunning());
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Main.MSG_MAIN2LOG)));
		assertEquals("Not running", text(R.id.gpsValue));
		gps.simulateLocation(Start.fix());
		radio.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
				List.of(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-77).build())).build());
		idle();
		assertEquals("Not running", text(R.id.gpsValue));
		assertEquals("", text(R.id.signalValue));
	}

	/**
	 * A failed read, as when the log has not been created yet, gives an empty string, so the tick
	 * conditions keep waiting.
	 */
	private String read() {
		try {
			return new String(Files.readAllBytes(logFile.toPath()));
		} catch (Exception e) {
			return "";
		}
	}

	@Test
	public void descriptionComesFromDatabase() throws Exception {
		open();
		Start.tick(10000, () -> !text(R.id.descValue).isEmpty());
		assertEquals("Unknown", text(R.id.descValue));
		DatabaseAdapter db = new DatabaseAdapter(app).open();
		// Inserts the cell from Start.phone (MCC/MNC 26001, CID 64875, LAC 1234, RNC 198), so a
		// later timer tick finds it and replaces "Unknown".
		db.insertClf(26001, 64875, 1234, 198, 52.229676, 21.012229, "Warszawa Centrum");
		db.close();
		Start.tick(10000, () -> !text(R.id.descValue).equals("Unknown"));
		assertEquals("Warszawa Centrum", text(R.id.descValue));
	}

	@Test
	public void autostartStartsGpsAndLog() throws Exception {
		// commit() writes the autostart flags before open(), so Main finds them while starting and
		// turns on both GPS and the log.
		app.getSharedPreferences(AykroPreferences.AYKRO_PREFS, Context.MODE_PRIVATE).edit()
				.putBoolean("autostartGps", true).putBoolean("autostartLog", true).commit();
		open();
		assertTrue(Logger.isGpsRunning());
		assertTrue(Logger.isLoggerRunning());
		assertEquals("GPS Stop", text(R.id.startstopGpsButton));
		assertEquals("LOG Stop", text(R.id.startstopButton));
		Start.tick(10000, () -> read().contains("\nL;"));
		// No fix has been simulated, so the row has n/a for the position and 0 for speed and
		// altitude.
		assertTrue(read().contains("\nL;19700101_000000;n/a;n/a;26001;1234;13041003;UMTS;;0;0;0\n"));
	}
}
