/*
 * Tests setting the ringtone, notification and alarm sounds from a row's context menu on each
 * screen. It covers the write-settings request and the storage request that comes before a sound
 * is set, the refusals for a live stream, a device with no phone and missing external storage, and
 * sharing a track. setSound chooses a menu entry and then answers the storage request when the
 * screen has made one.
 */
package com.drasaria.lagu.korea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	/**
	 * The permission list passed back to onRequestPermissionsResult, standing for the storage
	 * request.
	 */
	private static final String[] STORAGE = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

	/**
	 * Chooses a sound entry (1 ringtone, 2 notification, 3 alarm) and gives the answer to the
	 * storage request, if one is made.
	 */
	private static void setSound(Host host, Activity screen, int group, int row, int answer) throws Exception {
		// Here group is the context menu group and row is the list position of the track.
		host.choose(screen, group, row);

		// An activity started for result is taken to mean the screen asked for storage. If there
		// is none, the sound is set without asking.
		if (shadowOf(screen).getNextStartedActivityForResult() != null) {
			if (answer == PackageManager.PERMISSION_GRANTED) {
				// The permission is granted only for a GRANTED answer, so the app sees it as held
				// when it checks again.
				shadowOf(host.app).grantPermissions(STORAGE);
			}

			// The group number is used as the request code of the permission result.
			screen.onRequestPermissionsResult(group, STORAGE, new int[]{ answer });
			host.run();
		}
	}

	@Test
	public void eachSoundTypeIsSetFromABundledTrackOnEachScreen() throws Exception {
		try (Host host = new Host()) {
			// Indexed by group - 1: group 1 is the ringtone, 2 the notification sound and 3 the
			// alarm.
			int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };

			for (Class<? extends Activity> type : Host.SCREENS) {
				Activity screen = host.open(type).get();

				for (int group = 1; group <= 3; group++) {
					// All three settings are cleared before each group, so a URI left by an
					// earlier group cannot pass the check.
					Settings.System.putString(host.app.getContentResolver(), Settings.System.RINGTONE, null);
					Settings.System.putString(host.app.getContentResolver(), Settings.System.NOTIFICATION_SOUND, null);
					Settings.System.putString(host.app.getContentResolver(), Settings.System.ALARM_ALERT, null);
					setSound(host, screen, group, 0, PackageManager.PERMISSION_GRANTED);

					assertTrue(type.getSimpleName() + " group " + group, RingtoneManager.getActualDefaultRingtoneUri(
							host.app, types[group - 1]) != null);
				}
			}
		}
	}

	@Test
	public void writeSettingsIsAskedForFirstAndARefusalSetsNothing() throws Exception {
		try (Host host = new Host()) {
			AppOpsManager appOps = (AppOpsManager)host.app.getSystemService(Context.APP_OPS_SERVICE);

			// MODE_ERRORED stands for write settings not being allowed, so choosing a sound must
			// first send the user to the settings screen.
			shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
					AppOpsManager.MODE_ERRORED);

			Audio485448 screen = host.open(Audio485448.class).get();

			// Group 3 row 0 asks for the first track as the alarm. The positive button of the
			// dialog that follows leads on to the settings request.
			host.choose(screen, 3, 0);
			((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			host.run();

			Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;

			assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
			assertEquals("package:com.drasaria.lagu.korea", asked.getDataString());

			// Write settings is allowed before the result comes back, so it is the refused storage
			// request that leaves the alarm unset.
			shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
					AppOpsManager.MODE_ALLOWED);
			screen.onActivityResult(50, Activity.RESULT_CANCELED, null);
			// Storage is asked for next; refusing it sets no sound.
			screen.onRequestPermissionsResult(3, STORAGE, new int[]{ PackageManager.PERMISSION_DENIED });
			host.run();

			// No service is started and no alarm URI is stored.
			assertNull(shadowOf(host.app).getNextStartedService());
			assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
		}
	}

	@Test
	public void liveStreamsNoStorageAndNoPhoneAreRefused() throws Exception {
		try (Host host = new Host()) {
			Audio572889 screen = host.open(Audio572889.class).get();

			// Row 2 of Audio572889 is a live stream, which is refused with a toast whatever the
			// storage answer.
			setSound(host, screen, 2, 2, PackageManager.PERMISSION_GRANTED);
			assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());

			Audio485443 songs = host.open(Audio485443.class).get();

			// With PHONE_TYPE_NONE, row 0's menu lacks the ringtone group 1. Choosing it anyway
			// gives the no-phone toast.
			shadowOf((TelephonyManager)host.app.getSystemService(Context.TELEPHONY_SERVICE))
					.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
			assertTrue(!Host.menu(songs, 0).contains(1));
			setSound(host, songs, 1, 0, PackageManager.PERMISSION_GRANTED);
			assertEquals("This device has no phone for a ringtone", ShadowToast.getTextOfLatestToast());

			// With external storage unmounted, the alarm is refused before any sound is saved.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
			setSound(host, songs, 3, 0, PackageManager.PERMISSION_GRANTED);
			assertEquals("No external storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void sharingSendsWhatIsPlayingOrTheChosenTrack() throws Exception {
		try (Host host = new Host()) {
			Audio485443 screen = host.open(Audio485443.class).get();

			// Clicking row 0 plays Arirang, so the share item then sends the playing track.
			Host.row(screen, 0).performClick();
			host.run();
			screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));

			Intent playing = shadowOf(screen).getNextStartedActivity();

			assertEquals(Intent.ACTION_SEND, playing.getAction());
			assertEquals("Listening to Arirang", playing.getStringExtra(Intent.EXTRA_TEXT));

			// Group 4 row 2 shares the chosen track instead, and the text ends with its URL on the
			// local server.
			host.choose(screen, 4, 2);
			assertEquals("Listening to Spring Day http://localhost:8642/downloadable.wav",
					shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		}
	}
}
