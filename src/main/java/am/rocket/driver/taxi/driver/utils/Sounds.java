/*
 * Plays the app's short notification sounds from a SoundPool, or a ringtone given as a URI through
 * a MediaPlayer on a background thread. Call initialize before play. It creates the pool and loads
 * each raw resource, storing the returned sound IDs in the public fields that callers pass to
 * play. A non-empty ringtone string sends play down the ringtone path; otherwise the pool sound is
 * played. Shared state is guarded by _syncRoot, and ringtone tasks list their playing players in
 * _activePlayers so that a new ringtone can stop the earlier ones. deinitialize releases the pool
 * and the players held in the ringtone map.
 */
package am.rocket.driver.taxi.driver.utils;

import am.rocket.driver.R;
import am.rocket.driver.common.utils.CxLog;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Sounds
{
	/**
	 * Sound IDs returned by SoundPool.load in initialize. They stay 0 until initialize has run.
	 */
	public static int ID_connection_established;
	public static int ID_connection_lost;
	public static int ID_message_new;
	public static int ID_order_assigned;
	public static int ID_order_closed;
	public static int ID_order_planned;
	public static int ID_order_new;
	public static int ID_changed_order_delivery;
	public static int ID_changed_order_destination;
	public static int ID_changed_order_delivery_time;
	public static int ID_order_for_reserve;
	public static int ID_order_hot;
	
	/**
	 * Null until initialize and again after deinitialize; play and initialize both test it under
	 * _syncRoot.
	 */
	private static SoundPool soundPool;
	/**
	 * Set by each initialize call, outside the lock. Ringtone tasks use it as the context for
	 * setDataSource.
	 */
	private static Context _context;
	/**
	 * Created with the pool; play requires it to be non-null before taking the ringtone path, and
	 * deinitialize releases each player in it.
	 */
	private static HashMap<String,MediaPlayer> _ringtones;
	/**
	 * Players started by ringtone tasks and not yet stopped by their own task or by a newer one;
	 * read and changed only under _syncRoot.
	 */
	private static List<MediaPlayer> _activePlayers;
	
	private static final Object _syncRoot = new Object();
	/**
	 * A cached pool gives each ringtone request a thread of its own or an idle one, which matters
	 * because a task blocks for the whole playback.
	 */
	private static final Executor _ringtoneExecutor = Executors.newCachedThreadPool();
	
	/**
	 * A repeated call keeps the existing pool and sound IDs but still replaces _context.
	 */
	public static void initialize(Context context)
	{
		_context = context;
		
		CxLog.d(30 ,"SoundManager.initialize: Before sync");

		synchronized(_syncRoot)
		{
			CxLog.d(30 ,"SoundManager.initialize: Inside sync");

			if(soundPool == null)
			{
				// Up to 10 sounds can play at once on the music stream.
				soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		 		_ringtones = new HashMap<String,MediaPlayer>();
				_activePlayers = new ArrayList<MediaPlayer>();
				CxLog.d(10, "SoundManager.initialize: SoundPool created");

				// SoundPool.load is asynchronous, so a play issued before loading finishes can
				// return stream ID 0, and play then reports false.
				ID_connection_established = soundPool.load(context, R.raw.connection_established, 1);
				ID_connection_lost = soundPool.load(context, R.raw.connection_lost, 1);
				ID_message_new = soundPool.load(context, R.raw.message_new, 1);
				ID_order_assigned = soundPool.load(context, R.raw.order_assigned, 1);
				ID_order_closed = soundPool.load(context, R.raw.order_closed, 1);
				ID_order_planned = soundPool.load(context, R.raw.order_planned, 1);
				ID_order_new = soundPool.load(context, R.raw.order_new_xylophone, 1);
				ID_changed_order_delivery = soundPool.load(context, R.raw.changed_delivery, 1);
				ID_changed_order_destination = soundPool.load(context, R.raw.changed_destination, 1);
				ID_changed_order_delivery_time = soundPool.load(context, R.raw.changed_delivery_time, 1);
				ID_order_for_reserve = soundPool.load(context, R.raw.order_for_reserve, 1);
				ID_order_hot = soundPool.load(context, R.raw.order_hot, 1);
				
				CxLog.d(10, "SoundManager.initialize: Media loaded:");
				CxLog.d(10, "ID_connection_established: " + ID_connection_established);
				CxLog.d(10, "ID_connection_lost: " + ID_connection_lost);
				CxLog.d(10, "ID_message_new: " + ID_message_new);
				CxLog.d(10, "ID_order_assigned: " + ID_order_assigned);
				CxLog.d(10, "ID_order_closed: " + ID_order_closed);
				CxLog.d(10, "ID_order_planned: " + ID_order_planned);
				CxLog.d(10, "ID_order_new: " + ID_order_new);
				CxLog.d(10, "ID_changed_order_delivery: " + ID_changed_order_delivery);
				CxLog.d(10, "ID_changed_order_destination: " + ID_changed_order_destination);
				CxLog.d(10, "ID_changed_order_delivery_time: " + ID_changed_order_delivery_time);
				CxLog.d(10, "ID_order_for_reserve: " + ID_order_for_reserve);
				CxLog.d(10, "ID_order_hot: " + ID_order_hot);
			}
			else
				CxLog.d(10, "SoundManager.initialize: SoundPool already exists");
			
			// The volume is read only for the log; any failure is swallowed so that initialize
			// still succeeds.
			try
			{
				AudioManager audioManager=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
				CxLog.d(10, "SoundManager.initialize: Volume index is {0} of {1}", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			}
			catch(Throwable t)
			{
				CxLog.d(10, t, "Unable to get sound pool volume index");
			}
		}
	}
	
	public static void deinitialize()
	{
		CxLog.d(30 ,"SoundManager.deinitialize: Before sync");

		synchronized (_syncRoot)
		{
			if (soundPool != null)
			{
				CxLog.d(30 ,"SoundManager.deinitialize: Inside sync");
				
				try
				{
					soundPool.release();
				}
				finally
				{
					// Clearing the field in finally means later play calls see no pool even if
					// release throws, and the next initialize builds a new one.
					soundPool = null;
				}					

				CxLog.d(10, "SoundManager deinitialized");
			}
			
			if(_ringtones != null)
			{
				// Each player is released in its own try, so one failure does not skip the rest.
				for(MediaPlayer player : _ringtones.values())
				{
					try
					{
						player.release();
					}
					catch(Exception e)
					{
						CxLog.w(e, "Error while MediaPlayer release");
					}
				}
			}
		}
	}
	
	/**
	 * Returns true when a ringtone task was queued, which does not mean it played, or when the
	 * pool returned a non-zero stream ID. Every error is logged and turned into false, so it never
	 * reaches the caller.
	 */
	public static boolean play(int soundID, String ringTone)
	{
		try
		{
			// The ringtone path does not take _syncRoot; it only checks that initialize has run.
			if(ringTone != null && ringTone.length() > 0)
			{
				if(_context != null && _ringtones != null)
				{
					playRingtone(ringTone);
					return true;
				}				
				return false;
			}

			CxLog.d(30 ,"SoundManager.play: Before sync");

			synchronized (_syncRoot)
			{
				CxLog.d(10, "SoundManager.play: Start ID=" + soundID);

				if(soundPool != null)
				{
					// Left and right volume 0.9, priority 1, no loop (0) and normal rate 1.0; a
					// result of 0 means the pool could not start the sound.
					int playID = soundPool.play(soundID, 0.9f, 0.9f, 1, 0, 1.0f);
					if(playID == 0)
					{
						CxLog.w("SoundManager.play: Unable to play sound with ID=" + soundID);
						return false;
					}
					return true;
				}
				// Reached only when there is no pool; execution then falls through to return
				// false.
				CxLog.d(20, "SoundManager.play: Finish ID=" + soundID);
				
			}
		}
		catch(Throwable t)
		{
			CxLog.w(t, "SoundManager: Error while playing sound with ID=" + soundID);
		}
		return false;
	}
	
	/**
	 * Returns at once; parsing, preparing and playing all happen on an executor thread.
	 */
	private static void playRingtone(String ringtoneURI)
	{
		PlayRingtoneTask task = new PlayRingtoneTask(ringtoneURI);
		_ringtoneExecutor.execute(task);
	}
	
	/**
	 * Each task owns one MediaPlayer from creation to release and blocks its thread while the
	 * ringtone plays.
	 */
	static class PlayRingtoneTask implements Runnable
	{
		private final String _ringtoneURI;
		public PlayRingtoneTask(String ringtoneURI)
		{
			_ringtoneURI = ringtoneURI;
		}
		
		@Override
		public void run()
		{			
			Uri ringtoneUri;
			try
			{
				ringtoneUri = Uri.parse(_ringtoneURI);
			}
			catch(Exception e)
			{
				CxLog.w(e, "Invalid ringtone URI: " + _ringtoneURI);
				return;
			}
			
			MediaPlayer mediaPlayer = null;
			try
			{
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setLooping(false);
				// The ring stream makes the ringtone follow the ringer volume rather than the
				// media volume.
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
				mediaPlayer.setDataSource(_context, ringtoneUri);
				// prepare is synchronous and blocks this worker thread, not the thread that called
				// play.
				mediaPlayer.prepare();
				mediaPlayer.setLooping(false);

				int minDuration = 1000;
				int maxDuration = 5000;
				
				// The play time is clamped to the range 1000 to 5000 ms. A 300 ms clip gets 1000,
				// a 2500 ms clip gets 2500 and a 12000 ms clip gets 5000. An unknown duration of
				// -1 also gives 1000.
				int duration = Math.max(minDuration, mediaPlayer.getDuration());
				
				int playTime = Math.min(duration, maxDuration);
				
				// Stopping the earlier players before starting this one means two ringtones never
				// overlap. Each stopped player is still released by the task that created it. Tasks
				// stop, start and register one at a time, so none starts unseen by another.
				synchronized(PlayRingtoneTask.class)
				{
					stopActivePlayers();
					
					mediaPlayer.start();
					
					// The locks are always taken in the order class lock, then _syncRoot, here and
					// in stopActivePlayers.
					synchronized(_syncRoot)
					{
						_activePlayers.add(mediaPlayer);
					}
				}
				
				try
				{
					// The extra 50 ms lets a clip of exactly playTime finish; an interrupt only
					// ends the wait early.
					Thread.sleep(playTime + 50);
				}
				catch(InterruptedException e)
				{
				}				
			}
			catch(Exception e)
			{
				CxLog.w(e, "Unable to play ringtone: " + _ringtoneURI);
				// On any setup or start failure the player is released here and the later stop and
				// release steps are skipped.
				if(mediaPlayer != null)
					mediaPlayer.release();
				return;
			}
			
			// Cuts longer clips off after playTime. If a newer task has already stopped this
			// player, isPlaying is false and nothing more happens.
			stopPlayer(mediaPlayer);
			
			synchronized (_syncRoot)
			{
				// If a newer task has already cleared the list, this removal finds nothing.
				_activePlayers.remove(mediaPlayer);
			}
			
			try
			{
				mediaPlayer.release();
			}
			catch(Exception e)
			{
				CxLog.w("Unable to release MediaPlayer for ringtone:" + _ringtoneURI);
			}
		}
		
		/**
		 * Takes a snapshot and clears the list under _syncRoot, then stops the players outside it,
		 * so pool sounds in play are not held up. Each owning task later releases its own stopped
		 * player.
		 */
		private void stopActivePlayers()
		{
			MediaPlayer[] players = null;
			
			synchronized (_syncRoot)
			{
				if(!_activePlayers.isEmpty())
					players = _activePlayers.toArray(new MediaPlayer[_activePlayers.size()]);
				_activePlayers.clear();
			}
			
			if(players != null)
			{
				for(MediaPlayer player : players)
				{
					stopPlayer(player);
				}
			}
		}
		
		private void stopPlayer(MediaPlayer player)
		{
			try
			{
				// Only players that are still playing get stop; a failure is logged with this
				// task's URI, not the URI of the stopped player.
				if(player.isPlaying())
					player.stop();
			}
			catch(Exception e)
			{
				CxLog.w("Unable to stop MediaPlayer for ringtone:" + _ringtoneURI);
			}
		}
	}
}
