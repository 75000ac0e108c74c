/*
 * Runs looping lullaby playback as a foreground service whose notification offers a play/pause
 * toggle and a stop button. Playback state lives in the shared AndroidApp.toySettings object:
 * onCreate subscribes to its volume, playing and current-song LiveData, and those observers drive
 * the MediaPlayer and refresh the notification. Notification taps come back through onStartCommand
 * as intents tagged with ACTION_PLAY or ACTION_STOP. ACTION_PLAY flips the shared playing flag,
 * and the observer then starts or pauses the player. ACTION_STOP detaches the observers and ends
 * the service. Callers start it through startService, which also sets the static isActive flag.
 */
package sk.talberel.babygames.services

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import sk.talberel.babygames.AndroidApp
import sk.talberel.babygames.R
import sk.talberel.babygames.utils.NotificationUtils

class MediaPlayerService : LifecycleService() {

    private lateinit var notificationManager: NotificationManagerCompat
    private lateinit var notificationBuilder: NotificationCompat.Builder
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Stays false from the start of playSound until the player reports it is prepared, so the
     * playing observer does not call start or pause on an unprepared player.
     */
    var soundPrepared = false

    private lateinit var playActionPendingIntent: PendingIntent
    private lateinit var stopActionPendingIntent: PendingIntent

    override fun onCreate() {
        super.onCreate()
        mediaPlayer = MediaPlayer()
        NotificationUtils.createNotificationChannel(this, CHANNEL_NAME)
        notificationManager = NotificationManagerCompat.from(this)

        notificationBuilder = NotificationUtils.getNotificationBuilder(this)

        // The play action is added first, so it sits at index 0 of the builder's action list, and
        // performActionPlay replaces that index when the label must change.
        playActionPendingIntent = getActionPendingIntent(ACTION_PLAY)
        stopActionPendingIntent = getActionPendingIntent(ACTION_STOP)

        notificationBuilder.addAction(
            NotificationCompat.Action(
                0,
                getString(R.string.pause),
                playActionPendingIntent
            )
        )
        notificationBuilder.addAction(
            NotificationCompat.Action(
                0,
                getString(R.string.stop),
                stopActionPendingIntent
            )
        )

        // Called during creation because the service is launched with startForegroundService and
        // must go to the foreground soon after.
        startForeground(NOTIFY_ID, notificationBuilder.build())

        observeToySettings()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        when (intent?.action) {
            ACTION_PLAY -> {
                // Only the shared flag is flipped here; the playingLiveData observer does the
                // actual start or pause. The notification is refreshed directly as well, so the
                // label updates even when the sound is not yet prepared.
                AndroidApp.toySettings.playing = !AndroidApp.toySettings.playing
                performActionPlay()
            }
            ACTION_STOP -> {
                isActive = false
                // Observers are removed before playing is set to false, so that change does not
                // reach the playing observer.
                AndroidApp.toySettings.removeObservers(this)
                AndroidApp.toySettings.playing = false
                stopForeground(true)
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    private fun observeToySettings() {
        AndroidApp.toySettings.volumeLiveData.observe(this, {
            mediaPlayer?.setVolume(
                AndroidApp.toySettings.volumeFloat,
                AndroidApp.toySettings.volumeFloat
            )
        })
        AndroidApp.toySettings.playingLiveData.observe(this, {
            if (!soundPrepared) return@observe
            // Every toggle refreshes the notification label once playback has actually started or
            // paused.
            if (it) mediaPlayer?.start() else mediaPlayer?.pause()
            performActionPlay()
        })
        AndroidApp.toySettings.currentSong.observe(this, {
            val soundFile =
                if (it == 0) R.raw.lullaby_1 else R.raw.lullaby_2
            playSound(soundFile)
        })
    }

    private fun performActionPlay() {
        val text =
            if (AndroidApp.toySettings.playing) getString(R.string.pause) else getString(R.string.play)
        // Rebuilds action 0 so the same play intent shows "pause" while playing and "play" while
        // paused. For example, a tap while playing sets playing to false, and the label becomes
        // play.
        notificationBuilder.mActions
            .set(
                0, NotificationCompat.Action(
                    0,
                    text,
                    playActionPendingIntent
                )
            )
        notificationManager.notify(NOTIFY_ID, notificationBuilder.build())
    }

    private fun playSound(resId: Int) {
        soundPrepared = false
        val afd = resources.openRawResourceFd(resId)
        mediaPlayer?.apply {
            // The player is reused across songs, so it is reset back to idle before a new data
            // source can be set.
            reset()
            setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            setVolume(
                AndroidApp.toySettings.volumeFloat,
                AndroidApp.toySettings.volumeFloat
            )
            setWakeMode(applicationContext, PowerManager.PARTIAL_WAKE_LOCK)
            isLooping = true
            // Preparation runs in the background; playback begins only in the prepared listener,
            // which also marks the sound as prepared.
            prepareAsync()
            setOnPreparedListener {
                soundPrepared = true
                start()
            }
        }
        afd.close()
    }

    private fun getActionPendingIntent(action: String): PendingIntent {
        val actionIntent = Intent(this, MediaPlayerService::class.java).apply {
            setAction(action)
        }
        // Both actions use request code 1 but differ in their intent action, so they resolve to
        // separate PendingIntents. FLAG_CANCEL_CURRENT replaces any earlier one with the same
        // action.
        return PendingIntent.getService(
            this,
            1,
            actionIntent,
            PendingIntent.FLAG_CANCEL_CURRENT
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer?.run {
            // Stops only while playing, then resets and releases the player. Nulling the field
            // afterwards turns later safe calls on it into no-ops.
            if (isPlaying) stop()
            reset()
            release()
        }
        mediaPlayer = null
    }

    companion object {

        /**
         * Set to true when startService is called and to false on the stop action. Other code can
         * read it to tell whether the service was started.
         */
        var isActive = false
        private const val NOTIFY_ID = 999
        private const val CHANNEL_NAME = "Lullaby Service"
        private const val ACTION_PLAY = "sk.talberel.kidsgame.ACTION_PLAY"
        private const val ACTION_STOP = "sk.talberel.kidsgame.ACTION_STOP"

        fun startService(context: Context) {
            val intent = Intent(context, MediaPlayerService::class.java)
            ContextCompat.startForegroundService(context, intent)
            isActive = true
        }
    }
}
