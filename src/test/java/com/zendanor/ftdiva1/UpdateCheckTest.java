/*
 * Tests the background update check built on AUpdateSystem. It covers the alarm armed at
 * application start, the check request sent when that alarm fires, the notification that follows,
 * and re-arming after boot or a network change. Alarms are read from the shadow AlarmManager and
 * fired by hand. Results come from the update system's SharedPreferences, the shadow
 * NotificationManager and the stub server's request log. ServerChooser is tested on its own for
 * choosing and marking servers, and snooseTimeFromNight for moving times into the allowed hours.
 */
package com.zendanor.ftdiva1;

import static com.zendanor.ftdiva1.ServerConfigTest.setNetwork;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.brirelin.common.rest.ServerChooser;
import com.brirelin.common.storage.ServerInfo;
import com.brirelin.common.update.AUpdateHandler;
import com.brirelin.common.update.AUpdateSystem;
import com.zendanor.ftdiva1.levelpack.storage.GameData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

/**
 * The background check for new levels: alarm at start within the allowed hours, check/<package>/v1 when it fires,
 * the "new levels are available +N" notification, boot and network-change re-arming, server rotation.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest extends ServerTest {
	private static final long DAY = 24L * 60 * 60 * 1000;
	private static final String CHECK_PATH = "/check/com.zendanor.ftdiva1/v1";

	private FTDApplication app;
	private ShadowAlarmManager alarms;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = (FTDApplication) RuntimeEnvironment.getApplication();
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		prefs = app.getSharedPreferences(AUpdateSystem.PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Reads the hour in the JVM's default time zone. Both bounds are inclusive, so 21:59 passes
	 * for maxHour 21.
	 */
	private static void assertInHours(long time, int minHour, int maxHour) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		assertTrue("hour " + hour, hour >= minHour && hour <= maxHour);
	}

	private void fire(ScheduledAlarm alarm) {
		alarms.fireAlarm(alarm);
		ShadowLooper.idleMainLooper();
	}

	private Notification notification() {
		// Looks up the notification posted under id 12345. It is null until posted, which is what
		// waitFor polls for.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(12345);
	}

	private static long checks() {
		return server.getRequestPaths().stream().filter(CHECK_PATH::equals).count();
	}

	@Test
	public void alarmFromStartChecksServerAndNotificationOpensMainMenu() throws Exception {
		long now = System.currentTimeMillis();
		// The alarm armed at start must target AUpdateHandler and fall at least a day minus one
		// minute ahead, within hours 10 to 21. The stored "count" of 3 is the level count before
		// any check.
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AUpdateHandler.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertTrue(alarm.triggerAtTime > now + DAY - 60000);
		assertInHours(alarm.triggerAtTime, 10, 21);
		assertEquals(3, prefs.getInt("count", -1));

		fire(alarm);
		waitFor(() -> notification() != null);
		int count = prefs.getInt("count", -1);
		assertTrue(count > 3);
		// The title shows how many levels were added since the start. For example, a stored count
		// of 7 gives "+4".
		assertEquals(app.getString(R.string.new_levels_are_available) + " +" + (count - 3), shadowOf(notification()).getContentTitle());
		// After firing, the next alarm must lie at least a day after the test began.
		assertTrue(alarms.peekNextScheduledAlarm().triggerAtTime >= now + DAY);

		// The notification's tap intent opens the main menu, marked as started from the
		// notification and carrying the stored icon type. The menu must not finish itself on such
		// a start.
		Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
		assertEquals(FTDMainActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(AUpdateSystem.INTENT_EXTRA_VALUE_AC_START_TYPE_NOTIFICATION, tap.getIntExtra(AUpdateSystem.INTENT_EXTRA_PARAM_AC_START_TYPE, 0));
		assertEquals(prefs.getInt("icon_type", -1), tap.getIntExtra(AUpdateSystem.INTENT_EXTRA_PARAM_ICON_TYPE, -1));
		assertFalse(Robolectric.buildActivity(FTDMainActivity.class, tap).setup().get().isFinishing());
	}

	@Test
	public void unansweringServerIsMarkedUnavailableAndNextOneTried() throws Exception {
		// a server that drops every request unanswered, all but sure to be picked first
		LevelsScreenTest.Gate dead = new LevelsScreenTest.Gate(true);
		try {
			// Two update servers: the dead one with weight 1000000 and the stub server on 18089
			// with weight 1. The dead one gets the request first, and the chooser must then move
			// to 18089, which receives exactly one check.
			app.getCurrentVersion().getGameData().setUpdateServers(Arrays.asList(
					new ServerInfo("127.0.0.1", "" + dead.socket.getLocalPort(), "/", 1000000), new ServerInfo("127.0.0.1", "18089", "/", 1)));
			long before = checks();
			fire(alarms.peekNextScheduledAlarm());
			waitFor(() -> notification() != null);
			assertTrue(dead.hits.get() > 0);
			assertEquals(before + 1, checks());
			assertEquals("18089", app.getUpdateSystem().getServerChooser().getServerPort());
		} finally {
			dead.socket.close();
		}
	}

	@Test
	public void serverRotation() {
		// Three servers weighted 1, 3 and 0. The test expects only ports 1 and 2 ever to be
		// picked, so the weight-0 server is never chosen.
		final List<ServerInfo> servers = Arrays.asList(new ServerInfo("127.0.0.1", "1", "/", 1),
				new ServerInfo("127.0.0.1", "2", "/", 3), new ServerInfo("127.0.0.1", "3", "/", 0));
		ServerChooser<ServerInfo> chooser = new ServerChooser<ServerInfo>(() -> servers);
		HashSet<String> tried = new HashSet<String>();
		for (int i = 0; i < 2; i++) {
			tried.add(chooser.getServerPort());
			chooser.markCurrentServerAsUnavailable();
			// After the first server is marked, choseNextServer finds the other and returns true.
			// After the second is marked none is left: it returns false and the port is null.
			assertEquals(i == 0, chooser.choseNextServer());
		}
		assertEquals(new HashSet<String>(Arrays.asList("1", "2")), tried);
		assertNull(chooser.getServerPort());
		// Clearing the unavailable marks lets the chooser pick a server again.
		chooser.clearUnavailableServers(true);
		assertTrue(chooser.isServerChosed());
	}

	@Test
	public void networkOffMarksCheckMissedAndReturningNetworkRunsIt() throws Exception {
		GameData gameData = app.getCurrentVersion().getGameData();
		// Hours 0 to 23 allow a check at any time of day, so the result does not depend on when
		// the test runs.
		gameData.setMinUpdateHour(0);
		gameData.setMaxUpdateHour(23);
		long before = checks();
		setNetwork(false);
		// Firing without a network records a missed check instead of sending a request.
		fire(alarms.peekNextScheduledAlarm());
		assertTrue(prefs.contains(AUpdateSystem.KEY_MISS_CHECK_ON_TIME));

		setNetwork(true);
		long now = System.currentTimeMillis();
		// When the network returns, the missed mark is cleared and a new alarm is armed between
		// MIN_TIME_OFFSET and 36 s from now. No check is sent until that alarm fires.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		assertFalse(prefs.contains(AUpdateSystem.KEY_MISS_CHECK_ON_TIME));
		ScheduledAlarm soon = alarms.peekNextScheduledAlarm();
		assertTrue(soon.triggerAtTime >= now + AUpdateSystem.MIN_TIME_OFFSET && soon.triggerAtTime <= now + 36000);
		assertEquals(before, checks());
		fire(soon);
		waitFor(() -> checks() == before + 1);
	}

	@Test
	public void bootReArmsStoredAlarmOrMarksCheckMissed() {
		long onTime = prefs.getLong(AUpdateSystem.KEY_ONTIME, 0);
		// getNextScheduledAlarm removes the start alarm. The boot broadcast alone must then re-arm
		// it at the stored KEY_ONTIME.
		alarms.getNextScheduledAlarm();
		assertNull(alarms.peekNextScheduledAlarm());
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertEquals(onTime, alarms.peekNextScheduledAlarm().triggerAtTime);

		// alarm time passed while off, no network: missed, next one a sleep period later within the hours
		prefs.edit().putLong(AUpdateSystem.KEY_ONTIME, 1).commit();
		setNetwork(false);
		long now = System.currentTimeMillis();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		assertTrue(prefs.contains(AUpdateSystem.KEY_MISS_CHECK_ON_TIME));
		long next = alarms.peekNextScheduledAlarm().triggerAtTime;
		assertTrue(next >= now + DAY - 30000);
		assertInHours(next, 10, 21);
	}

	@Test
	public void snoozeMovesAnyTimeIntoAllowedHoursKeepingMinutes() {
		AUpdateSystem updateSystem = app.getUpdateSystem();
		Random rnd = new Random(1);
		Calendar c = Calendar.getInstance();
		// Minute 17, second 0. Every hour of the day is tried 30 times with a seeded Random, so
		// each run repeats the same values.
		c.set(2024, Calendar.JANUARY, 10, 0, 17, 0);
		for (int hour = 0; hour < 24; hour++) {
			c.set(Calendar.HOUR_OF_DAY, hour);
			long time = c.getTimeInMillis();
			for (int i = 0; i < 30; i++) {
				long snoozed = updateSystem.snooseTimeFromNight(time, 10, 21, rnd);
				assertInHours(snoozed, 10, 21);
				assertTrue(snoozed >= time && snoozed - time < DAY);
				// Times inside hours 10 to 21 come back unchanged. Others move forward by whole
				// hours, by less than a day, into the window, so the minute stays 17.
				assertEquals(hour >= 10 && hour <= 21, snoozed == time);
				assertEquals(0, (snoozed - time) % (60 * 60 * 1000));
			}
			// needSnooseTimeFromNight agrees with this and is true only for hours outside 10 to
			// 21.
			assertEquals(hour < 10 || hour > 21, AUpdateSystem.needSnooseTimeFromNight(time, 10, 21));
		}
	}
}
