/*
 * Checks Main without a running Logger service. It covers the folders Main makes when it starts
 * and the settings screen that stores its checkboxes under AykroPreferences.AYKRO_PREFS. It also
 * covers the CLF button, which downloads from a local HTTP server through ClfHandler, and the DBF
 * button, which loads abc.clf into the database. Both buttons work while a progress dialog shows,
 * so each test clicks, sees the dialog, and waits with Start.tick until it closes.
 */
package pl.belnofen.zur.aykro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import pl.belnofen.zur.aykro.stubs.Start;

/** Main's screen, the settings screen, and the CLF and database buttons. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * The first fields of each row are MCC/MNC, CID, LAC, RNC, latitude and longitude, in the
	 * order insertClf takes them; the description comes after one more field. The third row, with
	 * latitude -52.1, is expected to stay out of the database.
	 */
	static final String CLF = "26001;64875;1234;198;52.229676;21.012229;1;Warszawa Centrum;0\n"
			+ "26001;1111;1235;0;52.1;21.1;1;Warszawa Wola;0\n"
			+ "26001;2222;1235;0;-52.1;21.1;1;malformed;0\n";

	private final File clfFile = new File(Environment.getExternalStorageDirectory(), "aykro/clf/abc.clf");

	@Test
	public void opensIdleAndAsksForLogger() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		assertTrue(new File(Environment.getExternalStorageDirectory(), "aykro/clf").isDirectory());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "aykro/logs").isDirectory());
		// Robolectric only records the service Main asks to start, so the test checks the request
		// instead of a running Logger.
		assertEquals(Logger.class.getName(),
				shadowOf(main).getNextStartedService().getComponent().getClassName());
		assertEquals("LOG Start", ((Button) main.findViewById(R.id.startstopButton)).getText());
		assertEquals("GPS Start", ((Button) main.findViewById(R.id.startstopGpsButton)).getText());
	}

	@Test
	public void settingsShowAndSaveAykroPrefs() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication()
				.getSharedPreferences(AykroPreferences.AYKRO_PREFS, Context.MODE_PRIVATE);
		// autostartLog is set before Main opens, so the settings screen must show it checked.
		prefs.edit().putBoolean("autostartLog", true).commit();
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.itemSettingsButton);
		Intent intent = shadowOf(main).getNextStartedActivity();
		ActivityController<AykroPreferences> settings =
				Robolectric.buildActivity(AykroPreferences.class, intent).setup();
		AykroPreferences screen = settings.get();
		assertFalse(screen.autostartGpsCheckbox.isChecked());
		assertTrue(screen.autostartLogCheckbox.isChecked());
		screen.noGpsLogCheckbox.setChecked(true);
		screen.autostartLogCheckbox.setChecked(false);
		// Pausing and stopping the settings screen writes all three checkboxes. autostartGps reads
		// false against a default of true, so it was written even though it was never touched.
		settings.pause().stop();
		assertTrue(prefs.getBoolean("noGpsLog", false));
		assertFalse(prefs.getBoolean("autostartLog", true));
		assertFalse(prefs.getBoolean("autostartGps", true));
	}

	@Test
	public void clfButtonDownloadsFromSite() throws Exception {
		// Port 0 lets the system pick a free port, which then goes into the static
		// ClfHandler.clfUrl.
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/abc.clf", exchange -> {
			byte[] body = CLF.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		site.start();
		ClfHandler.clfUrl = "http://127.0.0.1:" + site.getAddress().getPort() + "/abc.clf";
		try {
			Main main = Robolectric.buildActivity(Main.class).setup().get();
			main.findViewById(R.id.clfButton).performClick();
			// The dialog is up right after the click, and it closes when the download ends,
			// however it ends.
			assertTrue(main.progressDialogClf.isShowing());
			Start.tick(10000, () -> !main.progressDialogClf.isShowing());
			assertFalse(main.progressDialogClf.isShowing());
			assertEquals(CLF, new String(Files.readAllBytes(clfFile.toPath()), StandardCharsets.UTF_8));
			// Each of the three rows ends in '\n', so ClfHandler counts 3 lines.
			assertEquals(3, Main.clfLines);

			// With the site gone, the dialog still closes and the file stays.
			site.stop(0);
			// With the server stopped, opening the URL fails before ClfHandler opens abc.clf for
			// writing, so the earlier file is left whole.
			main.findViewById(R.id.clfButton).performClick();
			assertTrue(main.progressDialogClf.isShowing());
			Start.tick(10000, () -> !main.progressDialogClf.isShowing());
			assertFalse(main.progressDialogClf.isShowing());
			assertEquals(CLF, new String(Files.readAllBytes(clfFile.toPath()), StandardCharsets.UTF_8));
		} finally {
			site.stop(0);
		}
	}

	@Test
	public void dbfButtonLoadsCellsFromClf() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// The file is written only after setup(), which is what creates the aykro/clf folder.
		Files.write(clfFile.toPath(), CLF.getBytes(StandardCharsets.UTF_8));
		// Sets the line count a download would have left, since no download runs in this test.
		Main.clfLines = 3;
		main.findViewById(R.id.dbfButton).performClick();
		Start.tick(10000, () -> !main.progressDialogDbf.isShowing());
		assertFalse(main.progressDialogDbf.isShowing());
		DatabaseAdapter db = new DatabaseAdapter(main).open();
		assertEquals("Warszawa Centrum", db.getDesc(26001, 64875, 1234));
		assertEquals("Warszawa Wola", db.getDesc(26001, 1111, 1235));
		// The malformed row was not loaded, so getDesc answers "Unknown" for it.
		assertEquals("Unknown", db.getDesc(26001, 2222, 1235));
		db.close();

		// A missing file leaves the table as it was and says so.
		clfFile.delete();
		main.findViewById(R.id.dbfButton).performClick();
		assertTrue(main.progressDialogDbf.isShowing());
		Start.tick(10000, () -> !main.progressDialogDbf.isShowing());
		assertFalse(main.progressDialogDbf.isShowing());
		assertEquals("Błąd aktualizacji bazy danych", ShadowToast.getTextOfLatestToast());
		db = new DatabaseAdapter(main).open();
		assertEquals("Warszawa Centrum", db.getDesc(26001, 64875, 1234));
		db.close();
	}
}
