/*
 * Background service that every three seconds samples the serving cell, the neighbouring cells,
 * the signal level and the latest GPS fix. While logging is on it appends them to a text log, and
 * it always broadcasts them to receivers in the app's own package. Commands arrive as MSG_MAIN2LOG
 * broadcasts handled by SampleReceiver, which opens or closes the log file and starts or stops
 * GPS; onCreate and onDestroy call that receiver directly for autostart and shutdown. Listener
 * callbacks update shared fields such as lat, lon, speed, signal, gpsFix and gpsEnabled, which the
 * Timer thread reads when it writes lines.
 */
package pl.belnofen.zur.aykro;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.format.Time;
import android.widget.Toast;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Usługa działająca w tle, zbierająca dane GSM i GPS, zapisująca je do pliku
 * i rozsyłająca je do interfejsu użytkownika.
 *
 */
public class Logger extends Service {

	//komunikacja rozgłoszeniowa
	private SampleReceiver myReceiver;
	//telefonia
	TelephonyManager mTelephonyManager;
    MyPhoneStateListener MyListener;
    /**
     * gpsFix becomes true only in onLocationChanged. It is cleared by start, stop and provider
     * events, by some status changes, and by a satellite update more than 2000 ms after the last
     * fix. It decides whether coordinates or n/a are logged.
     */
    boolean gpsFix = false;
    boolean gpsEnabled = false;
    private static int cid;
    private static int lac;
    /**
     * Indexed directly by TelephonyManager network type codes, so each name must stay at the
     * position of its constant.
     */
    public static final String[] networkType = new String[] {
		 "UNKNOWN", "GPRS", "EDGE", "UMTS", "CDMA", "EVDO_0", "EVDO_A", 
		 "1xRTT", "HSDPA", "HSUPA", "HSPA", "IDEN", "EVDO_B", "LTE", "EHRPD",
		 "HSPAP", "GSM", "TD_SCDMA", "IWLAN", "LTE_CA", "NR"
	 };
    /**
     * Last serving-cell level in dBm, set by MyPhoneStateListener and written into each L line.
     */
    int signal;
     
    String[] lsc = {"OUT_OF_SER ", "TEMP_UNAV", "AVAILABLE"};
    String[] gpsStatus = {"???","STARTED","STOPPED", "FIRST_FIX", "SATELLITE_STATUS"}; 
    /**
     * phoneType and simState are indexed by the getPhoneType and getSimState results when the log
     * header is written.
     */
    String[] phoneType = {"NONE","GSM","CDMA","SIP"}; 
    String[] simState = {"UNKNOWN","ABSENT","PIN_REQUIRED","PUK_REQUIRED","NETWORK_LOCKED","READY ",
    		"NOT_READY","PERM_DISABLED","CARD_IO_ERROR","CARD_RESTRICTED"}; 
    //preferences
    private SharedPreferences preferences;
	//toasts
	private Toast myToast;
    private Timer updatingTimer;
	//GPS
	private LocationManager lm;
	private MyLocationListener locationListener;
	private MyGpsStatusListener gpsStatusListener;
	double lat;	//współrzędne
	double lon;
	double altitude;
	float speed;
	/**
	 * Shared by the timer task and SampleReceiver, which both call setToNow before formatting it.
	 */
	Time time = new Time();
	private FileWriter fw;
	GsmCellLocation locgsm;
	List<NeighboringCellInfo> neighboringCells; //lista sąsiednich komórek
	ListIterator<NeighboringCellInfo> it; //listIterator
	HashMap<String, String> map = new HashMap<String, String>();
	
	/**
	 * Runs on the Timer thread at every tick. It reads the serving cell and the neighbour list,
	 * writes one L line plus one N line per neighbour while logging is on, and flushes. It then
	 * broadcasts a GSM notice and the neighbour summary whether or not logging is on.
	 */
	private TimerTask	notify = new TimerTask()  //cykliczny zapis i rozsyłanie danych o komórkach
	{
    	public void run()
    	{
    		String neighborsBundle = "";
    		time.setToNow();	//aktualny czas
    		locgsm = gsmCellLocation(mTelephonyManager);
      	    neighboringCells = mTelephonyManager.getNeighboringCellInfo();
      	    // getNeighboringCellInfo may return null; an empty list makes the neighbour loop below
      	    // skip without error.
      	    if (neighboringCells == null) neighboringCells = new ArrayList<NeighboringCellInfo>();
      	    it = neighboringCells.listIterator();
    		
	    	if (loggerRunning) {
		 		try {
		 			//Linia L - wspólrzędne, ogólne informacje
		 			fw.write(time.format("L;%Y%m%d_%H%M%S;"));
		        	if( gpsFix == true ) {
		        		fw.write(lon + ";" + lat);
		        	} else fw.write("n/a;n/a");
		        	fw.write(";" + mTelephonyManager.getNetworkOperator());
		        	fw.write(";" + locgsm.getLac());
		        	fw.write(";" + locgsm.getCid());
		        	// Columns follow the "#line: L" header written when the file is opened:
		        	// operator code, LAC, cell ID, network type name, R when roaming, speed and
		        	// altitude rounded to whole numbers, and signal in dBm.
		        	fw.write(";" + networkType[mTelephonyManager.getNetworkType()]);
		        	fw.write(";" + (mTelephonyManager.isNetworkRoaming() ? "R" : ""));
		        	// Math.round on the float speed gives an int, so 12.6 km/h is logged as 13.
		        	fw.write(";" + Math.round(speed));
		        	fw.write(";" + Math.round(altitude));
		        	fw.write(";" + signal);
		        	fw.write("\n");
		 		}
		 		catch (IOException e) { e.printStackTrace(); }
	    	}
	    	
        	while(it.hasNext()) //dopóki jest sąsiad
        	{            	
        		NeighboringCellInfo c = it.next();
            	// Each neighbour adds one "TYPE LAC CID PSC LEVEL" line to the broadcast summary,
            	// and this happens even when logging is off.
            	neighborsBundle += networkType[c.getNetworkType()] + " " + c.getLac() + " " + c.getCid() + " " +
            		c.getPsc() + " ";
            	int nsLevel;
             	// Types below UMTS (UNKNOWN, GPRS, EDGE) report RSSI in ASU and are converted to
             	// dBm: 15 gives 15*2-113 = -83. Other types are logged exactly as reported.
             	if (c.getNetworkType() < TelephonyManager.NETWORK_TYPE_UMTS) nsLevel = c.getRssi()*2-113; else nsLevel = c.getRssi();
             	neighborsBundle += nsLevel + "\n";
        		if (loggerRunning) {
        			try {
        		 		//Linia N - wspólrzędne, dane o sąsiadach
        	 			fw.write(time.format("N;%Y%m%d_%H%M%S;"));
	        			if( gpsFix == true ) {
			        		fw.write(lon + ";" + lat);
	        			} else fw.write("n/a;n/a");
	        			fw.write(";" + networkType[c.getNetworkType()]);
			        	fw.write(";" + c.getLac());
			        	fw.write(";" + c.getCid());
			        	fw.write(";" + c.getPsc());
			        	fw.write(";" + nsLevel);
			        	fw.write("\n");
        			}
        			catch (IOException e) { e.printStackTrace(); }
        		}
        	}
	 		if (loggerRunning) {
	 			// One flush per tick, after the L line and all the N lines, so each sample reaches
	 			// the file together.
	 			try { fw.flush();}
	 			catch (IOException e) { e.printStackTrace(); }
	 		}
        	if (gsmChanged()) sendGsmBundle();
        	sendNeighborsBundle(neighborsBundle);
    	}
    };
	
	/**
	 * These flags are static so that isGpsRunning, isServiceRunning and isLoggerRunning report
	 * state without an instance. loggerRunning is volatile because the timer thread reads it while
	 * the receiver changes it on the main thread.
	 */
	public static volatile boolean loggerRunning = false;
	private static boolean gpsRunning = false;
	private static boolean serviceRunning = false;
	
    @Override
    public void onCreate( )
    {
            super.onCreate( );
    		serviceRunning = true;
            
            //timer
            updatingTimer = new Timer();
            // First run after 3000 ms, then every 3000 ms at a fixed rate on the Timer's own
            // thread.
            updatingTimer.scheduleAtFixedRate(notify, 3000, 3000);
        	
        	myToast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
        	
        	//Telephony
        	MyListener   = new MyPhoneStateListener();
        	lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);	//GPS
        	mTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        	// Only signal-strength changes are subscribed; the timer task polls cell identity
        	// instead.
        	mTelephonyManager.listen(MyListener ,PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

        	//GPS
        	locationListener = new MyLocationListener();
        	gpsStatusListener = new MyGpsStatusListener();
        	
        	//receiver
        	myReceiver = new SampleReceiver();
         	IntentFilter filter = new IntentFilter(Main.MSG_MAIN2LOG);
	       	registerReceiver(myReceiver, filter);
	       	
	       	//preferences
	       	preferences = this.getSharedPreferences(AykroPreferences.AYKRO_PREFS, Activity.MODE_PRIVATE);
	      	// Autostart reuses the command paths: it calls startGps directly, and for logging it
	      	// calls onReceive directly with command 1, which opens the file exactly as a START
	      	// broadcast would.
	      	if(preferences.getBoolean("autostartGps", false)) startGps();
	      	if(preferences.getBoolean("autostartLog", false)) myReceiver.onReceive(this, new Intent().putExtra(Main.MSG_COMMAND, 1));
    }
    
    @Override
    public void onDestroy( )
    {
    	// The timer is cancelled and the receiver unregistered first, so no new tick or command
    	// arrives. Then the log is closed with command 2 and GPS stopped with command 4, through
    	// the same receiver code.
    	updatingTimer.cancel();
    	unregisterReceiver(myReceiver);
    	mTelephonyManager.listen(MyListener, PhoneStateListener.LISTEN_NONE);
    	myReceiver.onReceive(this, new Intent().putExtra(Main.MSG_COMMAND, 2)); //zamknij log
    	myReceiver.onReceive(this, new Intent().putExtra(Main.MSG_COMMAND, 4)); //zatrzymaj GPS
    	serviceRunning = false;
        super.onDestroy( );
    }
    
    /** Komórka GSM; dla CDMA lub braku lokalizacji komórka z identyfikatorami -1. */
    static GsmCellLocation gsmCellLocation(TelephonyManager telephonyManager)
    {
    	CellLocation cellLocation = telephonyManager.getCellLocation();
    	return cellLocation instanceof GsmCellLocation ? (GsmCellLocation) cellLocation : new GsmCellLocation();
    }
    
    public static boolean isGpsRunning()
    {
    	return gpsRunning;
    }
    
    public static boolean isServiceRunning()
    {
    	return serviceRunning;
    }
    
    public static boolean isLoggerRunning()
    {
    	return loggerRunning;
    }
    
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

    /**
     * Registers both GPS listeners with no minimum distance and the interval from Main, then sends
     * a GPS bundle with log text STOP. Command 4 does the reverse and sends START.
     */
    private void startGps() 
    {
    	lm.addGpsStatusListener(gpsStatusListener);
    	lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, Main.GPS_UPDATE_TIME_INTERVAL, 0, locationListener);
    	gpsRunning = true;
    	sendGpsBundle("STOP");
    }
 
    
	// Odbiera polecenia z głównej aktywności.
	private class SampleReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// An intent without MSG_COMMAND yields 0, which falls to the default branch and does
			// nothing.
			int	commandType = intent.getIntExtra(Main.MSG_COMMAND, 0);
			switch(commandType)
			{			
				case 1: //"START"
					//nazwa pliku
					time.setToNow();
		    		// Each START creates a new file under AYKRO_CATALOG/logs in external storage,
		    		// named from the current time with the pattern %Y%m%d_%H%M%S. FileWriter does
		    		// not append. If the folder is missing or any header write fails, the
		    		// IOException is caught and loggerRunning stays false.
		    		try { fw = new FileWriter(Environment.getExternalStorageDirectory().getAbsolutePath()+"/"+
	    				Main.AYKRO_CATALOG+"/logs/AykroLog_"+time.format("%Y%m%d_%H%M%S")+".txt");
					
						// These header lines document the semicolon-separated column order of the
						// L and N lines written by the timer task, so they must be kept in step
						// with it.
						fw.write("#Aykro GPS/GSM Logger ver 0.1\n");
						fw.write(
			    			"#line: L;date_time;lon;lat;mccmnc;lac;lcid;type;roaming;speed;altitude;signal\n");
						fw.write(
			    			"#line: N;date_time;lon;lat;type;lac;lcid;psc;rssi\n");
						//identyfikatory
						fw.write("#DeviceID: " 				+ mTelephonyManager.getDeviceId() 				+ "\n");
						fw.write("#DeviceSoftwareVersion: " + mTelephonyManager.getDeviceSoftwareVersion() 	+ "\n");
						fw.write("#Line1Number: " 			+ mTelephonyManager.getLine1Number() 			+ "\n");
						fw.write("#PhoneType: " 			+ phoneType[mTelephonyManager.getPhoneType()] 	+ "\n");
						fw.write("#SimOperator: " 			+ mTelephonyManager.getSimOperator() 			+ "\n");
						fw.write("#SimState: " 				+ simState[mTelephonyManager.getSimState()] 	+ "\n");
						fw.write("#SimSerialNumber: " 		+ mTelephonyManager.getSimSerialNumber() 		+ "\n");
						fw.write("#SubscriberId: " 			+ mTelephonyManager.getSubscriberId() 			+ "\n");
						fw.write("#BOARD: " 				+ Build.BOARD 				+ "\n");
						fw.write("#BRAND: " 				+ Build.BRAND 				+ "\n");
						fw.write("#CPU_ABI: " 				+ Build.CPU_ABI 			+ "\n");
						fw.write("#DEVICE: " 				+ Build.DEVICE 				+ "\n");
						fw.write("#DISPLAY: " 				+ Build.DISPLAY 			+ "\n");
						fw.write("#FINGERPRINT: " 			+ Build.FINGERPRINT 		+ "\n");
						fw.write("#HOST: " 					+ Build.HOST 				+ "\n");
						fw.write("#ID: " 					+ Build.ID 					+ "\n");
						fw.write("#MANUFACTURER: "          + Build.MANUFACTURER 		+ "\n");
						fw.write("#MODEL: " 				+ Build.MODEL 				+ "\n");
						fw.write("#PRODUCT: " 				+ Build.PRODUCT 			+ "\n");
						fw.write("#TAGS: " 					+ Build.TAGS 				+ "\n");
						fw.write("#TIME: " 					+ Build.TIME 				+ "\n");
						fw.write("#TYPE: " 					+ Build.TYPE 				+ "\n");
						fw.write("#USER: " 					+ Build.USER 				+ "\n");		
						fw.write("#CODENAME: "              + Build.VERSION.CODENAME 	+ "\n");
						fw.write("#INCREMENTAL: "           + Build.VERSION.INCREMENTAL + "\n");
						fw.write("#RELEASE: "               + Build.VERSION.RELEASE     + "\n");
						fw.write("#SDK: " 					+ Build.VERSION.SDK 		+ "\n");
						loggerRunning = true; //dopiero gdy plik jest otwarty
					} catch (IOException e) { e.printStackTrace(); }
					break;
					
				case 2: //"STOP"
					// Clearing the flag before close keeps later timer ticks from writing to the
					// file being closed.
					loggerRunning = false;
		    		// fw is still null if no START ever created a writer, for example when
		    		// onDestroy runs without logging having been started.
		    		if (fw != null) try { fw.close(); } catch (IOException e) {e.printStackTrace();}
					break;
				
				case 3: //"START GPS"
					startGps();
					break;
					
				case 4: //"STOP GPS"
					lm.removeUpdates(locationListener);
					lm.removeGpsStatusListener(gpsStatusListener);
					gpsRunning = false;
					sendGpsBundle("START");
					break;
				 
				default:
					break;
			}
		}
	}
	
	//GPS
    private class MyGpsStatusListener implements GpsStatus.Listener {

		@Override
		public void onGpsStatusChanged(int event) {
			switch (event)  {
			case GpsStatus.GPS_EVENT_FIRST_FIX: 
				gpsEnabled = true;
				sendGpsBundle("GPS_EVENT_FIRST_FIX ");
				break; // uzyskano pierwszą pozycję GPS
		    case GpsStatus.GPS_EVENT_STARTED: // aktywny
		    	gpsEnabled = true;
		    	gpsFix = false;
		    	sendGpsBundle("GPS_EVENT_STARTED");
		        break;
		    case GpsStatus.GPS_EVENT_STOPPED:
		    	gpsEnabled = false;
		    	gpsFix = false;
		    	sendGpsBundle("GPS_EVENT_STOPPED");
		        break;
		    case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
		        // A satellite update arriving more than 2000 ms after the last onLocationChanged
		        // marks the fix as lost. mLastLocationMillis starts at 0, so before any fix this
		        // branch reports TIMEOUT.
		        if (SystemClock.elapsedRealtime() - locationListener.mLastLocationMillis > 2000) {
	            	gpsFix = false;
	            	sendGpsBundle("TIMEOUT");
		        }
		        else {
		        	sendGpsBundle("GPS_EVENT_SATELLITE_STATUS");  // na potrzeby debugowania
		        }
		    	gpsEnabled = true;
		        break;
		    }
		} 
    }
	
	//GPS
    private class MyLocationListener implements LocationListener {
    	
		/**
		 * Time of the last fix on the elapsedRealtime clock, read by MyGpsStatusListener for the
		 * 2000 ms timeout.
		 */
		public long mLastLocationMillis;
		
    	@Override
	    public void onLocationChanged(Location location) 
	    {
			gpsEnabled = true;
			gpsFix = true;
			mLastLocationMillis = SystemClock.elapsedRealtime();

    		lat = location.getLatitude();
    		lon = location.getLongitude();
        	// getSpeed is in metres per second, and multiplying by 3.6 gives km/h, so 10 m/s
        	// becomes 36.
        	speed = 3.6f*location.getSpeed();
        	altitude = location.getAltitude();
        	sendGpsBundle("onLocationChanged");
	    }

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) 
		{
			// OUT_OF_SERVICE and TEMPORARILY_UNAVAILABLE clear the fix, while AVAILABLE leaves
			// gpsFix as it is until the next location arrives.
			switch(status) {
				case LocationProvider.OUT_OF_SERVICE: gpsEnabled = true; gpsFix = false; sendGpsBundle("OUT_OF_SERVICE");
				break;
				case LocationProvider.TEMPORARILY_UNAVAILABLE: gpsEnabled = true; gpsFix = false; sendGpsBundle("TEMPORARILY_UNAVAILABLE");
				break;
				case LocationProvider.AVAILABLE: gpsEnabled = true; sendGpsBundle("AVAILABLE");
				break;
			}
		}
		
    	@Override
	    public void onProviderDisabled(String provider)
	    {
			gpsEnabled = false;
			gpsFix = false;
        	sendGpsBundle("onProviderDisabled");
	    }

		@Override
		public void onProviderEnabled(String provider) {
			gpsEnabled = true;
			gpsFix = false;
        	sendGpsBundle("onProviderEnabled");
		}
    }
    
    private void sendNeighborsBundle(String neighborsBundle)
    {
    	// setPackage limits the broadcast to receivers in this app's own package; the other send
    	// methods do the same.
    	Intent intent = new Intent(Main.MSG_LOG2MAIN);
    	intent.setPackage(getPackageName());
    	intent.putExtra(Main.NEIGHBORS_BUNDLE, neighborsBundle);
    	sendBroadcast(intent);
    }
    
    /**
     * Carries only a true flag under GSM_BUNDLE and no cell data.
     */
    private void sendGsmBundle()
    {
    	Intent intent = new Intent(Main.MSG_LOG2MAIN);
    	intent.setPackage(getPackageName());
    	intent.putExtra(Main.GSM_BUNDLE, true);
    	sendBroadcast(intent);
    }
    
    /**
     * Keys are nested by state: MSG_GPS_ENABLED appears only while GPS runs, MSG_GPS_FIX only if
     * GPS is also enabled, and position, speed and altitude only with a fix. A receiver must
     * therefore treat absent keys as unknown.
     */
    private void sendGpsBundle(String gpsLog)
    {
    	Bundle gpsBundle = new Bundle();
    	gpsBundle.putBoolean(Main.MSG_GPS_RUNNING, gpsRunning); //czy działa
    	gpsBundle.putString(Main.MSG_GPS_LOG, gpsLog);
    	if (gpsRunning) {
    		gpsBundle.putBoolean(Main.MSG_GPS_ENABLED, gpsEnabled); //czy uruchomiony
			if (gpsEnabled) {
		    	gpsBundle.putBoolean(Main.MSG_GPS_FIX, gpsFix); //czy ustalono pozycję
				if (gpsFix) {
		        	gpsBundle.putDouble(Main.MSG_GPS_LAT, lat);
		    		gpsBundle.putDouble(Main.MSG_GPS_LON, lon);
		        	gpsBundle.putFloat(Main.MSG_GPS_SPEED, speed);
		        	gpsBundle.putDouble(Main.MSG_GPS_ALTITUDE, altitude);
				}
			}
    	}
    	Intent intent = new Intent(Main.MSG_LOG2MAIN);
    	intent.setPackage(getPackageName());
    	intent.putExtra(Main.GPS_BUNDLE, gpsBundle);
    	sendBroadcast(intent);
    }
     
    /* Aby uzyskać GSM signal strength lub dwustronną transmisję danych RSSI
     * (signal RX), należy oblicza się w ten sposób:
         ASU = (dBm +113) / 2
         Więc: dBm = (2*ASU)– 113.
     */
    private class MyPhoneStateListener extends PhoneStateListener {
            
    	@Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
             super.onSignalStrengthsChanged(signalStrength);
             Intent intent = new Intent(Main.MSG_LOG2MAIN);
             intent.setPackage(getPackageName());
             // getGsmSignalStrength gives ASU, so 20 becomes 2*20-113 = -73 dBm. The value is kept
             // in signal for the next L line and also broadcast at once.
             signal = (2*signalStrength.getGsmSignalStrength()-113);
             intent.putExtra(Main.SIGNAL_BUNDLE, signal);
             sendBroadcast(intent);
        }
   }
    
    /**
     * Called once per timer tick before sendGsmBundle, so a GSM notice goes out at every tick.
     */
    private boolean gsmChanged() //zawsze zwraca true
    {
 		return true;
    }
}
