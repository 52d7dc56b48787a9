/*
 * Drives the whole app through Robolectric. The tests launch the screen, feed it simulated GPS
 * fixes, broadcasts, sensor events and touch drags, then check the views, notifications, wake lock
 * and the service's data. Many waits mix main-looper idling with real sleeps, because the service
 * and the views also run their own threads that post back to the main looper. Fixes are placed as
 * metre offsets from a start point, and helpers reach private fields and methods by reflection
 * where no accessor exists.
 */
package de.telvizo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import de.telvizo.RetroSlider.RetroSlider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The jobs of the app, run as Android joins it: the launcher activity built by Robolectric with
 * the real AnchorGuardService bound.
 */
@RunWith(RobolectricTestRunner.class)
public class AnchorGuardTest {
	/**
	 * Start point for Fix; a test may change it before its first fix, as PositionInSouthAndWest
	 * does.
	 */
	private double m_lat = 54.0, m_lon = 10.0;
	private Application m_app;
	private LocationManager m_locMan;
	private NotificationManager m_notMan;
	private ActivityController<AnchorGuard> m_controller;
	private AnchorGuard m_activity;

	@Before
	public void SetUp() {
		m_app = RuntimeEnvironment.getApplication();
		m_locMan = (LocationManager) m_app.getSystemService(Context.LOCATION_SERVICE);
		m_notMan = (NotificationManager) m_app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@After
	public void TearDown() {
		// Tests that destroyed their screen themselves set the controller to null; the idle runs
		// whatever the teardown posts before the next test.
		if (m_controller != null) m_controller.pause().stop().destroy();
		Idle();
	}

	/** Starts the manifest's launcher activity, as the home screen does. */
	private void Launch() {
		Intent launch = m_app.getPackageManager().getLaunchIntentForPackage("de.telvizo");
		// setup takes the activity through create, start, resume and visible, and the idle
		// afterwards lets the posted service binding complete.
		m_controller = Robolectric.buildActivity(AnchorGuard.class, launch).setup();
		m_activity = m_controller.get();
		Idle();
	}

	private static void Idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the service's threads have posted what is awaited. */
	static void Await(BooleanSupplier done) {
		// Polls up to 1000 times at 10 ms, about ten seconds of real time, idling the main looper
		// each round so posted work can run; the final assert fails the test if the condition
		// never held.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
			Idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private AnchorGuardService Service() throws Exception {
		// Reads the screen's private bound-service field, which stays null while the service is
		// not bound.
		java.lang.reflect.Field f = AnchorGuard.class.getDeclaredField("service");
		f.setAccessible(true);
		return (AnchorGuardService) f.get(m_activity);
	}

	private String Text(int id) {
		return ((TextView) m_activity.findViewById(id)).getText().toString();
	}

	private View View(int id) {
		return m_activity.findViewById(id);
	}

	/** A fix north-east of the start point, shown once the screen's position text changes. */
	private void Fix(double north, double east, float accuracy) {
		// Advancing the main looper clock by two seconds gives each fix a later elapsed-realtime
		// stamp than the one before.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(m_lat + north / 111000.0);
		l.setLongitude(m_lon + east / (111000.0 * Math.cos(Math.toRadians(m_lat))));
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// Waiting on the shown coordinates means each fix must change the displayed text, so two
		// fixes in a row at the same spot would leave Await waiting until its final assert fails.
		String before = Text(R.id.TxtGpsLat) + Text(R.id.TxtGpsLon);
		shadowOf(m_locMan).simulateLocation(l);
		Await(() -> !before.equals(Text(R.id.TxtGpsLat) + Text(R.id.TxtGpsLon)));
	}

	private int ImageOf(int id) {
		// Returns the drawable resource id the button's image was created from, so tests can tell
		// which image is shown.
		return shadowOf(((ImageButton) View(id)).getDrawable()).getCreatedFromResId();
	}

	private static String Latest(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	@Test
	public void LauncherStartsMainScreenBoundToService() throws Exception {
		// With GPS off, launching must ask the user to turn it on.
		shadowOf(m_locMan).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Launch();
		assertNotNull(Service());
		// InitState put the screen into the anchor-up state: only drop is offered.
		assertEquals(View.VISIBLE, View(R.id.AnchorDownButton).getVisibility());
		assertEquals(View.GONE, View(R.id.AnchorUpButton).getVisibility());
		assertFalse(View(R.id.AnchorLockButton).isEnabled());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(m_app.getString(R.string.ActivateGPS), Latest(ask));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Idle();
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(m_activity).getNextStartedActivity().getAction());
	}

	@Test
	public void TapsBeforeBindAreIgnored() throws Exception {
		// The service cannot be bound, so the screen's service field stays null and the buttons
		// are tapped with nothing behind them; the test passes if these taps throw nothing.
		shadowOf(m_app).declareComponentUnbindable(new ComponentName(m_app, AnchorGuardService.class));
		Launch();
		for (int id : new int[] { R.id.AnchorDownButton, R.id.AnchorUpButton, R.id.AnchorLockButton }) {
			// The same start and end point make a tap: down, move and up at (1,1).
			Drag(View(id), 1, 1, 1, 1);
		}
		Idle();
		assertNull(Service());
	}

	@Test
	public void MessagesQueuedAtStopAreSkipped() throws Exception {
		Launch();
		// These three messages are only queued on the main looper here; the screen is stopped
		// before they run.
		m_activity.NotifyFromService(AnchorGuard.MSG_BATTERYLOW);
		m_activity.NotifyFromService(AnchorGuard.MSG_GPS_LOSS);
		m_activity.NotifyFromService(AnchorGuard.MSG_GPS_POS);
		m_controller.pause().stop();
		Idle();
		m_controller.start().resume();
		Idle();
		// After the restart the drop button is still enabled, so the queued messages did not act
		// on the stopped screen.
		assertTrue(View(R.id.AnchorDownButton).isEnabled());
	}

	@Test
	public void GpsFixShowsPosition() throws Exception {
		Launch();
		assertEquals(View.VISIBLE, View(R.id.GpsLedRed).getVisibility());
		Fix(0, 0, 5);
		assertEquals(View.VISIBLE, View(R.id.GpsLedGreen).getVisibility());
		assertEquals(View.GONE, View(R.id.GpsLedRed).getVisibility());
		assertEquals("GPS", Text(R.id.TxtGps));
		// 54.0° is written as three-digit degrees, minutes and seconds to two decimals, then the
		// hemisphere letter.
		assertEquals("054\u00b0 00' 00.00'' N", Text(R.id.TxtGpsLat));
		assertEquals("010\u00b0 00' 00.00'' E", Text(R.id.TxtGpsLon));
		assertTrue(Service().data.HasGps());
	}

	@Test
	public void DropAnchorMeasuresChainLength() throws Exception {
		Launch();
		Fix(0, 0, 3);
		View(R.id.AnchorDownButton).performClick();
		assertEquals(View.VISIBLE, View(R.id.AnchorUpButton).getVisibility());
		assertEquals(View.GONE, View(R.id.AnchorDownButton).getVisibility());
		assertTrue(Service().data.IsAnchorDown());
		Fix(30, 0, 4);
		// The chain length is the distance plus both fixes' accuracies: 30 + 3 + 4 = 37 m, and the
		// slider shows the same value.
		assertEquals(37, Service().data.GetChainLength(), 0.5);
		assertEquals(37, ((RetroSlider) View(R.id.RetroSlider)).GetValue(), 0.5);
	}

	/** Drops the anchor at a fix and pulls 20 m of chain out, then locks it. */
	private AnchorGuardService DropAndLock() throws Exception {
		Launch();
		Fix(0, 0, 2);
		View(R.id.AnchorDownButton).performClick();
		Fix(20, 0, 2);
		View(R.id.AnchorLockButton).performClick();
		// Robolectric only records the start request from the lock button, so onStartCommand is
		// called by hand with start id 1.
		Intent started = shadowOf(m_activity).getNextStartedService();
		assertEquals(AnchorGuardService.class.getName(), started.getComponent().getClassName());
		Service().onStartCommand(started, 0, 1);
		return Service();
	}

	private String NotificationText(int id) {
		Notification n = shadowOf(m_notMan).getNotification(id);
		// Null when no notification with that id is posted; the tests use id 2 for the supervision
		// notice and id 1 for the alarm.
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void LockSupervisesAndAlarmsOutsideArea() throws Exception {
		AnchorGuardService service = DropAndLock();
		assertTrue(service.data.IsAnchorLock());
		// 20 m plus the two 2 m accuracies gives 24 m.
		assertEquals(24, service.data.GetChainLength(), 0.5);
		assertEquals(m_app.getString(R.string.AnchorPositionSupervised), NotificationText(2));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertFalse(((RetroSlider) View(R.id.RetroSlider)).isWriteprotected());
		// 10 m north is within the 24 m chain, so the lock button stays green and no alarm is
		// posted.
		Fix(10, 0, 2);
		assertEquals(R.drawable.knopf_anker_ein_gruen, ImageOf(R.id.AnchorLockButton));
		assertNull(NotificationText(1));
		// 40 m east is beyond 24 m even after the 2 m accuracy is taken off, so the alarm
		// notification names the bearing 90°.
		Fix(0, 40, 2);
		assertEquals(R.drawable.knopf_anker_ein_rot, ImageOf(R.id.AnchorLockButton));
		assertEquals("The boat left the allowed area at 90° from the anchor.", NotificationText(1));
		String sound = shadowOf(m_notMan).getNotification(1).sound.toString();
		// The sound URI ends in a resource id, which is mapped back to its resource name.
		assertEquals("ship_bell", m_app.getResources().getResourceEntryName(Integer.parseInt(sound.substring(sound.lastIndexOf('/') + 1))));
		AlertDialog alarm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(m_app.getString(R.string.AnchorLoose), Latest(alarm));
		alarm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Idle();
		// Confirming the alarm dialog removes the alarm notification.
		assertNull(NotificationText(1));
		// A second tap on the lock button unlocks, back to anchor down, and write-protects the
		// slider again.
		View(R.id.AnchorLockButton).performClick();
		assertTrue(service.data.IsAnchorDown());
		assertTrue(((RetroSlider) View(R.id.RetroSlider)).isWriteprotected());
	}

	@Test
	public void NotificationReopensLockedScreenWithChainLength() throws Exception {
		DropAndLock();
		// Takes the intent wrapped by the supervision notification's pending intent and opens a
		// second screen with it, as a tap on the notification would.
		Intent reopen = shadowOf(shadowOf(m_notMan).getNotification(2).contentIntent).getSavedIntent();
		ActivityController<AnchorGuard> second = Robolectric.buildActivity(AnchorGuard.class, reopen).setup();
		Idle();
		AnchorGuard screen = second.get();
		RetroSlider slider = (RetroSlider) screen.findViewById(R.id.RetroSlider);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.AnchorUpButton).getVisibility());
		assertFalse(slider.isWriteprotected());
		assertEquals(24, slider.GetValue(), 0.5);
		second.pause().stop().destroy();
	}

	@Test
	public void RaiseEndsSupervision() throws Exception {
		AnchorGuardService service = DropAndLock();
		View(R.id.AnchorUpButton).performClick();
		assertTrue(service.data.IsAnchorUp());
		assertEquals(View.VISIBLE, View(R.id.AnchorDownButton).getVisibility());
		assertNull(NotificationText(2));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(AnchorGuardService.class.getName(), shadowOf(m_activity).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void WakeLockReleasedOnceWhateverTheStarts() {
		// Two start commands arrive before supervision stops; stopping must still leave the wake
		// lock released, and so must a later start followed by destroy.
		ServiceController<AnchorGuardService> controller = Robolectric.buildService(AnchorGuardService.class).create().startCommand(0, 1).startCommand(0, 2);
		controller.get().StopSupervision();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.startCommand(0, 3).destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void GpsLossWhileLockedAlarms() throws Exception {
		DropAndLock();
		// No fix follows the last one, so the test waits in real time until the service reports
		// the GPS loss on the screen.
		Await(() -> View(R.id.GpsLedRed).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, View(R.id.GpsLedGreen).getVisibility());
		assertEquals(m_app.getString(R.string.SearchingGPS), Text(R.id.TxtGps));
		assertEquals("", Text(R.id.TxtGpsLat));
		assertEquals(m_app.getString(R.string.GPSLossLong), NotificationText(1));
		assertEquals(m_app.getString(R.string.GPSLoss), Latest(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void BatteryLowAlarmsWhileLocked() throws Exception {
		AnchorGuardService service = DropAndLock();
		// Battery broadcasts reach the service's receiver, which is registered while the battery
		// check option is on, as it is by default.
		m_app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		Idle();
		assertEquals(m_app.getString(R.string.BatteryEmptyLong), NotificationText(1));
		assertEquals(m_app.getString(R.string.BatteryEmpty), Latest(ShadowAlertDialog.getLatestAlertDialog()));
		m_app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
		Idle();
		assertFalse(service.m_batteryLow);
	}

	@Test
	public void OptionsMenuOpensSettingsAndInfoDialogs() throws Exception {
		Launch();
		// The menu item starts the settings screen, which is then built from the recorded intent.
		shadowOf(m_activity).clickMenuItem(R.id.MoreOptions);
		Intent next = shadowOf(m_activity).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), next.getComponent().getClassName());
		Preferences prefs = Robolectric.buildActivity(Preferences.class, next).setup().get();
		PreferenceScreen screen = prefs.getPreferenceScreen();
		// Defaults come from the preference XML: update time "1", both checks on, and a ringtone
		// picker for the alarm sound.
		assertEquals("1", ((ListPreference) screen.findPreference("optGpsUpdateTm")).getValue());
		assertEquals("30 s", ((ListPreference) screen.findPreference("optGpsUpdateTm")).getEntries()[4]);
		assertTrue(((CheckBoxPreference) screen.findPreference("optCheckBattery")).isChecked());
		assertTrue(((CheckBoxPreference) screen.findPreference("optCheckGps")).isChecked());
		assertTrue(screen.findPreference("optCustomSoundFile") instanceof RingtonePreference);
		int[] texts = { R.string.instr1, R.string.EULA, R.string.Copyright };
		for (int i = 0; i < 3; i++) {
			InfoPreference info = (InfoPreference) screen.getPreference(4 + i);
			info.performClick(screen);
			Idle();
			assertTrue(shadowOf(info.getDialog().getWindow().getDecorView()).innerText().contains(m_app.getString(texts[i])));
		}
	}

	@Test
	public void ServiceReadsOptions() throws Exception {
		// Options written before launch are what the service reads when it starts.
		PreferenceManager.getDefaultSharedPreferences(m_app).edit().putString("optGpsUpdateTm", "10").putBoolean("optCheckBattery", false).commit();
		Launch();
		// The update time is stored in seconds, so "10" becomes a 10000 ms request interval; with
		// the battery check off, no battery-low receiver is registered.
		assertEquals(10000, shadowOf(m_locMan).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
		assertFalse(shadowOf(m_app).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_LOW)));
	}

	@Test
	public void PositionInSouthAndWest() throws Exception {
		m_lat = -48.5;
		m_lon = -3.25;
		Launch();
		Fix(0, 0, 5);
		// -48.5° is 48° 30' south and -3.25° is 3° 15' west: the sign picks the letter, and the
		// fraction times 60 gives the minutes.
		assertEquals("048\u00b0 30' 00.00'' S", Text(R.id.TxtGpsLat));
		assertEquals("003\u00b0 15' 00.00'' W", Text(R.id.TxtGpsLon));
	}

	@Test
	public void UpdateReceiverLogsIntent() {
		// An explicit broadcast to the update receiver, whose first log line under the app's tag
		// is checked.
		m_app.sendBroadcast(new Intent(m_app, SuperVisionUpdateReceiver.class));
		Idle();
		assertEquals("Received update Intent!", ShadowLog.getLogsForTag("AnchorGuard").get(0).msg);
	}

	private static void Drag(View v, float x1, float y1, float x2, float y2) {
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int action : actions) {
			// DOWN uses the start point, MOVE and UP the end point, all with event time 0; each
			// event is recycled once dispatched.
			MotionEvent e = MotionEvent.obtain(0, 0, action, action == MotionEvent.ACTION_DOWN ? x1 : x2, action == MotionEvent.ACTION_DOWN ? y1 : y2, 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/** Draws one frame on a bitmap, as the view's surface would. */
	private static void Draw(AnchorView view) throws Exception {
		java.lang.reflect.Method drawMe = AnchorView.class.getDeclaredMethod("drawMe", Canvas.class);
		drawMe.setAccessible(true);
		drawMe.invoke(view, new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void SliderSetsChainLengthOnlyWhileLocked() throws Exception {
		AnchorGuardService service = DropAndLock();
		RetroSlider slider = (RetroSlider) View(R.id.RetroSlider);
		View(R.id.AnchorLockButton).performClick();
		// While unlocked the slider is write-protected, so a 100 px drag leaves the chain at 24 m.
		Drag(slider, 200, 10, 100, 10);
		assertEquals(24, service.data.GetChainLength(), 0.5);
		View(R.id.AnchorLockButton).performClick();
		// Locked again, a 50 px drag to the left raises the chain length.
		Drag(slider, 200, 10, 150, 10);
		assertTrue(service.data.GetChainLength() > 25);
		// The fling goes on after the finger is lifted, to the end of the scale.
		Await(() -> service.data.GetChainLength() > 99.9);
	}

	@Test
	public void AnchorViewDragsSectorLimitAndShip() throws Exception {
		AnchorGuardService service = DropAndLock();
		AnchorView view = (AnchorView) View(R.id.AnchorView);
		// Each drag is preceded by a frame, so the view has drawn the current data before it is
		// touched.
		Draw(view);
		float c = view.getWidth() / 2;
		// Grabbing at 0.9 of the radius straight below the centre (south) and letting go to the
		// right (east) leaves the sector from 90° to 180°, which puts the boat, due north,
		// outside.
		Drag(view, c, c + 0.9f * c, c + 0.9f * c, c);
		assertEquals(90, service.data.getSectorStart(), 1);
		assertEquals(180, service.data.getSectorEnd(), 1);
		assertTrue(service.data.boatIsOutOfArea());
		Location anchor = new Location(service.data.GetAnchorLocation());
		Draw(view);
		// With the 24 m chain spanning the radius, the boat 20 m north sits 20c/24 above the
		// centre; dragging it 40 px east moves the anchor west while its latitude stays put.
		Drag(view, c, c - 20 * c / 24, c + 40, c - 20 * c / 24);
		assertTrue(service.data.GetAnchorLocation().getLongitude() < anchor.getLongitude() - 3e-5);
		assertEquals(anchor.getLatitude(), service.data.GetAnchorLocation().getLatitude(), 5e-6);
	}

	@Test
	public void CompassTurnsViewAndDragsStayBearings() throws Exception {
		SensorManager sensors = (SensorManager) m_app.getSystemService(Context.SENSOR_SERVICE);
		Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(compass);
		AnchorGuardService service = DropAndLock();
		AnchorView view = (AnchorView) View(R.id.AnchorView);
		// An orientation reading of 90°, heading east, turns the view by -π/2.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(compass).setTimestamp(1).setValues(new float[] { 90, 0, 0 }).build());
		Idle();
		assertEquals(-Math.PI / 2, view.angle, 1e-6);
		Draw(view);
		float c = view.getWidth() / 2;
		// Heading east: the limit at south shows on the right; moved to the top it points east.
		Drag(view, c + 0.9f * c, c, c, c - 0.9f * c);
		assertEquals(90, service.data.getSectorStart(), 1);
		// The boat, north of the anchor, shows on the left; dragged right it goes south, so the
		// anchor moves north.
		Location anchor = new Location(service.data.GetAnchorLocation());
		Draw(view);
		Drag(view, c - 20 * c / 24, c, c - 20 * c / 24 + 40, c);
		assertTrue(service.data.GetAnchorLocation().getLatitude() > anchor.getLatitude() + 3e-5);
		assertEquals(anchor.getLongitude(), service.data.GetAnchorLocation().getLongitude(), 5e-6);
		// Destroying the screen must unregister the compass listener; the controller is cleared so
		// TearDown does not destroy it twice.
		m_controller.pause().stop().destroy();
		m_controller = null;
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	/** Starts a view's draw thread; the surface here gives no canvas, as one being torn down does. */
	private static Thread StartDrawThread(SurfaceView view, String field) throws Exception {
		((SurfaceHolder.Callback) view).surfaceCreated(view.getHolder());
		java.lang.reflect.Field f = view.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return (Thread) f.get(view);
	}

	@Test
	public void DrawThreadsOutliveMissingCanvasAndEndWhenStoppedMidFrame() throws Exception {
		Launch();
		AnchorView view = (AnchorView) View(R.id.AnchorView);
		RetroSlider slider = (RetroSlider) View(R.id.RetroSlider);
		Thread viewThread = StartDrawThread(view, "thread");
		Thread sliderThread = StartDrawThread(slider, "m_drawThread");
		// With no canvas from the surface, both draw threads must keep running rather than end.
		Thread.sleep(200);
		assertTrue(viewThread.isAlive());
		assertTrue(sliderThread.isAlive());
		// Holding the data's lock keeps the view's thread inside a frame while its surface goes.
		synchronized (Service().data) {
			view.redraw();
			Thread.sleep(200);
			view.surfaceDestroyed(view.getHolder());
		}
		slider.surfaceDestroyed(slider.getHolder());
		// Each thread gets two seconds to end once its surface is gone.
		viewThread.join(2000);
		sliderThread.join(2000);
		assertFalse(viewThread.isAlive());
		assertFalse(sliderThread.isAlive());
	}

	@Test
	public void SliderAtItsImagesWidthKeepsThem() throws Exception {
		Launch();
		RetroSlider slider = (RetroSlider) View(R.id.RetroSlider);
		// The placeholder images are 400 px wide, so at 400 px they are not scaled.
		slider.layout(0, 0, 400, 90);
		java.lang.reflect.Field display = RetroSlider.class.getDeclaredField("m_bmpDisplay");
		display.setAccessible(true);
		assertFalse(((Bitmap) display.get(slider)).isRecycled());
	}
}
