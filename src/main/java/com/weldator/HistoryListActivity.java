/*
 * Shows the core's call logs in a searchable list and lets the user call back, play a call's
 * recording, or delete one log or all of them. CallLogAdapter keeps every log in allLogs and the
 * rows on screen in shownLogs. filter rebuilds shownLogs from allLogs, while removeAt and
 * removeAll drop logs from both lists, from the core and from disk. A long press reveals one row's
 * delete icon and records it in pendingDeleteIcons. Every search, tap, drag or deletion hides that
 * icon first, so a stored row position is not acted on after the list changes. Recordings are
 * named by the log's timestamp and play in a dialog driven by a MediaPlayer and a 50 ms Timer.
 */
package com.weldator;

import android.support.v4.content.ContextCompat;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.weldator.core.LinphoneAddress;
import com.weldator.core.LinphoneCallLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HistoryListActivity extends WeldatorBaseActivity {

	private ImageView backArrow;
	private ImageView trashCan;
	private EditText searchInput;
	private ListView listView;
	private TextView emptyView;
	private CallLogAdapter adapter;
	private Dialog voiceDialog;
	/**
	 * Delete icons made visible by a long press; each long press clears this list first, so it
	 * holds at most one icon.
	 */
	private List<View> pendingDeleteIcons;
	/**
	 * Created with the activity on the main thread, so runnables posted from the timer thread
	 * update the views there.
	 */
	private Handler handler = new Handler();
	/**
	 * True while the user drags the seek bar; the timer task then skips its updates so the thumb
	 * is not moved under the finger.
	 */
	private Boolean seeking = false;

	/**
	 * Walks backwards so each remove(i) takes the last element and never shifts the ones still to
	 * visit.
	 */
	private void clearDeleteIcons() {

		for (int i = pendingDeleteIcons.size() - 1; i >= 0; i--) {
			pendingDeleteIcons.get(i).setVisibility(View.GONE);
			pendingDeleteIcons.remove(i);
		}

	}

	/**
	 * Swaps the list for the no-history text when the adapter has no rows and returns whether it
	 * did; callers ignore the result.
	 */
	private boolean updateEmptyState() {
		boolean isEmpty = false;
		if (adapter.getCount() == 0) {
			emptyView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			isEmpty = true;
		} else {
			emptyView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
		return isEmpty;
	}

	/**
	 * Builds the dialog for one log's callee but does not show it; the caller wires its buttons. A
	 * number like 0044123 is shown as +44123, and a null name falls back to the number.
	 */
	public Dialog createCallDialog(String name, String number) {

		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Drawable dialogViewBg = new ColorDrawable(ContextCompat.getColor(this, R.color.colorE));
		// Alpha 200 of 255 leaves the background about 78% opaque.
		dialogViewBg.setAlpha(200);

		dialog.setContentView(R.layout.history_call);
		dialog.getWindow().setBackgroundDrawable(dialogViewBg);
		
		TextView nameView = (TextView) dialog.findViewById(R.id.call_name);
		TextView numberView = (TextView) dialog.findViewById(R.id.call_number);
		if (number.startsWith("00"))
			number = "+" + number.substring(2);
		nameView.setText(name == null ? number : name);
		numberView.setText(number);

		return dialog;
	}

	/**
	 * Builds a playback dialog for the recording at path, and playback starts once the player
	 * reports it is prepared. Returns null when the file cannot be opened or prepared. The player
	 * and timer live only until the dialog is dismissed.
	 */
	public Dialog createVoiceDialog(final String path) {
		
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Drawable dialogViewBg = new ColorDrawable(
				ContextCompat.getColor(this, R.color.colorE));
		dialogViewBg.setAlpha(200);

		dialog.setContentView(R.layout.history_voice);
		dialog.getWindow().setBackgroundDrawable(dialogViewBg);
		
		// Reset here because the field is shared by every voice dialog this activity makes.
		seeking = false;
		
		final TextView startTime = (TextView) dialog.findViewById(R.id.time_start);
		final TextView endTime = (TextView) dialog.findViewById(R.id.time_end);
		final SeekBar track = (SeekBar) dialog.findViewById(R.id.audio_track);
		
		final MediaPlayer mediaPlayer = new MediaPlayer();
		final Timer timer = new Timer();

		mediaPlayer.setOnPreparedListener(new OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer player) {
				
				// Durations are in milliseconds: 125000 ms gives 125 s and the text 02:05.
				int time = mediaPlayer.getDuration() / 1000;
				endTime.setText(String.format("%02d:%02d",
						time / 60, time % 60));
				
				time = mediaPlayer.getCurrentPosition() / 1000;
				startTime.setText(String.format("%02d:%02d",
						time / 60, time % 60));
				// The seek bar counts in milliseconds, the same unit as getCurrentPosition and
				// seekTo.
				track.setMax(mediaPlayer.getDuration());
					
				mediaPlayer.start();
				
			}
			
		});
		
		mediaPlayer.setOnSeekCompleteListener(new OnSeekCompleteListener() {

			@Override
			public void onSeekComplete(MediaPlayer player) {
				// Resumes playback once a seek from onStopTrackingTouch has been applied.
				mediaPlayer.start();
			}
			
		});
		
		try {
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepare();
		} catch (Exception ex) {
			// Any failure to open or prepare the file gives no dialog, and frees the player and
			// the timer's thread.
			timer.cancel();
			mediaPlayer.release();
			return null;
		}

		// Every 50 ms, starting at once, copies the playback position to the start-time text
		// through the main-thread handler and to the seek bar, unless the user is dragging.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {

				synchronized (seeking) {
					if (seeking)
						return;
					
					handler.post(new Runnable() {

						@Override
						public void run() {
							int time = mediaPlayer.getCurrentPosition() / 1000;
							startTime.setText(String.format("%02d:%02d",
									time / 60, time % 60));
						}
						
					});
					track.setProgress(mediaPlayer.getCurrentPosition());
				}
				
			}
			
		}, 0, 50);
		
		track.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
				
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				
				synchronized (seeking) {
					seeking = true;
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				
				synchronized (seeking) {

					// Progress is in milliseconds, so it maps directly to seekTo; clearing seeking
					// afterwards lets the timer resume its updates.
					mediaPlayer.seekTo(track.getProgress());
					seeking = false;
				}

			}

		});
		
		dialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {

				// Stops the 50 ms updates before stopping and releasing the player they query.
				timer.cancel();
				mediaPlayer.stop();
				mediaPlayer.release();
			}

		});

		return dialog;
		
	}

	/**
	 * Builds a yes/no confirmation dialog with the given message but does not show it; callers
	 * attach the button actions.
	 */
	public Dialog createDeleteDialog(String message) {

		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		Drawable dialogViewBg = new ColorDrawable(
				ContextCompat.getColor(this, R.color.colorE));
		dialogViewBg.setAlpha(200);

		dialog.setContentView(R.layout.history_delete);
		dialog.getWindow().setBackgroundDrawable(dialogViewBg);

		TextView dialogMessage = (TextView) dialog
				.findViewById(R.id.dialog_message);
		dialogMessage.setText(message);

		return dialog;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.history);

		backArrow = (ImageView) findViewById(R.id.back_arrow);
		trashCan = (ImageView) findViewById(R.id.trash_can);
		searchInput = (EditText) findViewById(R.id.history_search);
		listView = (ListView) findViewById(R.id.history_list);
		emptyView = (TextView) findViewById(R.id.no_call_history);

		// Stays null until a recording is played; onPause dismisses it, which releases its player.
		voiceDialog = null;
		pendingDeleteIcons = new ArrayList<View>();

		// Copies the core's logs into an ArrayList, because the adapter removes from and clears
		// the list it is given, and a list from Arrays.asList has a fixed size.
		adapter = new CallLogAdapter(this,
				new ArrayList<LinphoneCallLog>(Arrays.asList(WeldatorManager
						.getCore().getCallLogs())));

		listView.setAdapter(adapter);

		backArrow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});

		trashCan.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Nothing to confirm when no rows are shown.
				if (adapter.getCount() == 0)
					return;

				final Dialog dialog = createDeleteDialog(
						getString(R.string.delete_all_remind));

				TextView yesBtn = (TextView) dialog
						.findViewById(R.id.dialog_yes_btn);
				TextView noBtn = (TextView) dialog
						.findViewById(R.id.dialog_no_btn);

				yesBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						clearDeleteIcons();
						// Deletes only the rows the current search shows; logs hidden by the
						// filter remain.
						adapter.removeAll();
						updateEmptyState();
						dialog.dismiss();
					}

				});

				noBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}

				});

				dialog.show();
			}

		});

		searchInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {

				clearDeleteIcons();
				// The keyword is lowercased; filter lowercases names but compares numbers as they
				// are.
				adapter.filter(searchInput.getText().toString().toLowerCase());
				updateEmptyState();

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

		});

		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {

				// Any tap first hides a pending delete icon.
				clearDeleteIcons();

				// Calling back goes through WeldatorActivity's fields, so with that activity not
				// running the tap does nothing more.
				if (!WeldatorActivity.isRunning())
					return;

				final LinphoneAddress to = ((LinphoneCallLog) adapter
						.getItem(position)).getTo();
				final Dialog dialog = createCallDialog(to.getDisplayName(),
						to.getUserName());

				View divider = dialog.findViewById(R.id.divider);
				ImageView playBtn = (ImageView) dialog
						.findViewById(R.id.play_btn);
				ImageView callBtn = (ImageView) dialog
						.findViewById(R.id.call_btn);
				final CallLogViewHolder view = (CallLogViewHolder) itemView
						.getTag();
				// getView leaves the recording's absolute path, or null, as the tag of the row's
				// voice icon.
				final String path = (String) view.voiceFileButton.getTag();
				
				// With no recording, both the play button and the divider beside it are hidden.
				if (path == null || path.isEmpty()) {
					playBtn.setVisibility(View.GONE);
					divider.setVisibility(View.GONE);
				}
				
				playBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						if (path == null || path.isEmpty())
							return;
						
						dialog.dismiss();
						// The call dialog is dismissed first so that only the playback dialog
						// remains.
						voiceDialog = createVoiceDialog(path);
						if (voiceDialog != null)
							voiceDialog.show();
					}
					
				});
				
				callBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						// Fills the main screen's address field with the callee's address and
						// name, presses its call button, then closes this screen.
						WeldatorActivity.getInstance().addressText
								.setNumber(to.asStringUriOnly());
						WeldatorActivity
								.getInstance()
								.addressText
								.setDisplayedName(to.getDisplayName());
						WeldatorActivity.getInstance().callButton
								.performClick();
						dialog.dismiss();
						finish();

					}

				});

				dialog.show();
			}

		});

		listView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View itemView,
					final int position, long id) {

				// Only one delete icon is shown at a time; a 10 ms vibration confirms the long
				// press.
				clearDeleteIcons();
				((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(10);

				CallLogViewHolder view = (CallLogViewHolder) itemView.getTag();

				view.deleteButton.setVisibility(View.VISIBLE);
				pendingDeleteIcons.add(view.deleteButton);

				// The listener is replaced on each long press, so a recycled row's icon does not
				// act on an older position.
				view.deleteButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

						final Dialog dialog = createDeleteDialog(
								getString(R.string.delete_single_remind));

						TextView yesBtn = (TextView) dialog
								.findViewById(R.id.dialog_yes_btn);
						TextView noBtn = (TextView) dialog
								.findViewById(R.id.dialog_no_btn);

						yesBtn.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {

								clearDeleteIcons();
								// position is the row in the shown list at the time of the long
								// press. Any filter change or removal hides this icon first.
								adapter.removeAt(position);
								updateEmptyState();
								dialog.dismiss();
							}

						});

						noBtn.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}

						});

						dialog.show();
					}

				});

				// Returning true consumes the long press, so no item click follows it.
				return true;
			}

		});

		listView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// Hides delete icons when the user starts dragging the list, since the rows under
				// them may be recycled for other logs.
				if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
					clearDeleteIcons();

			}

		});

		// Shows the empty text at once if the core has no logs.
		updateEmptyState();

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		System.gc();
	}

	@Override
	protected void onPause() {

		// Dismissing fires the dialog's dismiss listener, which stops the timer and releases the
		// player, so playback ends when the screen leaves the foreground.
		if (voiceDialog != null) {
			
			voiceDialog.dismiss();
			voiceDialog = null;
		}
			
		super.onPause();
	}

	/**
	 * Caches a row's child views and is stored as the row view's tag, so recycled rows skip
	 * findViewById.
	 */
	private class CallLogViewHolder {

		public TextView nameView;
		public TextView numberView;
		public TextView timeView;
		public TextView durationView;
		public ImageView deleteButton;
		public ImageView voiceFileButton;

		public CallLogViewHolder(View view) {

			nameView = (TextView) view.findViewById(R.id.record_name);
			numberView = (TextView) view.findViewById(R.id.record_number);
			timeView = (TextView) view.findViewById(R.id.record_time);
			durationView = (TextView) view.findViewById(R.id.duration);
			deleteButton = (ImageView) view.findViewById(R.id.record_delete);
			voiceFileButton = (ImageView) view.findViewById(R.id.voice_file);
		}

	}

	/**
	 * shownLogs is the list on screen and allLogs holds every log not yet deleted; they start as
	 * separate lists holding the same logs.
	 */
	class CallLogAdapter extends BaseAdapter {

		private Context context;
		private List<LinphoneCallLog> shownLogs;
		private List<LinphoneCallLog> allLogs;
		private String recordsDir;

		CallLogAdapter(Context context, List<LinphoneCallLog> logs) {

			this.context = context;
			// Recordings are looked up in the app's external Voice folder, named by the log's
			// timestamp plus .wav or .mp3.
			recordsDir = getExternalFilesDir("Voice").getAbsolutePath();
			shownLogs = logs;
			allLogs = new ArrayList<LinphoneCallLog>(shownLogs);
		}

		private boolean isToday(Calendar day) {

			return isSameDay(day, Calendar.getInstance());
		}

		/**
		 * Compares era, year and day of year, so 5 March in two different years is not the same
		 * day.
		 */
		private boolean isSameDay(Calendar day1, Calendar day2) {

			return day1 != null && day2 != null &&
					day1.get(Calendar.ERA) == day2.get(Calendar.ERA) &&
					day1.get(Calendar.YEAR) == day2.get(Calendar.YEAR) &&
					day1.get(Calendar.DAY_OF_YEAR) == day2.get(Calendar.DAY_OF_YEAR);
		}

		private boolean isYesterday(Calendar aDay) {

			Calendar yesterday = Calendar.getInstance();

			// Calendar.add rolls over month and year, so on 1 January yesterday is 31 December of
			// the previous year.
			yesterday.add(Calendar.DAY_OF_MONTH, -1);

			return isSameDay(aDay, yesterday);
		}

		/**
		 * Today and yesterday get a label plus the short time format; older calls get the detailed
		 * date format.
		 */
		private String formatTime(Calendar timestamp) {

			String header = "";
			SimpleDateFormat format;

			if (isToday(timestamp)) {

				format = new SimpleDateFormat(getResources().getString(
						R.string.history_short_time_format));
				header = context.getString(R.string.today) + "  ";
			} else if (isYesterday(timestamp)) {

				format = new SimpleDateFormat(getResources().getString(
						R.string.history_short_time_format));
				header = context.getString(R.string.yesterday) + "  ";
			} else {

				format = new SimpleDateFormat(getResources().getString(
						R.string.history_detail_date_format));
			}

			return header + format.format(timestamp.getTime());
		}

		/**
		 * Removes the row at a position in shownLogs, deletes its log from the core and both
		 * lists, deletes its .wav and .mp3 files, and refreshes the list. A position outside the
		 * shown rows changes no data.
		 */
		public void removeAt(int aPosition) {

			int size = getCount();
			File file, voiceFile;

			for (int i = 0; i < size; i++) {

				if (i != aPosition)
					continue;

				LinphoneCallLog callLog = shownLogs.get(i);

				WeldatorManager.getCore().removeCallLog(callLog);

				shownLogs.remove(callLog);
				allLogs.remove(callLog);

				file = new File(recordsDir + "/" + callLog.getTimestamp()
						+ ".wav");

				voiceFile = new File(recordsDir + "/" + callLog.getTimestamp()
						+ ".mp3");

				if (file.isFile() && file.exists())
					file.delete();
				if (voiceFile.isFile() && voiceFile.exists())
					voiceFile.delete();
				break;
			}

			notifyDataSetChanged();
		}

		/**
		 * Rebuilds shownLogs from allLogs. An empty keyword shows every log; otherwise a log stays
		 * if its lowercased name or its number contains the keyword. A stored 0044123 is matched
		 * as +44123, so searching +44 finds it.
		 */
		public void filter(String aKeyword) {

			int allSize = allLogs.size();
			LinphoneCallLog log;
			LinphoneAddress to;
			shownLogs.clear();

			if (aKeyword.length() == 0) {
				shownLogs = new ArrayList<LinphoneCallLog>(allLogs);
			} else {
				for (int i = 0; i < allSize; i++) {
					log = allLogs.get(i);
					to = log.getTo();
					String name = to.getDisplayName();
					String number = to.getUserName();
					if (number.startsWith("00"))
						number = "+" + number.substring(2);
					if ((name != null && name.toLowerCase().contains(aKeyword))
							|| number.contains(aKeyword)) {
						shownLogs.add(log);
					}
				}
			}

			notifyDataSetChanged();
		}

		/**
		 * Removes each shown row from the core, from allLogs and from disk, then empties
		 * shownLogs; with a search active, the logs it hides stay.
		 */
		public void removeAll() {

			int size = getCount();
			File file, voiceFile;
			LinphoneCallLog callLog;

			for (int i = 0; i < size; i++) {
				callLog = shownLogs.get(i);

				WeldatorManager.getCore().removeCallLog(callLog);
				allLogs.remove(callLog);

				file = new File(recordsDir + "/" + callLog.getTimestamp()
						+ ".wav");

				voiceFile = new File(recordsDir + "/" + callLog.getTimestamp()
						+ ".mp3");

				if (file.isFile() && file.exists())
					file.delete();
				if (voiceFile.isFile() && voiceFile.exists())
					voiceFile.delete();
			}

			shownLogs.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return shownLogs.size();
		}

		@Override
		public Object getItem(int aPosition) {
			return shownLogs.get(aPosition);
		}

		@Override
		public long getItemId(int aPosition) {
			// Ids are only positions, so they change after a filter or a removal.
			return aPosition;
		}

		@Override
		public View getView(int aPosition, View aConvertView, ViewGroup aParent) {

			CallLogViewHolder view = null;
			LinphoneCallLog callLog;

			// A recycled row already carries its holder in its tag; a new row is inflated and
			// given one.
			if (aConvertView != null)
				view = (CallLogViewHolder) aConvertView.getTag();
			else {
				aConvertView = LayoutInflater.from(context).inflate(
						R.layout.history_item, aParent, false);
				view = new CallLogViewHolder(aConvertView);
				aConvertView.setTag(view);
			}
			
			if (shownLogs != null && shownLogs.size() >= aPosition) {
				
				callLog = shownLogs.get(aPosition);
	
				LinphoneAddress address = callLog.getTo();
				Calendar date = Calendar.getInstance();

				date.setTimeInMillis(callLog.getTimestamp());
	
				String name = address.getDisplayName();
				String number = address.getUserName();
				if (number.startsWith("00"))
					number = "+" + number.substring(2);
	
				// A row with no name shows the number in the name slot and hides the number line.
				if (name == null || name.isEmpty()) {
					view.nameView.setText(number);
					view.numberView.setVisibility(View.GONE);
				} else {
					view.nameView.setText(name);
					view.numberView.setText(number);
					view.numberView.setVisibility(View.VISIBLE);
				}
	
				view.timeView.setText(formatTime(date));
				view.durationView.setText(callLog.getCallDuration() + " s");
	
				File voiceFile, file;

				file = new File(recordsDir + "/" + callLog.getTimestamp()
						+ ".wav");
				voiceFile = new File(recordsDir + "/" + callLog.getTimestamp()
						+ ".mp3");

				// An .mp3 is preferred over a .wav with the same timestamp. The tag is reset to
				// null when neither exists, so a recycled row keeps no stale path.
				if (voiceFile.isFile() && voiceFile.exists()) {
					view.voiceFileButton.setVisibility(View.VISIBLE);
					view.voiceFileButton.setTag(voiceFile.getAbsolutePath());
				} else if (file.isFile() && file.exists()) {
					view.voiceFileButton.setVisibility(View.VISIBLE);
					view.voiceFileButton.setTag(file.getAbsolutePath());
				} else {
					view.voiceFileButton.setVisibility(View.GONE);
					view.voiceFileButton.setTag(null);
				}
			}

			return aConvertView;
		}

	}

}
