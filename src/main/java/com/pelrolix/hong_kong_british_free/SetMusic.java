/*
 * Lets the user pick an audio file from the device media store and saves its path. setupList
 * queries external audio sorted by display name and keeps the cursor open. MusicAdapter and the
 * item click listener both read that cursor by list position, so it stays open until onDestroy.
 * Confirming a row writes its path to the private file named by Settings.musicFileName, then a tip
 * dialog closes the activity. A help dialog of reference links restarts the activity on OK so the
 * list is queried again.
 */
package com.pelrolix.hong_kong_british_free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.provider.MediaStore.MediaColumns;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.io.OutputStreamWriter;

public class SetMusic extends Activity {
	/**
	 * Each adapter row and each click repositions this cursor with moveToPosition before reading.
	 */
	Cursor musicCursor;
	/**
	 * Captured once at query time and reported by the adapter, so the list does not follow media
	 * changes until the activity is recreated.
	 */
	int musicCount;
	ListView musicList;
	MediaPlayer player;
	AdView adView;
	AdManager adManager;

	private void setupList() {
		System.gc();
		final String[] musicProjection = { MediaColumns._ID,
				MediaColumns.DATA, MediaColumns.DISPLAY_NAME, AudioColumns.DURATION };
		musicCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				musicProjection, null, null, MediaColumns.DISPLAY_NAME);
		musicCount = musicCursor.getCount();

		musicList = (ListView) findViewById(android.R.id.list);
		musicList.setAdapter(new MusicAdapter(getApplicationContext()));
		musicList.setOnItemClickListener(itemClickListener);
		player = new MediaPlayer();
	}
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
			System.gc();
			// List positions map one to one to cursor rows because the adapter uses the cursor's
			// count and indexes by the same position; DATA supplies the path shown and saved.
			musicCursor.moveToPosition(position);
			final String filePath = musicCursor.getString(musicCursor.getColumnIndexOrThrow(MediaColumns.DATA));
									
			final AlertDialog dialog = new AlertDialog.Builder(
					SetMusic.this).create();				
			dialog.setMessage(getString(R.string.musicselect)+": "+filePath+"?");
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// Only OK saves; cancel or dismissal leaves the stored path as it was.
							SetMusic.this.saveSelectedMusic(filePath);														
						}
					});	
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {													
						}
					});	
			dialog.show();
		}
	};
	
	private void saveSelectedMusic(final String filePath){
		OutputStreamWriter writer = null;
		try {
			// MODE_PRIVATE overwrites any earlier path instead of appending; the path is written
			// with no newline.
			writer = new OutputStreamWriter(openFileOutput(Settings.musicFileName, MODE_PRIVATE));
			writer.write(filePath);			
			writer.flush();
		} catch (final Exception e) {			
			return;
		}
		finally{						
			// writer is null if openFileOutput threw; the close then throws and is swallowed, as
			// is any close failure after a good write.
			try{
				writer.close();
			}catch(final Exception e){
			}
		}
		
		// Shown only once the path is written; on a failed write the list stays open.
		final AlertDialog dialog = new AlertDialog.Builder(
				SetMusic.this).create();						
		dialog.setMessage(getString(R.string.musicplaytip));
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The picker closes only after the user acknowledges the tip.
				SetMusic.this.finish();
			}
		});
		dialog.show();
	}
	
	public class MusicAdapter extends BaseAdapter {
		private Context context;

		public MusicAdapter(final Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return musicCount;
		}

		@Override
		public Object getItem(final int position) {
			// Items are bare positions; row text is read from the cursor in getView.
			return position;
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, final View convertView,
				final ViewGroup parent) {
			System.gc();
			View row = null;
			// A fresh row inflates the platform single-line layout, whose root is the text1 view,
			// so returning txtView returns the row itself; recycled rows are reused as they are.
			if (convertView == null) {
				final LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = mInflater.inflate(android.R.layout.simple_list_item_1,
						null);
			} else
				row = convertView;
			
			final TextView txtView = (TextView) row.findViewById(android.R.id.text1);			
			final int titleIdx = musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
			final int durationIdx = musicCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
			musicCursor.moveToPosition(position);
			final String title = musicCursor.getString(titleIdx);
			final long duration = musicCursor.getLong(durationIdx);
			// DURATION is in milliseconds: 185000 gives 185000 / 60000 = 3 minutes and 185 - 180 =
			// 5 seconds, shown as "3:05".
			int durationMin = (int) (duration / (60 * 1000));
			int durationSec = (int)(duration/1000 - durationMin*60);
			txtView.setText(title+" - "+String.format("%d:%02d", durationMin, durationSec));
						
			return txtView;
		}
	}
	
	private void showFindMusicHelp(){
		final AlertDialog dialog = new AlertDialog.Builder(this).create();						
		dialog.setTitle(R.string.findmusictitle);
		final TextView tv = new TextView(this);     
		String message = getString(R.string.findmusichelp);
		message += "\n\nhttps://en.wikipedia.org/wiki/List_of_national_anthems\n\n";
		message += "http://www.nationalanthems.info\n\n";
		message += "https://en.wikipedia.org/wiki/List_of_historical_national_anthems\n\n";
		message += "http://www.navyband.navy.mil/national_anthems.html\n\n";
		
		// Linkify.ALL turns the web addresses into tappable spans; the LinkMovementMethod set last
		// replaces the scrolling one so the links respond, and the ScrollView wrapper does the
		// scrolling.
		final SpannableString s = new SpannableString(message);
		Linkify.addLinks(s, Linkify.ALL);

		tv.setText(s);
		tv.setMovementMethod(ScrollingMovementMethod.getInstance());
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		tv.setPadding(20, 20, 20, 20);
		tv.setVerticalScrollBarEnabled(true);
		final ScrollView scrollView = new ScrollView(this);
		scrollView.addView(tv, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setView(scrollView);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Restarting with the activity's own intent reruns setupList, so audio
						// added in the meantime appears.
						dialog.dismiss();
						
						final Intent intent = getIntent();						
						SetMusic.this.finish();
						startActivity(intent);
					}
				});	
		dialog.show();
	}
			
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setmusic);		
		setupList();
				
		adManager = new AdManager(this, false);
		adView = adManager.loadBanner((AdView)findViewById(R.id.adView));
		
		final Button search = (Button)findViewById(R.id.search);
		search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showFindMusicHelp();
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		if (adView != null) 			
	          adView.destroy();		
		// Closed only at destroy because the list reads the cursor for as long as the activity
		// shows.
		musicCursor.close();
		player.release();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if (adView != null) 
	          adView.pause();
	    super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null) 
	          adView.resume();
	}
}
