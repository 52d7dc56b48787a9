/*
 * Keeps a background watch on a boat's position and raises alarms when it drifts out of its anchor
 * area, when GPS fixes stop arriving, or when the battery reports low. Location fixes reach a
 * LocationListener, which feeds the GPS watchdog and hands each fix to a supervision thread. That
 * thread stores the fix in the shared AnchorData, checks the area and reports to an attached
 * AnchorGuard activity. The activity binds to get the service, and SetActivity replays the current
 * GPS and battery state to it. Preferences decide the update interval and which checks run, and
 * UpdateOptions re-applies them; a wake lock and an ongoing notification stay active between start
 * and stop.
 */
package de.telvizo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.DecimalFormat;

public class AnchorGuardService extends Service {
	private static final boolean DEBUG_GPS = false;
	private static final DecimalFormat DEGFORMAT = new DecimalFormat("0");
	/**
	 * Shared between the location callback, the supervision thread and the activity, so reads and
	 * writes of the anchor and boat positions are made under its monitor.
	 */
	public AnchorData data;	
	/**
	 * Null until SetActivity attaches one, and it may be reset to null; both the supervision
	 * thread and the watchdog callback check it before every use.
	 */
	private AnchorGuard activity;		
	private AnchorOptions options;
	DebugThread debugThread;
	LocationListener locListener;
	SupervisionThread supervisionThread;
	BatteryStatusReceiver m_batteryStatusReceiver;
	WatchDog gpsWatchDog;
	boolean m_batteryLow;	
	/**
	 * Partial wake lock that keeps the CPU running so supervision goes on with the screen off.
	 */
	PowerManager.WakeLock m_wl;

	public AnchorGuardService() {
		data = new AnchorData();
		activity = null;
		options = new AnchorOptions();
		debugThread = null;
		locListener = null;
		supervisionThread = null;
		m_batteryStatusReceiver = null;
		m_batteryLow = false;
		m_wl = null;
        gpsWatchDog = new WatchDog(new WatchDog.WatchDogListener() {			
			@Override
			public void OnWatchDogElapsed() {
				// Only a change from having GPS to lost raises the alarm, so a lasting outage
				// alarms once until a new fix sets HasGps back to true.
				if (data.HasGps()) {
		        	data.SetHasGps(false);		        	
		        	//if !activity is created yet, lets accept that the gps signal might be lost
		        	//but it's only displayed later, if the notification was send in the meantime 
					if (activity != null) {						
			            SendAlarmMessage(getString(R.string.GPSLoss), getString(R.string.GPSLossLong));
						activity.NotifyFromService(AnchorGuard.MSG_GPS_LOSS);
		            }
	        	}
			}
		});
	}

	private static class AnchorOptions {
		boolean checkBattery;
		boolean checkGpsLoss;
		public long gpsUpdateTm;
		AnchorOptions() {
			checkBattery = false;
			checkGpsLoss = false;
			gpsUpdateTm = 0;
		}
	}

	private class SupervisionThread extends Thread {		
		private boolean run = true;
		/**
		 * Makes the out-of-area alarm fire once per exit: it is set after the alarm and cleared as
		 * soon as a check finds the boat back inside.
		 */
		private boolean notificationSend = false;
		
		@Override
		public void run() {			
			while (run) {
				ProcessNewData();
			}
		}		
		
		/**
		 * Runs on the calling thread and holds this thread's monitor, so it can only get in while
		 * ProcessNewData is parked in wait() or between loop passes. The fix is stored either way
		 * and is checked on the next wake-up.
		 */
		public synchronized void NotifyNewData(Location l) {
			if (l != null) {
				synchronized(l) {
					data.AddBoatPos(l);
				}				
				notify();					
			}			
		}
		
		public synchronized void ProcessNewData() {
			boolean boatIsOutOfArea;
			
			//Ignore gps wait errors, just repeat the method
			try {
				// A Terminate that came while this thread was busy is seen here, under the monitor.
				if (!run) return;
				// Releases the monitor until NotifyNewData or Terminate calls notify(); an
				// interrupt is swallowed below and the loop simply calls again.
				wait();
	        	synchronized(data) {
	        		boatIsOutOfArea = data.boatIsOutOfArea();
				}
	        	
	        	if (boatIsOutOfArea){
					if (!notificationSend) {	//Warn only once!!!
						AnchorOutOfReach();					
						if (activity != null) activity.NotifyFromService(AnchorGuard.MSG_ANCHOR_OUT_OF_LIMIT);
						notificationSend = true;
					}				
				} else {
					notificationSend = false;
				}       	
	        	// GPS-found is only reported while an activity is attached, so with no activity
	        	// HasGps is not set back to true until one attaches and a further fix arrives.
	        	if (activity!=null) {
		        	if (!data.HasGps()) {
		        		data.SetHasGps(true);
						activity.NotifyFromService(AnchorGuard.MSG_GPS_FOUND);
		        	}
		        	activity.NotifyFromService(AnchorGuard.MSG_GPS_POS);
	        	}
			} catch(InterruptedException e) {
								
			}			
		}
		
		public synchronized void Terminate() {
			run = false;
			notify();
		}
	}
	
	/**
	 * Feeds fake fixes straight into locListener on its own thread, used only when DEBUG_GPS is
	 * set. Each pass moves the angle by 2π/100, so one circuit of a small ellipse around 50° N,
	 * 10° E takes 100 fixes, which is 100 s at the default 1000 ms interval.
	 */
	private class DebugThread extends Thread {
		private long updateTime = 0;
		
		DebugThread(long tm) {
			updateTime = tm;
		}
		
		private boolean run = true;
		
		public void run() {
			double ang = 0;			
			while (run) {
				Location loc = new Location("Test");
		    	loc.setAccuracy(10);
		    	ang +=(2 * Math.PI)/100;
		    	if (ang > 2 * Math.PI) ang = 0;			
				loc.setLatitude(50+0.0005*Math.sin(ang));
				loc.setLongitude(10+0.001*Math.cos(ang));			
				locListener.onLocationChanged(loc);
				try {
					sleep(updateTime);
				} catch (InterruptedException e) {

				}
			}
		}
		
		public void Terminate() {
			run = false;
		}
	}

	private class BatteryStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the low and okay broadcasts are registered; an okay broadcast reaches the alarm
			// code as batlow false, which just clears the stored flag.
			boolean batLow = action.equals(Intent.ACTION_BATTERY_LOW);
			boolean batOk = action.equals(Intent.ACTION_BATTERY_OKAY);
			if (batLow || batOk) {
				AlarmOnBatteryStatusChange(batLow);
			}
		}
	}

	class AnchorGuardServiceBinder extends Binder {
		public AnchorGuardService GetService() {
			return AnchorGuardService.this;
		}
	}
	
	private final AnchorGuardServiceBinder binder = new AnchorGuardServiceBinder();
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.i("AnchorGuard", "Bind: " + intent);
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Log.i("AnchorGuard", "AnchorGuardService onCreate");
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// Tagged with the class name, so the lock can be told apart from others in power
		// diagnostics.
		m_wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, AnchorGuardService.class.getName());
		// Every start acquires it, but StopSupervision releases once, so it is not counted.
		m_wl.setReferenceCounted(false);
		//Read options and enable all necessary sensors
		UpdateOptions();
		supervisionThread = new SupervisionThread();
		supervisionThread.start();
	}	
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.i("AnchorGuard", "AnchorGuardService onDestroy");
		// Stops the battery, watchdog and location sources before ending the thread, so no new fix
		// is handed to a thread that is shutting down.
		DisableBatterySupervision();
		DisableWatchDog();
		DisableGps();
		if (supervisionThread != null) {
			supervisionThread.Terminate();
			supervisionThread = null;
		}
		StopSupervision();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("AnchorGuard", "Received start id " + startId + ": " + intent);
		StartSupervision();
		// START_STICKY asks the system to recreate the service if it is killed, which calls
		// onCreate and onStartCommand again and so restarts supervision.
		return START_STICKY;
	}	

	private void StartSupervision() {
		m_wl.acquire();
		ShowAnchorIconInTaskBar();
	}
	
	public void StopSupervision() {
		if (m_wl.isHeld()) {
			m_wl.release();
		}
		// Removes only the ongoing icon (id 2); an alarm still showing under id 1 is left for
		// ClearAlarmMessage.
		RemoveIconFromTaskBar();
	}

	//Enable GPS
    private void EnableGPS() {
    	locListener = new LocationListener() {
			public void onLocationChanged(Location loc) {
				gpsWatchDog.Trigger();
				//Hand the new position to the supervision thread
				if (supervisionThread != null) supervisionThread.NotifyNewData(loc);
			}
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
			public void onProviderEnabled(String provider) {
			}
			public void onProviderDisabled(String provider) {
			}
        }; 
        LocationManager locMan = ((LocationManager)getSystemService(Context.LOCATION_SERVICE));
        if (DEBUG_GPS){
            debugThread = new DebugThread(options.gpsUpdateTm);
    		debugThread.start();
        } else {
        	Criteria crit = new Criteria();
        	crit.setAccuracy(Criteria.ACCURACY_FINE);
        	// With enabledOnly false the best fine-accuracy provider is chosen even if it is
        	// currently disabled.
        	String provider = locMan.getBestProvider(crit, false);
        	// A minimum distance of 0 sends fixes at the set interval even when the boat has not
        	// moved, which keeps the watchdog fed while the boat swings at anchor.
        	locMan.requestLocationUpdates(provider, options.gpsUpdateTm, 0, locListener);
        }
    }
    
    //Disable Gps
    void DisableGps() {    	
    	LocationManager locMan = ((LocationManager)getSystemService(Context.LOCATION_SERVICE));    	
    	if (locMan != null && locListener != null){
			locMan.removeUpdates(locListener);
			locListener = null;
		}
    	if (debugThread != null) {
    		debugThread.Terminate();
    		debugThread = null;
    	}
    }
    
    private void EnableWatchDog() {
    	// The timeout is five update intervals, e.g. the default 1 s interval gives 1000 ms and a
    	// 5000 ms watchdog.
    	gpsWatchDog.Start(options.gpsUpdateTm * 5);
    }
    
    private void DisableWatchDog() {
    	gpsWatchDog.Stop();    	
    }
	
	private void EnableBatterySupervision() {
		// Unregisters any earlier receiver first, so calling UpdateOptions again never leaves two
		// receivers registered.
		DisableBatterySupervision();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_LOW);
		filter.addAction(Intent.ACTION_BATTERY_OKAY);
		m_batteryStatusReceiver = new BatteryStatusReceiver();
		registerReceiver(m_batteryStatusReceiver, filter);
	}

	private void DisableBatterySupervision() {
		if (m_batteryStatusReceiver != null) {
			unregisterReceiver(m_batteryStatusReceiver);
			m_batteryStatusReceiver = null;
		}		
	}
    
    /**
     * Replays state the activity may have missed while detached: alarms raised with no activity
     * only updated HasGps or m_batteryLow and sent no message.
     */
    public void SetActivity(AnchorGuard act) {
    	activity = act;
    	if (activity !=null){
    		if (data.HasGps()) {
    			activity.NotifyFromService(AnchorGuard.MSG_GPS_FOUND);
    		} else {
    			activity.NotifyFromService(AnchorGuard.MSG_GPS_LOSS);
    		}
    		if (m_batteryLow){
    			activity.NotifyFromService(AnchorGuard.MSG_BATTERYLOW);
    		}    		
    	}
    }
	
	private void AlarmOnBatteryStatusChange(boolean batlow) {
		m_batteryLow=batlow;
		if (batlow && activity != null) {
			SendAlarmMessage(getString(R.string.BatteryEmpty), getString(R.string.BatteryEmptyLong));
			activity.NotifyFromService(AnchorGuard.MSG_BATTERYLOW);
		}			
	}

	private void AnchorOutOfReach() {            
		String notificationText = getString(R.string.AnchorLoose);
		String contentText = getString(R.string.AnchorAreaExit);
		float angle;
		synchronized(data) {
			angle = data.GetBoatAngleToAnchor();
			// Folds a negative bearing into 0..360, e.g. -45 becomes 315, which DEGFORMAT prints
			// with no decimals as "315" in place of "[deg]".
			if (angle < 0) angle += 360;			
		}
		//Replace degree placeholder with real degree value
		contentText = contentText.replace("[deg]", DEGFORMAT.format(angle));
		SendAlarmMessage(notificationText, contentText);		
	}

	/**
	 * Synchronized because it is called from the supervision thread, the watchdog callback and the
	 * battery receiver.
	 */
	private synchronized void SendAlarmMessage(String shorttext, String longtext) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(R.drawable.anker1, shorttext, System.currentTimeMillis());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference holds a sound URI string; without one the bundled ship bell is played,
        // addressed by this package and its raw resource id.
        String sound = prefs.getString(getString(R.string.optCustomSoundFile), "android.resource://de.telvizo/" + R.raw.ship_bell);
        notification.sound = Uri.parse(sound);
        // Insistent makes the sound repeat until the alarm is opened or cancelled; auto-cancel
        // removes it when the user taps it.
        notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
        //Fill message
        Intent notificationIntent = new Intent(this, AnchorGuard.class);
        //Call anchorguard instance that is already running or start a new one if neccessary
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        notification.setLatestEventInfo(this, shorttext, longtext, contentIntent);        
        // Id 1 is used by every alarm, so a new alarm replaces the one showing and
        // ClearAlarmMessage removes whichever it is.
        mNotificationManager.notify(1, notification);
	}
	
	public synchronized void ClearAlarmMessage() {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(1);
	}

	private void RemoveIconFromTaskBar() {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(2);
	}
    
    private void ShowAnchorIconInTaskBar() {
    	NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(R.drawable.anker2, null, 0);
        //Make this notification non clearable
        notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT; 
        String notificationText = getString(R.string.app_name);
        String contentText = getString(R.string.AnchorPositionSupervised);
        //Fill message
        Intent notificationIntent = new Intent(this, AnchorGuard.class);
        //Call anchorguard instance that is already running or start a new one if neccessary
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        notification.setLatestEventInfo(this, notificationText, contentText, contentIntent);        
        mNotificationManager.notify(2, notification);
    }
    
    private void ReadOptions() {
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    	options.checkBattery = settings.getBoolean(getString(R.string.optCheckBattery), true);
    	options.checkGpsLoss = settings.getBoolean(getString(R.string.optCheckGps), true);
    	//Update times in secs but gpsupdate time in millisecs for notification of GPS lost
    	options.gpsUpdateTm = (Long.parseLong(settings.getString(getString(R.string.optGpsUpdateTm), "1")) * 1000);        
    }
    
    public AnchorOptions GetOptions() {
    	// Hands out the live options object, so changes made through it are seen by the service
    	// but take effect only on the next EnableGPS or EnableWatchDog.
    	return options;        
    }
    
    public void UpdateOptions() {
        ReadOptions();
        // Disabling first drops the previous listener and any debug thread, so repeated calls
        // never leave two location sources feeding the supervision thread.
        DisableGps();
        EnableGPS();
        if (options.checkGpsLoss) EnableWatchDog();
        else DisableWatchDog();
        if (options.checkBattery) EnableBatterySupervision();
        else DisableBatterySupervision();    	
    }    
}
