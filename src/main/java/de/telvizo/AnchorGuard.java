/*
 * Main screen of the anchor watch: while started it binds to AnchorGuardService, hands the
 * service's AnchorData to AnchorView and drives the controls through one of three AnchorState
 * objects that match that data. Button clicks go to the current state's OnAnchorAction, which may
 * swap state through SetState; each OnEnter sets button visibility, slider write protection,
 * service start or stop and the lock flag. The service calls NotifyFromService, and the handler
 * built in onCreate turns those codes into alarm dialogs, GPS LED changes and, for each position,
 * the state's OnGpsLocation. A compass listener rotates the view by the device heading.
 */
package de.telvizo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.telvizo.RetroSlider.RetroSlider;

import java.text.DecimalFormat;

public class AnchorGuard extends Activity {

	/**
	 * Bit flags, combined with | for SetAnchorButtonsVisibility (ANCHOR_UP | ANCHOR_LOCK = 0x06)
	 * and passed singly as actions to OnAnchorAction.
	 */
	static final int ANCHOR_DOWN = 0x01;
	static final int ANCHOR_UP = 0x02;
	static final int ANCHOR_LOCK = 0x04;

	/**
	 * Dialog ids for showDialog and onCreateDialog; they reuse the values 10 to 13 of the MSG_
	 * codes below, and the handler maps each message to its dialog.
	 */
	public static final int ANCHOR_WARN_DIALOG = 10;
	public static final int BATTERY_WARN_DIALOG = 11;
	public static final int GPS_WARN_DIALOG = 12;
	public static final int ASK_FOR_GPS_DIALOG = 13;

	/**
	 * Codes the service passes to NotifyFromService, read back as msg.what in the handler.
	 */
	public static final int MSG_ANCHOR_OUT_OF_LIMIT = 10;
	public static final int MSG_BATTERYLOW = 11;
	public static final int MSG_GPS_LOSS = 12;
	public static final int MSG_GPS_FOUND = 13;
	public static final int MSG_GPS_POS = 14;

	/**
	 * ChainLenFormat prints whole numbers; the GPS formats give three-digit degrees, two-digit
	 * minutes and seconds with two decimals.
	 */
	static public final DecimalFormat ChainLenFormat = new DecimalFormat("0");
	private static final DecimalFormat GPSFormat1 = new DecimalFormat("000");
	private static final DecimalFormat GPSFormat2 = new DecimalFormat("00");
	private static final DecimalFormat GPSFormat3 = new DecimalFormat("00.00");

	private AnchorView anchorview = null;


	/*
	 * Diverse dialog handler.
	 */
	private Handler m_GPSHandler;

	/**
	 * Only queues the code: a Handler built without a looper argument runs on the thread that
	 * created it, here the UI thread in onCreate, so views are touched there whichever thread
	 * calls. m_GPSHandler is set in onCreate, so this needs onCreate to have run.
	 */
	public void NotifyFromService(int message) {
		m_GPSHandler.sendEmptyMessage(message);
	}


	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Bound to AnchorGuardService, cast the IBinder and get the service instance
			AnchorGuardService.AnchorGuardServiceBinder binder = (AnchorGuardService.AnchorGuardServiceBinder) service;
			// The service field must be set before InitState, which reads service.data;
			// SetActivity lets the service reach NotifyFromService.
			AnchorGuard.this.service = binder.GetService();
			AnchorGuard.this.service.SetActivity(AnchorGuard.this);
			// The view gets the data before InitState so the redraws in each OnEnter draw it.
			AnchorGuard.this.anchorview.RegisterAnchorData(AnchorGuard.this.service.data);

			// Buttons are enabled only now, because their handlers use both service and state.
			SetAnchorButtonsEnable(true);
			InitState();
			Log.i("AnchorGuard", "Bound");
		}


		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			Log.i("AnchorGuard", "UnBound");
			service = null;
		}

	};

	private AnchorGuardService service = null;

	private AnchorState state = null;

	private CompassListener m_compassListener = new CompassListener();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i("AnchorGuard", "AnchorGuard onCreate");
		setContentView(R.layout.main);
		super.onCreate(savedInstanceState);

		anchorview =  (AnchorView) findViewById(R.id.AnchorView);

		// Anker fallen lassen
		ImageButton anchorDownButton = (ImageButton) findViewById(R.id.AnchorDownButton);
		anchorDownButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// With no stored fix the click does nothing; otherwise the anchor is set at the
				// newest fix before the state reacts.
				Location newest = service.data.GetNewestBoatLocation();
				if (newest != null) {
					service.data.SetAnchorDown(newest);
					state.OnAnchorAction(ANCHOR_DOWN);
				}
			}} );

			// Anker einholen
			ImageButton anchorUpButton = (ImageButton) findViewById(R.id.AnchorUpButton); 
			anchorUpButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					state.OnAnchorAction(ANCHOR_UP);
				}} );

				// Anker verbinden/lösen
				ImageButton anchorLockButton = (ImageButton) findViewById(R.id.AnchorLockButton);
				anchorLockButton.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						state.OnAnchorAction(ANCHOR_LOCK);
					}
				} );

				// Ankerkette umschalten
				RetroSlider retroSlider = (RetroSlider) findViewById(R.id.RetroSlider);
				retroSlider.SetListener(new RetroSlider.RetroSliderListener() {
					@Override
					public void OnValueChanged(float newValue) {
						// Slider moves before the bind are ignored; otherwise the new length is
						// stored and the view redrawn at once.
						if (service != null) {
							service.data.SetChainLength(newValue);
							anchorview.redraw();
						}
					}
				});

				// The buttons need the service and a state, so they stay off until the bind.
				SetAnchorButtonsEnable(false);

				m_GPSHandler = new Handler() {
					public void handleMessage(Message msg) {
						switch (msg.what) {
						case MSG_ANCHOR_OUT_OF_LIMIT: 
							// The out-of-limit alarm is shown in every state.
							showDialog(AnchorGuard.ANCHOR_WARN_DIALOG);
							break;
						case MSG_BATTERYLOW:
							// Battery and GPS-loss alarms appear only while the anchor is locked.
							if (service != null && service.data.IsAnchorLock()) {
								showDialog(AnchorGuard.BATTERY_WARN_DIALOG);
							}
							break;
						case MSG_GPS_LOSS: 
							if (service != null && service.data.IsAnchorLock()) {
								showDialog(AnchorGuard.GPS_WARN_DIALOG);
							}
							// The LED and the coordinate texts are reset in every state.
							UpdateGpsLed(false);
							break;
						case MSG_GPS_FOUND: 
							UpdateGpsLed(true);
							break;
						case MSG_GPS_POS: {
							// Needs a stored boat position, since newest is dereferenced below.
							// A message still queued when onStop dropped the service is skipped.
							if (service == null) break;
							// The state reacts first, then the newest fix is shown in degrees,
							// minutes and seconds.
							state.OnGpsLocation();	
							TextView txtLat = (TextView) findViewById(R.id.TxtGpsLat);
							TextView txtLon = (TextView) findViewById(R.id.TxtGpsLon);
							Location newest = service.data.GetNewestBoatLocation();
							txtLat.setText(GetGpsString(newest.getLatitude(), true));
							txtLon.setText(GetGpsString(newest.getLongitude(), false));
							break;
						}
						default:
							break;
						}
					} 
				};
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mainoptionsmenu, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.MoreOptions:
			// MoreOptions opens the Preferences activity; other items return false so the default
			// handling applies.
			startActivity(new Intent(this, Preferences.class));
			handled = true;
			break;

		default:
			break;      
		}
		return handled;
	}


	/**
	 * Builds an alarm box with one OK button that the back key cannot close; OK clears the
	 * service's alarm through ClearAllAlarms before dismissing.
	 */
	private Dialog CreateAlarmDialog(int text) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(text);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				ClearAllAlarms();
				dialog.dismiss();
			}
		});
		Dialog ret = builder.create();
		return ret;
	}


	/**
	 * Asks to enable GPS: Yes opens the system location settings, No only dismisses.
	 */
	private Dialog createGpsActivateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.ActivateGPS);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});

		builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		Dialog ret = builder.create();
		return ret;
	}


	/**
	 * showDialog calls this once per id and reuses the dialog afterwards; unknown ids go to the
	 * base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case ANCHOR_WARN_DIALOG:
			dialog = CreateAlarmDialog(R.string.AnchorLoose);
			break;

		case BATTERY_WARN_DIALOG:
			dialog = CreateAlarmDialog(R.string.BatteryEmpty);
			break;

		case GPS_WARN_DIALOG:
			dialog = CreateAlarmDialog(R.string.GPSLoss);
			break;

		case ASK_FOR_GPS_DIALOG:
			dialog = createGpsActivateDialog();
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}


	@Override
	protected void onStart() {
		super.onStart();
		Log.i("AnchorGuard", "AnchorGuard onStart");
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// The GPS question comes each time the activity starts with the GPS provider off; binding
		// goes ahead anyway.
		if (!locationManager.isProviderEnabled (LocationManager.GPS_PROVIDER))
			showDialog(ASK_FOR_GPS_DIALOG);

		Intent intent = new Intent(this, AnchorGuardService.class);
		// BIND_AUTO_CREATE creates the service if needed; onServiceConnected finishes the setup
		// later.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

		// The compass turns the anchor view by the heading while the activity is started.
		SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		sensorManager.registerListener(m_compassListener, sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_UI);
	}


	@Override
	protected void onStop() {
		super.onStop();
		Log.i("AnchorGuard", "AnchorGuard onStop");
		((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(m_compassListener);
		// The activity is unregistered from the service before the reference is dropped, and the
		// buttons stay off until the next bind in onStart.
		if (service != null) {
			service.SetActivity(null);
			service = null;
		}
		SetAnchorButtonsEnable(false);
		// Unbind from the service
		unbindService(mConnection);
	}


	/**
	 * Same intent as for binding; the states pass it to startService and stopService. A started
	 * service keeps running after unbindService until it is stopped, so only the locked state
	 * keeps supervision alive once the activity stops.
	 */
	private Intent getAnchorServiceIntent() {
		return new Intent(this, AnchorGuardService.class);
	}


	/**
	 * Exactly one branch applies: a null anchor is up, otherwise the lock flag tells down from
	 * locked. The slider is filled first so it shows the stored chain length.
	 */
	private void InitState() {
		//TODO: Uninitialisierter Ankerzustand
		AnchorData data = service.data;
		UpdateChainLenEditor();
		if (data.IsAnchorUp())
			SetState(new AnchorUpState());
		else if (data.IsAnchorDown())
			SetState(new AnchorDownState());
		else if (data.IsAnchorLock())
			SetState(new AnchorLockState());
	}


	private void SetAnchorButtonsEnable(boolean enable) {
		// Anker einholen
		ImageButton anchorUpButton = (ImageButton) findViewById(R.id.AnchorUpButton);
		anchorUpButton.setEnabled(enable);

		// Anker fallen lassen
		ImageButton anchorDownButton = (ImageButton) findViewById(R.id.AnchorDownButton);
		anchorDownButton.setEnabled(enable);

		// Anker verbinden/lösen
		ImageButton anchorLockButton = (ImageButton) findViewById(R.id.AnchorLockButton);
		anchorLockButton.setEnabled(enable);
	}


	/**
	 * Up and down buttons are shown or removed by their bits; the lock button stays visible, is
	 * enabled only with the ANCHOR_UP bit and turns green with ANCHOR_LOCK. AnchorDownState passes
	 * ANCHOR_UP: down is removed, up shows, lock is enabled with its plain image.
	 */
	private void SetAnchorButtonsVisibility(int buttons) {
		// Anker einholen
		ImageButton anchorUpButton = (ImageButton) findViewById(R.id.AnchorUpButton);
		anchorUpButton.setVisibility((buttons & ANCHOR_UP) != 0 ? View.VISIBLE:View.GONE);

		// Anker fallen lassen
		ImageButton anchorDownButton = (ImageButton) findViewById(R.id.AnchorDownButton);
		anchorDownButton.setVisibility((buttons & ANCHOR_DOWN) != 0 ? View.VISIBLE:View.GONE);

		// Anker verbinden/lösen
		ImageButton anchorLockButton = (ImageButton) findViewById(R.id.AnchorLockButton);
		anchorLockButton.setEnabled((buttons & ANCHOR_UP) != 0);
		if ((buttons & ANCHOR_LOCK) != 0)
			anchorLockButton.setImageResource(R.drawable.knopf_anker_ein_gruen);
		else
			anchorLockButton.setImageResource(R.drawable.anchorlock);
	}


	/**
	 * Only the locked state allows editing; in the down state the length follows the GPS.
	 */
	private void SetChainLenEditable(boolean enable) {
		// Ankerkette
		RetroSlider retroSlider = (RetroSlider) findViewById(R.id.RetroSlider);
		retroSlider.setWriteprotected(!enable);
	}


	private void ClearAllAlarms() {
		if (service != null)
			service.ClearAlarmMessage();
	}


	private void UpdateChainLen(double chainLen) {
		service.data.SetChainLength(chainLen);
	}


	/**
	 * Copies the stored chain length into the slider; the service must be bound.
	 */
	private void UpdateChainLenEditor() {
		RetroSlider retroSlider = (RetroSlider) findViewById(R.id.RetroSlider);
		retroSlider.SetValue((float)service.data.GetChainLength());
	}


	/**
	 * aktuellen Zustand umschalten
	 * @param newState
	 */
	void SetState(AnchorState newState) {
		// The field is set before OnEnter, so anything OnEnter triggers already sees the new
		// state.
		state = newState;
		state.OnEnter();
	}


	/**
	 * Builds degrees, minutes and seconds with a hemisphere letter: latitude -12.5 becomes S with
	 * 12.5, minutes 0.5 * 60 = 30 and seconds 0, giving "012° 30' 00.00'' S". Latitudes above 90
	 * are lowered by 180 and longitudes above 180 by 360 before the sign is read.
	 */
	static private String GetGpsString(double coord, boolean lat) {
		String dir;
		if (lat) {
			if (coord > 90)	coord -= 180;

			if (coord < 0) {
				dir = "S";
				coord = -coord;
			} else {
				dir = "N";
			}
		} else {
			if (coord > 180) coord -= 360;

			if (coord < 0) {
				dir = "W";
				coord = -coord;
			} else {
				dir = "E";
			}

		}
		double min = (coord - ((int)coord)) * 60;
		double sec = (min - ((int)min)) * 60;
		String ret = GPSFormat1.format((int)coord);
		ret += "\u00b0 " + GPSFormat2.format((int)min);
		ret += "' " + GPSFormat3.format(sec) + "'' ";
		ret += dir;
		return ret;
	}


	/**
	 * Swaps the red and green LED; on loss the status shows the search text and the latitude and
	 * longitude fields are emptied.
	 */
	private void UpdateGpsLed(boolean gpsFound) {
		ImageView ledRed = (ImageView) findViewById(R.id.GpsLedRed);
		ImageView ledGreen = (ImageView) findViewById(R.id.GpsLedGreen);
		TextView txtGps = (TextView) findViewById(R.id.TxtGps);

		if (gpsFound == false) {
			ledRed.setVisibility(View.VISIBLE);
			ledGreen.setVisibility(View.GONE);
			txtGps.setText(R.string.SearchingGPS);
			TextView txtLat = (TextView) findViewById(R.id.TxtGpsLat);
			TextView txtLon = (TextView) findViewById(R.id.TxtGpsLon);
			txtLat.setText("");
			txtLon.setText("");
		} else {
			ledRed.setVisibility(View.GONE);
			ledGreen.setVisibility(View.VISIBLE);
			txtGps.setText(R.string.GPS);
		}
	}

	/**
	 * Each state reacts to the three button actions, sets up the screen on entry and handles each
	 * new GPS fix.
	 */
	interface AnchorState {
		void OnAnchorAction(int action);
		void OnEnter();
		void OnGpsLocation();
	}


	class AnchorUpState implements AnchorState {
		@Override
		public void OnAnchorAction(int action) {
			// Only ANCHOR_DOWN acts, and only with a stored fix; the state is switched before the
			// anchor position is stored.
			switch(action) {
			case ANCHOR_DOWN:
				Location boat = service.data.GetNewestBoatLocation();
				if (boat != null) {
					SetState(new AnchorDownState());
					service.data.SetAnchorDown(boat);
				}
				break;
			case ANCHOR_UP:
			case ANCHOR_LOCK:
			default:
				break;
			}
		}

		@Override
		public void OnEnter() {
			// With the service stopped and supervision off, only the drop button shows, the anchor
			// is cleared and the slider is locked.
			stopService(getAnchorServiceIntent());
			service.StopSupervision();
			SetAnchorButtonsVisibility(ANCHOR_DOWN);
			service.data.SetAnchorUp();
			SetChainLenEditable(false);
			anchorview.redraw();
		}

		@Override
		public void OnGpsLocation() {
			anchorview.redraw();
		}
	}


	class AnchorLockState implements AnchorState 
	{
		/**
		 * Fetched in OnEnter; OnGpsLocation skips the colouring while it is still null.
		 */
		ImageButton anchorLockButton = null;

		@Override
		public void OnAnchorAction(int action) {
			switch(action) {
			case ANCHOR_DOWN:
				// Nichts tun, da Anker geworfen
				break;
			case ANCHOR_UP:
				SetState(new AnchorUpState());
				break;
			// ANCHOR_LOCK unlocks here, returning to the down state after refreshing the slider.
			case ANCHOR_LOCK:
				UpdateChainLenEditor();
				SetState(new AnchorDownState());
				break;
			default:
				break;
			}			
		}

		@Override
		public void OnEnter() {
			anchorLockButton = (ImageButton) findViewById(R.id.AnchorLockButton);
			// startService keeps the service running after unbind, so the watch goes on while the
			// activity is stopped; the lock flag is set just before the redraw.
			startService(getAnchorServiceIntent());
			SetAnchorButtonsVisibility(ANCHOR_UP | ANCHOR_LOCK);
			SetChainLenEditable(true);
			service.data.setAnchorLock(true);
			anchorview.redraw();
		}

		@Override
		public void OnGpsLocation() {
			if (anchorLockButton != null) {
				boolean outofArea;
				AnchorData data = service.data;
				// AnchorData's synchronized methods lock this same object, so holding it keeps
				// writes such as AddBoatPos out while the check reads several fields.
				synchronized(data) {
					outofArea = data.boatIsOutOfArea();
				}    		
				// Red when the boat is outside the allowed area, green otherwise.
				anchorLockButton.setImageResource(outofArea ? R.drawable.knopf_anker_ein_rot : R.drawable.knopf_anker_ein_gruen);
			}
			anchorview.redraw();
		}
	}


	class AnchorDownState implements AnchorState {
		@Override
		public void OnAnchorAction(int action) {
			switch(action) {
			case ANCHOR_DOWN:
				// Nichts tun, da schon Anker geworfen.
				break;
			case ANCHOR_UP:
				SetState(new AnchorUpState());
				break;
			case ANCHOR_LOCK:
				UpdateChainLenEditor();
				SetState(new AnchorLockState());
				break;
			default:
				break;
			}
		}


		@Override
		public void OnEnter() {
			// Stops service and supervision as the up state does, shows only the raise button with
			// lock enabled, and clears the lock flag.
			stopService(getAnchorServiceIntent());
			service.StopSupervision();
			SetAnchorButtonsVisibility(ANCHOR_UP);
			SetChainLenEditable(false);
			service.data.setAnchorLock(false);
			anchorview.redraw();
		}

		@Override
		public void OnGpsLocation() {
			Location anchor = service.data.GetAnchorLocation();
			Location boat = service.data.GetNewestBoatLocation();

			// Position feststellen.
			double chainLen = anchor.distanceTo(boat) + anchor.getAccuracy() + boat.getAccuracy();
			UpdateChainLen(chainLen);
			UpdateChainLenEditor();
			anchorview.redraw();
		}
	}


	class CompassListener implements SensorEventListener {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Sets the view's angle to the negated azimuth in radians, so 90° gives -π/2, then
			// redraws; events before the view is found are skipped.
			if (anchorview != null) {
				anchorview.angle = -event.values[0] * Math.PI / 180;
				anchorview.redraw();
			}
		}
	}

	/**
	 * A SurfaceView that registers itself for its holder's surface callbacks, all of which are
	 * empty.
	 */
	static class AnchorGuardView extends SurfaceView implements SurfaceHolder.Callback {

		public AnchorGuardView(Context context) {
			super(context);
			getHolder().addCallback(this);
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		public void surfaceCreated(SurfaceHolder holder) {
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
		}
	}
}
