/*
 * Checks choosing music and playing it. Switching keymusicon on in Settings starts SetMusic for a
 * result with request code 300. SetMusic lists audio rows from a content provider registered under
 * the MediaStore authority, saves the chosen path after two dialogs, and Settings checks the
 * option when the result arrives. BGService plays the path stored in Settings.musicFileName on a
 * loop, and stops itself when no path is stored. The provider's rows live in a static list that is
 * cleared before each test.
 */
package com.pelrolix.hong_kong_british_free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Choosing music in SetMusic from Settings, and BGService playing it. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {
	/** The device's media store: audio rows, sorted by the column that the query names. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Static so that tests can fill it while Robolectric creates and owns the provider
		 * instance.
		 */
		static final List<ContentValues> audio = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Sorting a copy leaves the shared list in the order the rows were added. The sort
			// order string is used as the name of the column to compare on.
			List<ContentValues> rows = new ArrayList<>(audio);
			rows.sort(Comparator.comparing((ContentValues r) -> r.getAsString(sortOrder)));
			MatrixCursor cursor = new MatrixCursor(projection);
			for (ContentValues row : rows) {
				// Each row holds only the columns in the projection, in that order; a column the
				// row lacks comes out as null.
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++)
					values[i] = row.get(projection[i]);
				cursor.addRow(values);
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// Only queries are served; the other operations leave the rows as they are.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	final Context app = RuntimeEnvironment.getApplication();

	/**
	 * One audio row: id, file path, display name and duration in milliseconds.
	 */
	static void audio(long id, String path, String name, long millis) {
		ContentValues row = new ContentValues();
		row.put(MediaStore.MediaColumns._ID, id);
		row.put(MediaStore.MediaColumns.DATA, path);
		row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		row.put(MediaStore.Audio.AudioColumns.DURATION, millis);
		MediaStoreProvider.audio.add(row);
	}

	@Before
	public void mediaStore() {
		MediaStoreProvider.audio.clear();
		// Registering under MediaStore.AUTHORITY sends media-store queries to the provider above,
		// and storage read permission is granted so SetMusic can query it.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	@Test
	public void chosenMusicIsSavedAndSettingsTurnsMusicOn() throws Exception {
		// zulu is added before alpha, yet alpha is listed first, so the rows come back sorted. The
		// durations give the shown times: 185000 ms is 3:05 and 65000 ms is 1:05.
		audio(1, "/sdcard/Music/zulu.ogg", "zulu.ogg", 185000);
		audio(2, "/sdcard/Music/alpha.ogg", "alpha.ogg", 65000);
		Settings.loadPreferences(Wallpaper.prefs(), app, null);
		Settings settings = Robolectric.setupActivity(Settings.class);
		CheckBoxPreference music = (CheckBoxPreference) settings.findPreference("keymusicon");
		// Switching music on leaves the box unchecked for now and starts SetMusic instead.
		assertFalse(Ui.toggle(settings, "keymusicon", true));
		ShadowActivity.IntentForResult chooser = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(300, chooser.requestCode);
		Intent choose = chooser.intent;

		SetMusic setMusic = Robolectric.buildActivity(SetMusic.class, choose).setup().get();
		ListView list = (ListView) setMusic.findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("alpha.ogg - 1:05", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
		assertEquals("zulu.ogg - 3:05", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
		// Position 1 is zulu once the list is sorted.
		list.performItemClick(null, 1, 1);
		// The first confirmation stores the path; the second one finishes SetMusic.
		Ui.press(Ui.dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("/sdcard/Music/zulu.ogg", Settings.readMusicFile(app));
		Ui.press(Ui.dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(setMusic.isFinishing());

		// Passing SetMusic's own result code and data back to Settings is what checks the box.
		shadowOf(settings).receiveResult(choose, shadowOf(setMusic).getResultCode(), shadowOf(setMusic).getResultIntent());
		assertTrue(music.isChecked());
	}

	@Test
	public void noAudioGivesAnEmptyListAndTheSearchHelp() {
		SetMusic setMusic = Robolectric.setupActivity(SetMusic.class);
		assertEquals(0, ((ListView) setMusic.findViewById(android.R.id.list)).getAdapter().getCount());
		Ui.click(setMusic, R.id.search);
		AlertDialog help = Ui.dialog();
		assertTrue(help.isShowing());
		// The dialog's title is read through the private mAlert.mTitle fields.
		assertEquals(setMusic.getString(R.string.findmusictitle),
				ReflectionHelpers.getField(ReflectionHelpers.getField(help, "mAlert"), "mTitle").toString());
	}

	@Test
	public void serviceLoopsTheChosenFileWhileRunning() throws Exception {
		String path = "/sdcard/Music/anthem.ogg";
		// Gives the shadow MediaPlayer a 60000 ms clip for the path so it can be prepared and
		// played.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// BGService takes the file to play from Settings.musicFileName in the files directory.
		try (FileOutputStream out = app.openFileOutput(Settings.musicFileName, 0)) {
			out.write(path.getBytes());
		}
		ServiceController<BGService> controller = Robolectric.buildService(BGService.class).create().startCommand(0, 1);
		MediaPlayer player = ReflectionHelpers.getField(controller.get(), "player");
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());
		assertTrue(BGService.isRunning());
		controller.destroy();
		// Destroying the service clears its running state.
		assertFalse(BGService.isRunning());
	}

	@Test
	public void serviceWithoutAChosenFileStopsItself() {
		ServiceController<BGService> controller = Robolectric.buildService(BGService.class).create().startCommand(0, 1);
		assertFalse(BGService.isRunning());
		// With no stored path the service stops itself and never counts as running.
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
	}
}
