/*
 * Binds a list of AudioModel voice messages to chat rows, picking a right or left layout by
 * whether the message is from me and sizing each bubble by its length in seconds. Clicking a
 * bubble starts a 500 ms timer that animates its icon while a background thread downloads the clip
 * into TestRecord/. The download result is posted to handler, which plays the file through one
 * shared MediaPlayer. Long-clicking asks for confirmation, calls the DelVoice web service and
 * removes the row when the reply is "1". The player, timer, task and animation handler are shared
 * fields, so each new click replaces the previous animation.
 */
package com.fw.audio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.Application;
import com.fw.gps.util.WebService;
import com.fw.gps.xinmai.R;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AudioAdapter extends BaseAdapter {

	private Context ctx;
	private List<AudioModel> coll;
	private LayoutInflater mInflater;

	/**
	 * One player for all rows, so starting one clip stops whichever was playing.
	 */
	private MediaPlayer mMediaPlayer = new MediaPlayer();
	/**
	 * Path of the clip now playing, or "" when none; playMusic compares against it so a second
	 * click on the same playing clip stops it.
	 */
	String name_a = "";
	Timer mTimer = null;
	TimerTask mTimerTask = null;
	AnimationDrawable animationDrawable;
	/**
	 * Frame counter the timer task cycles through 2, 0, 1, each value mapped to an icon by
	 * AudioAnimationHandler.
	 */
	int index = 1;
	/**
	 * Bound to the most recently clicked bubble; null until the first click.
	 */
	AudioAnimationHandler audioAnimationHandler = null;

	public AudioAdapter(Context context, List<AudioModel> coll) {
		this.ctx = context;
		this.coll = coll;
		mInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return coll.size();
	}

	public Object getItem(int position) {
		return coll.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * A new row is inflated on each call without reusing convertView, since right and left rows
	 * use different layouts; the holder lives on only inside the listeners below.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		AudioModel entity = coll.get(position);
		boolean isFromMe = entity.isFromMe();
		View view = null;
		if (isFromMe) {
			view = mInflater.inflate(R.layout.audio_item_right, null);
		} else {
			view = mInflater.inflate(R.layout.audio_item_left, null);
		}
		final ViewHolder viewHolder = new ViewHolder();
		viewHolder.tvSendTime = (TextView) view.findViewById(R.id.tv_sendtime);
		viewHolder.iv_chatcontent = (ImageView) view
				.findViewById(R.id.iv_chatcontent);
		viewHolder.iv_head = (ImageView) view.findViewById(R.id.iv_head);
		viewHolder.tv_length = (TextView) view.findViewById(R.id.tv_length);
		viewHolder.tv_name = (TextView) view.findViewById(R.id.tv_name);
		viewHolder.rl = (RelativeLayout) view.findViewById(R.id.rl);
		viewHolder.ll_address = (LinearLayout) view.findViewById(R.id.ll_address);
		viewHolder.tv_address = (TextView) view.findViewById(R.id.tv_address);
		viewHolder.isFromMe = isFromMe;
		viewHolder.tvSendTime.setText(entity.getDate());
		viewHolder.iv_chatcontent.setImageBitmap(null);
		if (viewHolder.isFromMe) {
			viewHolder.iv_chatcontent
					.setImageResource(R.drawable.audio_voice_left_c);
		} else {
			viewHolder.iv_chatcontent
					.setImageResource(R.drawable.audio_voice_left_c);
		}

		// getTime holds the length in seconds as a decimal string; a non-numeric value throws
		// NumberFormatException here.
		int time = Integer.valueOf(entity.getTime());
		viewHolder.rl.setTag(entity.getPath());
		if (viewHolder.rl != null
				&& viewHolder.rl.getTag().equals(entity.getPath())) {
			android.view.ViewGroup.LayoutParams para = viewHolder.rl.getLayoutParams();
			// Width is 50 px per second, clamped to 200..450: 3 s gives 150, raised to 200; 6 s
			// gives 300; 12 s gives 600, capped at 450.
			if (time * 50 > 450) {
				para.width = 450;
			} else if (time * 50 < 200) {
				para.width = 200;
			} else {
				para.width = time * 50;
			}
			viewHolder.rl.setLayoutParams(para);
		}
		viewHolder.tv_length.setText(entity.getTime() + "\"");
		viewHolder.iv_chatcontent.setTag(entity.getPath());
		viewHolder.rl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The animation starts before the download, so the bubble reacts at once.
				playAudioAnimation(viewHolder.iv_chatcontent, viewHolder.isFromMe);
				new Thread(new Runnable() {
					public void run() {
						Message msg = new Message();
						// The last path segment becomes the local file name, e.g.
						// ".../voice/123.amr" gives "123.amr".
						String arr[] = coll.get(position).getPath().split("/");
						// downloadmp returns -1 on failure and 0 or -2 when the file was written
						// or already present, so only -1 skips playback.
						int res = DownloadVoice.downloadmp(coll.get(position).getPath(), "TestRecord/", arr[arr.length - 1]);
						if (res == -1) {
							msg.what = res;
						} else {
							// On success the message carries the id as what and the file name in
							// its bundle, which handler reads back.
							msg.what = Integer.valueOf(coll.get(position).getId());
							Bundle data = new Bundle();
							data.putString("name", arr[arr.length - 1]);
							msg.setData(data);
						}
						handler.sendMessage(msg);
					}
				}).start();
			}
		});
		viewHolder.rl.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				delMsg(position);
				// Returning false leaves the long press unconsumed, so the view may also deliver a
				// click when the finger lifts.
				return false;
			}
		});
		// The address row shows only for a non-empty address; otherwise it is cleared and
		// collapsed so no stale text remains.
		if(!TextUtils.isEmpty(entity.getAddress())){
			viewHolder.tv_address.setText(entity.getAddress());
			viewHolder.ll_address.setVisibility(View.VISIBLE);
		}else{
			viewHolder.tv_address.setText("");
			viewHolder.ll_address.setVisibility(View.GONE);
		}
		return view;
	}
	
	private void delMsg(final int position){
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx,AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle(R.string.notice)
		.setMessage(ctx.getString(R.string.sure_to_delete))
		.setNegativeButton(ctx.getString(R.string.cancel), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();						
			}
		}).setPositiveButton(ctx.getString(R.string.confirm), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				WebService ws = new WebService(ctx, 1, true, "DelVoice");
				HashMap<String, Object> property = new HashMap<String, Object>();					
				property.put("VoiceID", coll.get(position).getId());					
				ws.addWebServiceListener(new WebService.WebServiceListener() {
								
					public void onWebServiceReceive(String MethodName, int ResultFlag, String ResultMsg) {
						// Only the reply "1" counts as deleted; any other reply leaves the list
						// unchanged.
						if(ResultMsg.equals("1")){
							coll.remove(position);
							AudioAdapter.this.notifyDataSetChanged();
							Toast.makeText(ctx, R.string.deleteSuccess, 3000).show();
						}else{
							Toast.makeText(ctx, R.string.deleteFailed, 3000).show();
						}
					}
				});
				ws.SyncGet(property);		
			}
		});
		builder.create();
		builder.show();
	}

	public class ViewHolder {
		public TextView tvSendTime;
		public TextView tv_length;
		public ImageView iv_head;
		public TextView tv_name;
		public RelativeLayout rl;
		public LinearLayout ll_address;
		public TextView tv_address;

		public boolean isFromMe;
		public ImageView iv_chatcontent;
	}

	/**
	 * Same path while playing stops it and clears name_a; same path while idle does nothing; a
	 * different path stops, resets, loads, prepares synchronously and starts the player, then
	 * records the path. Any exception is printed and swallowed, leaving name_a as it was.
	 */
	private void playMusic(String name) {
		try {
			if (name_a.equals(name)) {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
					name_a = "";
				}
			} else {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}
				mMediaPlayer.reset();// 重置为初始状态
				mMediaPlayer.setDataSource(name);
				mMediaPlayer.prepare();// 缓冲
				mMediaPlayer.start();// 开始或恢复播放
				// Clearing name_a on completion lets a click on the same clip after it ends play
				// it again instead of doing nothing.
				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					public void onCompletion(MediaPlayer mp) {
						name_a = "";
					}
				});
				name_a = name;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what != -1) {
				// The file is looked up as filesDir/TestRecord/<name>, using the name put in the
				// bundle by the download thread.
				playMusic(Application.getInstance().getApplicationContext().getFilesDir().getAbsolutePath()+"/TestRecord/" + msg.getData().getString("name"));
			}
			// Nothing plays (the download failed, prepare threw or the click stopped the clip):
			// the animation ends here, since its timer would wait for playback forever.
			if (!mMediaPlayer.isPlaying()) {
				stopTimer();
				audioAnimationHandler.sendEmptyMessage(3);
			}
		};
	};

	/**
	 * Cancels the old timer, sends 3 so the previously clicked bubble returns to its resting icon,
	 * then binds a new handler to this bubble and schedules a fresh task.
	 */
	private void playAudioAnimation(ImageView imageView, boolean isFromMe) {
		stopTimer();
		mTimer = new Timer();
		if (audioAnimationHandler != null) {
			Message msg = new Message();
			msg.what = 3;
			audioAnimationHandler.sendMessage(msg);
		}	
		audioAnimationHandler = new AudioAnimationHandler(imageView, isFromMe);
		mTimerTask = new TimerTask() {

			// The task keeps showing the resting icon while the clip downloads and cancels its
			// timer only after playback has started and then stopped, so the wait before playback
			// does not end the animation.
			public boolean hasPlayed = false;
			// Its own timer: the fields may already hold the next click's timer.
			private final Timer timer = mTimer;

			@Override
			public void run() {
				if (mMediaPlayer.isPlaying()) {
					hasPlayed = true;
					// Shared across clicks; starting from 1 the ticks give 2, 0, 1, 2 and so on.
					index = (++index) % 3;
					Message msg = new Message();
					msg.what = index;
					// Sent from the timer thread; the handler changes the ImageView on its own
					// looper thread.
					audioAnimationHandler.sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = 3;
					audioAnimationHandler.sendMessage(msg);
					if (hasPlayed) {
						timer.cancel();
					}
				}
			}
		};
		// 立即启动，每隔500毫秒执行一次
		mTimer.schedule(mTimerTask, 0, 500);
	}

	/**
	 * Null checks make repeated calls harmless, and nulling the fields marks that no animation is
	 * scheduled.
	 */
	private void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}

	/**
	 * Frame codes 0 and 1 show icon a, 2 shows b, and anything else, including the 3 used for
	 * stop, shows c, the resting icon getView sets.
	 */
	class AudioAnimationHandler extends Handler {

		ImageView imageView;
		boolean isleft;

		public AudioAnimationHandler(ImageView imageView, boolean isFromMe) {
			super();
			this.imageView = imageView;
			isleft = !isFromMe;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				imageView
						.setImageResource(isleft ? R.drawable.audio_voice_left_a
								: R.drawable.audio_voice_left_a);
				break;
			case 1:
				imageView
						.setImageResource(isleft ? R.drawable.audio_voice_left_a
								: R.drawable.audio_voice_left_a);
				break;
			case 2:
				imageView
						.setImageResource(isleft ? R.drawable.audio_voice_left_b
								: R.drawable.audio_voice_left_b);
				break;
			default:
				imageView
						.setImageResource(isleft ? R.drawable.audio_voice_left_c
								: R.drawable.audio_voice_left_c);
				break;
			}
		}
	}

	/**
	 * Only the player is stopped; the running timer task then shows the resting icon on its next
	 * tick and cancels itself, since playback had started.
	 */
	public void stopPlay() {
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.stop();
		}
	}
}
