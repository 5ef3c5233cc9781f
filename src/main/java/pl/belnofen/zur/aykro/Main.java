/*
 * Shows live GPS and cell data from the Logger service and controls that service by broadcasts.
 * onCreate finds the views, creates the clf and logs folders on external storage, opens a
 * DatabaseAdapter, registers SampleReceiver for MSG_LOG2MAIN intents, starts Logger if it is not
 * running and may autostart GPS or logging from the preferences. Buttons and menu items become
 * sendMsg broadcasts on MSG_MAIN2LOG that carry a command number; incoming broadcasts carry GPS,
 * GSM, signal and neighbour extras that the receiver writes into the TextViews. Two dialogs each
 * run a ProgressThread, one refreshing clf files and one reloading the cell table from abc.clf,
 * which reports progress through a Handler; a value of -1 closes the dialog.
 */
package pl.belnofen.zur.aykro;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Main extends Activity {
	/**
	 * Intent action that SampleReceiver listens for; MSG_MAIN2LOG below is the action sendMsg
	 * broadcasts.
	 */
	public static final String	MSG_LOG2MAIN			= "pl.belnofen.zur.aykro.LOG2MAIN";
	public static final String	MSG_MAIN2LOG			= "pl.belnofen.zur.aykro.MAIN2LOG";
	/**
	 * Extra key for the int command of sendMsg, from 1 to 4.
	 */
	public static final String	MSG_COMMAND				= "command";
	/**
	 * The keys from here to MSG_GPS_LOG are read from the Bundle stored under GPS_BUNDLE.
	 */
	public static final String	MSG_GPS					= "gps";
	public static final String	MSG_GPS_RUNNING			= "run";
	public static final String	MSG_GPS_ENABLED			= "ena";
	public static final String	MSG_GPS_FIX				= "fix";
	public static final String	MSG_GPS_LAT				= "lat";
	public static final String	MSG_GPS_LON				= "lon";
	public static final String	MSG_GPS_SPEED			= "spe";
	public static final String	MSG_GPS_ALTITUDE		= "alt";
	public static final String	MSG_GPS_LOG				= "log";
	public static final String	MSG_GSM_MCCMNC			= "mccmnc";
	public static final String	MSG_MCCMNC_DESC			= "mccmnc_desc";
	public static final String	MSG_LAC					= "lac";
	public static final String	MSG_CID					= "cid";
	public static final String	MSG_LCID				= "lcid";
	public static final String	MSG_RNC					= "rnc";
	public static final String	MSG_TYPE	= "type";
	public static final String	MSG_ROAMING	= "roaming";
	public static final String	MSG_DESC	= "desc";
	public static final String	MSG_SIGNAL				= "sig";
	/**
	 * GSM_BUNDLE is read as a boolean extra that triggers showGsm, SIGNAL_BUNDLE as an int and
	 * NEIGHBORS_BUNDLE as a String, so only GPS_BUNDLE holds a real Bundle.
	 */
	public static final String	GSM_BUNDLE				= "gsmbundle";
	public static final String	GPS_BUNDLE				= "gpsbundle";
	public static final String	SIGNAL_BUNDLE			= "signalbundle";
	public static final String	NEIGHBORS_BUNDLE		= "neighborsbundle";
	public static final String AYKRO_CATALOG			= "aykro";
	public static final int	GPS_UPDATE_TIME_INTERVAL	= 1000;

	private TextView			gpsValue;
	private TextView			speedValue;
	private TextView			mccmncValue;
	private TextView			lacValue;
	private TextView			cidValue;
	private TextView			lcidValue;
	private TextView			signalValue;
	private TextView			altValue;
	private TextView			neighborsValue;

	private TextView typeValue;
	private TextView roamingValue;
	private TextView descValue;
	private TextView			rncValue;
	private TextView			log;
	
	private Button				startstopButton;
	private Button				startstopGpsButton;
	private Button				clfButton;
	private Button				dbfButton;
	ProgressDialog		progressDialogClf;
	ProgressDialog		progressDialogDbf;
	ProgressThread		progressThread;

	private SampleReceiver		myReceiver;
	private DatabaseAdapter		cellDatabase;
	private Toast				myToast;
	private SharedPreferences	preferences;

	/**
	 * Public and static; during the database reload it sets the bar maximum and the step between
	 * progress messages.
	 */
	public static int			clfLines;

	/**
	 * Made while the activity is constructed, so messages sent from ProgressThread are handled on
	 * the UI thread, where dialogs may be touched. A negative line count means the job is done.
	 */
	final Handler				progressHandlerClf	= new Handler() {
														@Override
														public void handleMessage(Message msg) {
															int curLine = msg.getData().getInt(
																	"clfLines");
															if (curLine < 0)
																progressDialogClf
																		.dismiss();
															else
																progressDialogClf
																		.setProgress(curLine);
														}
													};
	final Handler				progressHandlerDbf	= new Handler() {
														@Override
														public void handleMessage(Message msg) {
															int curLine = msg.getData().getInt(
																	"clfLines");
															// The maximum is set again on every message, so the
															// bar follows clfLines even if it changes during a
															// reload.
															progressDialogDbf
																	.setMax(clfLines);

															if (curLine < 0)
																progressDialogDbf
																		.dismiss();
															else
																progressDialogDbf
																		.setProgress(curLine);
														}
													};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// elementy okna
		startstopButton = findViewById(R.id.startstopButton);
		startstopGpsButton = findViewById(R.id.startstopGpsButton);
		clfButton = findViewById(R.id.clfButton);
		dbfButton = this.findViewById(R.id.dbfButton);

		gpsValue = this.findViewById(R.id.gpsValue);
		speedValue = this.findViewById(R.id.speedValue);
		altValue = this.findViewById(R.id.altitudeValue);
		mccmncValue = this.findViewById(R.id.mccmncValue);
		lacValue = this.findViewById(R.id.lacValue);
		cidValue = this.findViewById(R.id.cidValue);
		lcidValue = this.findViewById(R.id.lcidValue);
		rncValue = this.findViewById(R.id.rncValue);
		signalValue = this.findViewById(R.id.signalValue);
		typeValue = this.findViewById(R.id.typeValue);
		roamingValue = this.findViewById(R.id.roamingValue);
		descValue = this.findViewById(R.id.descValue);
		neighborsValue = this.findViewById(R.id.n);
		log = this.findViewById(R.id.log);
		startstopGpsButton.setOnClickListener(startstopGpsListener);
		startstopButton.setOnClickListener(startstopServiceListener);

		// stan klawiszy
		startstopButton.setText(Logger.isLoggerRunning() ? "LOG Stop"
				: "LOG Start");
		startstopButton.setBackgroundColor(Logger.isLoggerRunning() ? Color.GREEN
				: Color.RED);
		startstopGpsButton.setText(Logger.isGpsRunning() ? "GPS Stop"
				: "GPS Start");
		startstopGpsButton.setBackgroundColor(Logger.isGpsRunning() ? Color.GREEN
				: Color.RED);
		clfButton.setOnClickListener(clfListener);
		dbfButton.setOnClickListener(dbfListener);

		// create a toast
		myToast = Toast.makeText(getApplicationContext(), "",
				Toast.LENGTH_SHORT);

		// sprawdzenie i utworzenie katalogo dla plikow clf
		File clfDir = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/" + AYKRO_CATALOG + "/clf/");
		// If the folder is missing and cannot be made, finish() only asks for the activity to
		// close once onCreate returns; the steps below still run.
		if (!clfDir.exists()) {
			if (!clfDir.mkdirs()) {
				myToast.setText("Brak karty pamięci");
				myToast.show();
				this.finish();
			}
		}

		// sprawdzenie i utworzenie katalogo dla plikow logow
		File logsDir = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ "/" + AYKRO_CATALOG + "/logs/");
		if (!logsDir.exists()) {
			if (!logsDir.mkdirs()) {
				myToast.setText("Brak karty pamięci");
				myToast.show();
				this.finish();
			}
		}

		// Kept open for the cell descriptions looked up in showGsm and closed in onDestroy.
		cellDatabase = new DatabaseAdapter(getApplicationContext()).open();
		myReceiver = new SampleReceiver();
		// Must be matched by unregisterReceiver in onDestroy.
		IntentFilter filter = new IntentFilter(MSG_LOG2MAIN);
		this.registerReceiver(myReceiver, filter);

		// Start the service using startService
		if (!Logger.isServiceRunning()) {
			// Started, not bound, so logging can continue after this activity is gone.
			startService(new Intent(this, Logger.class));
		}

		// wczytaj preferences
		preferences = getSharedPreferences(AykroPreferences.AYKRO_PREFS, MODE_PRIVATE);
		// startGps sends command 3 and autostartLog sends command 1, with the buttons set as if
		// they had been pressed.
		if (preferences.getBoolean("autostartGps", false))
			startGps();
		if (preferences.getBoolean("autostartLog", false)) {
			sendMsg(1);
			startstopButton.setText("LOG Stop");
			startstopButton.setBackgroundColor(Color.GREEN);
		}

	}

	@Override
	protected void onDestroy() {
		this.unregisterReceiver(myReceiver);
		cellDatabase.close();
		// The service is stopped only when neither GPS nor logging is active, so a running log
		// outlives the activity.
		if (Logger.isServiceRunning() && !Logger.isGpsRunning()
				&& !Logger.isLoggerRunning())
			stopService(new Intent(this, Logger.class));
		super.onDestroy();
	}

	private View.OnClickListener	clfListener				= new View.OnClickListener() {
																public void onClick(
																		View v) {
																	// The dialog is built once in onCreateDialog;
																	// onPrepareDialog then starts the work on every
																	// showing.
																	showDialog(1);
																}
															};
	private View.OnClickListener	dbfListener				= new View.OnClickListener() {
																public void onClick(
																		View v) {
																	showDialog(2);
																}
															};
	private OnClickListener			startstopServiceListener	= new OnClickListener() {
																public void onClick(
																		View arg0) {
																	// The choice follows Logger's static flag rather
																	// than the button text, and the button is relabelled
																	// at once without waiting for a reply.
																	if (Logger
																			.isLoggerRunning()) {
																		sendMsg(2);
																		startstopButton
																				.setText("LOG Start");
																		startstopButton
																				.setBackgroundColor(Color.RED);
																	} else {
																		sendMsg(1);
																		startstopButton
																				.setText("LOG Stop");
																		startstopButton
																				.setBackgroundColor(Color.GREEN);
																	}
																}
															};
	private OnClickListener			startstopGpsListener	= new OnClickListener() {
																public void onClick(
																		View arg0) {
																	if (Logger
																			.isGpsRunning()) {
																		stopGps();
																	} else {
																		startGps();
																	}
																}
															};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Menu items send their command whatever the current state, so choosing Start twice sends
		// command 1 twice.
		case R.id.itemStartLoggerButton:
			sendMsg(1);
			startstopButton.setText("LOG Stop");
			startstopButton.setBackgroundColor(Color.GREEN);
			break;
		case R.id.itemStopLoggerButton:
			sendMsg(2);
			startstopButton.setText("LOG Start");
			startstopButton.setBackgroundColor(Color.RED);
			break;
		case R.id.itemStartGpsButton:
			startGps();
			break;
		case R.id.itemStopGpsButton:
			stopGps();
			break;
		case R.id.itemSettingsButton:
			Intent intent = new Intent(this, AykroPreferences.class);
			startActivity(intent);
			break;
		}
		return true;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs before every showing, so each opening starts a new ProgressThread; the
		// progressThread field keeps only the latest one.
		switch (id) {
		case 1:

			progressDialogClf.setTitle("Wczytywanie danych ze strony");
			progressThread = new ProgressThread(progressHandlerClf, 1);
			progressThread.start();
			break;
		case 2:
			progressDialogDbf.setTitle("Aktualizacja bazy danych");
			progressThread = new ProgressThread(progressHandlerDbf, 2);
			progressThread.start();
			break;
		default:
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 1 is a spinner because its job sends no line counts; dialog 2 is a horizontal bar
		// fed by the reload. Any other id gets null.
		switch (id) {
		case 1:
			progressDialogClf = new ProgressDialog(this);
			progressDialogClf
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialogClf.setTitle("Wczytywanie CLF1...");
			progressDialogClf.setMessage("");

			return progressDialogClf;
		case 2:
			progressDialogDbf = new ProgressDialog(this);
			progressDialogDbf
					.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialogDbf.setTitle("Wczytywanie CLF2...");
			progressDialogDbf.setMessage("");

			return progressDialogDbf;
		}
		return null;
	}

	private void showGsm() {
		TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A CDMA network or no cell location shows the unknown ids -1, as Logger writes them.
		GsmCellLocation locgsm = Logger.gsmCellLocation(mTelephonyManager);
		String operator = mTelephonyManager.getNetworkOperator();
		// update GUI
		mccmncValue.setText(operator + " "
				+ mTelephonyManager.getNetworkCountryIso() + " "
				+ mTelephonyManager.getNetworkOperatorName());
		lacValue.setText(String.format("%d", locgsm.getLac()));
		lcidValue.setText(String.format("%d", locgsm.getCid()));
		// The full cell id is split into its low 16 bits and the rest: 1234567 gives cid 1234567 %
		// 65536 = 54919 and rnc 1234567 / 65536 = 18, while the unknown -1 gives -1 and 0.
		cidValue.setText(String.format("%d", locgsm.getCid() % 65536));
		rncValue.setText(String.format("%d", locgsm.getCid() / 65536));
		// The network type code is used directly as an index into Logger.networkType.
		typeValue.setText(Logger.networkType[mTelephonyManager
				.getNetworkType()]);
		roamingValue.setText(mTelephonyManager.isNetworkRoaming() ? " (R)" : "");
		// An empty operator string shows Unknown; otherwise the operator digits are parsed as one
		// int and looked up together with the short cid and the lac.
		descValue.setText(operator.length() == 0 ? "Unknown" : cellDatabase.getDesc(
				Integer.parseInt(operator), locgsm.getCid() % 65536, locgsm.getLac()));
	}

	/**
	 * wersja selects the job (1 clf files, 2 database reload) and total is the line count passed
	 * to the Handler.
	 */
	private class ProgressThread extends Thread {

		Handler	myHandler;
		int		total;
		int		wersja;

		public ProgressThread(Handler h, int w) {
			// Save the handler
			myHandler = h;
			wersja = w;
		}

		public void run() {

			switch (wersja) {
			case 1:
				// Job 1 reports nothing until it ends, which is why its dialog is a spinner.
				total = 0;
				ClfHandler clfHandler = new ClfHandler();
				clfHandler.updateClfFiles();
				total = -1;
				sendMsgToHandler();
				break;
			case 2:
				DatabaseAdapter myDBAdapter = new DatabaseAdapter(
						getApplicationContext());
				myDBAdapter.open();
				// The table is emptied and refilled in one transaction, kept only when the whole file
				// is read. If the file is missing or a number fails to parse, the old table stays, a
				// toast says so, and the dialog is still closed below.
				myDBAdapter.beginTransaction();
				myDBAdapter.deleteAll();
				try {
					Pattern p = Pattern
							.compile("^(\\d+);(\\d+);(\\d+);(\\d+);(\\d+\\.\\d+);(\\d+\\.\\d+);(\\d+);([^;]+);\\d+");
					String inputLine;
					BufferedReader buf = new BufferedReader(new FileReader(
							Environment.getExternalStorageDirectory()
									.getAbsolutePath()
									+ "/" + AYKRO_CATALOG + "/clf/" + "abc.clf"));
					while ((inputLine = buf.readLine()) != null) {
						Matcher m = p.matcher(inputLine);
						// The pattern is anchored at the start of the line, so each line inserts
						// at most one row; lines that do not match insert nothing but are still
						// counted.
						while (m.find()) {
							myDBAdapter.insertClf(
									Integer.parseInt(m.group(1)),
									Integer.parseInt(m.group(2)),
									Integer.parseInt(m.group(3)),
									Integer.parseInt(m.group(4)),
									Double.parseDouble(m.group(5)),
									Double.parseDouble(m.group(6)),
									m.group(8));
						}
						total++;
						// The step is clfLines / 100 + 1, so with 5000 lines a message goes out
						// every 51 lines; with clfLines 0 the step is 1 and the division never
						// divides by zero.
						if (total % (clfLines / 100 + 1) == 0) {
							sendMsgToHandler();
						}// wykryj przekroczenie 1% calkowitej liczby linii
					}
					buf.close();
					// Reached only after the whole file has been read, so a failure part way
					// through leaves the old rows after endTransaction.
					myDBAdapter.setTransactionSuccessful();
				} catch (Exception e) {
					e.printStackTrace();
					// The toast is a view, so it is shown through runOnUiThread instead of from
					// this worker thread.
					runOnUiThread(new Runnable() {
						public void run() {
							myToast.setText("Błąd aktualizacji bazy danych");
							myToast.show();
						}
					});
				}
				// Commits if setTransactionSuccessful was called and rolls back otherwise; it runs
				// on both paths, as does the closing message below.
				myDBAdapter.endTransaction();
				myDBAdapter.close();
				total = -1;
				sendMsgToHandler();
				break;
			}
		}

		// Sends current progress to the handler for updating
		// the GUI
		private void sendMsgToHandler() {
			// The key clfLines must match the one both Handlers read.
			Message msg = myHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("clfLines", total);
			msg.setData(b);
			myHandler.sendMessage(msg);
		}
	}

	// commands: 1 start logging, 2 stop logging, 3 start GPS, 4 stop GPS
	private void sendMsg(int msg) {
		// Goes to every receiver registered for MSG_MAIN2LOG; no answer is awaited.
		Intent intent = new Intent(MSG_MAIN2LOG);
		intent.putExtra(MSG_COMMAND, msg);
		sendBroadcast(intent);
	}

	private void startGps() {
		// The button is updated before the command is sent, whether or not GPS then actually
		// starts.
		startstopGpsButton.setText("GPS Stop");
		startstopGpsButton.setBackgroundColor(Color.GREEN);
		sendMsg(3);
	}

	private void stopGps() {
		startstopGpsButton.setText("GPS Start");
		startstopGpsButton.setBackgroundColor(Color.RED);
		sendMsg(4);
	}

	private class SampleReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// One intent may carry several parts, so each extra is checked on its own and the
			// matching views are updated.
			if (intent.getBundleExtra(GPS_BUNDLE) != null) {
				Bundle gpsBundle = intent.getBundleExtra(GPS_BUNDLE);
				log.setText(gpsBundle.getString(MSG_GPS_LOG));
				// Checked in order: running, enabled, fix. The background shows the state: red
				// when not running, cyan when disabled, green while searching and black once there
				// is a fix.
				if (gpsBundle.getBoolean(MSG_GPS_RUNNING)) {
					if (gpsBundle.getBoolean(MSG_GPS_ENABLED)) {
						if (gpsBundle.getBoolean(MSG_GPS_FIX)) {
							gpsValue.setText(String.format("%1.6f %1.6f",
									gpsBundle.getDouble(MSG_GPS_LAT),
									gpsBundle.getDouble(MSG_GPS_LON)));
							// Speed and altitude are rounded to whole numbers; a speed of 12.5
							// shows 13.
							speedValue.setText(String.format("%d",
									StrictMath.round(gpsBundle
											.getFloat(MSG_GPS_SPEED))));
							altValue.setText(String.format("%d",
									StrictMath.round(gpsBundle
											.getDouble(MSG_GPS_ALTITUDE))));
							// umozliwienie edycji wartosci GPS
							speedValue.setEnabled(true);
							altValue.setEnabled(true);
							gpsValue.setBackgroundColor(Color.BLACK);
						} else {
							gpsValue.setText("Searching...");
							speedValue.setEnabled(false);
							altValue.setEnabled(false);
							gpsValue.setBackgroundColor(Color.GREEN);
						}
					} else {
						gpsValue.setText("Disabled");
						speedValue.setEnabled(false);
						altValue.setEnabled(false);
						gpsValue.setBackgroundColor(Color.CYAN);
					}
				} else {
					gpsValue.setText("Not running");
					speedValue.setEnabled(false);
					altValue.setEnabled(false);
					gpsValue.setBackgroundColor(Color.RED);
				}

			}

			if (intent.getBooleanExtra(GSM_BUNDLE, false)) {
				showGsm();
			}

			// A signal of 0 is read the same as a missing extra, so a real 0 value leaves the
			// previous text in place.
			if (intent.getIntExtra(SIGNAL_BUNDLE, 0) != 0) {
				signalValue.setText(" " + intent.getIntExtra(SIGNAL_BUNDLE, 0));
			}

			if (intent.getStringExtra(NEIGHBORS_BUNDLE) != null) {
				neighborsValue.setText(intent.getStringExtra(NEIGHBORS_BUNDLE));
			}
		}
	}
}
