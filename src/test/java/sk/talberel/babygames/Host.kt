// The host's part that Android plays on a phone and Robolectric leaves out, for Start and the
// tests: it installs the manifest's provider, starts each activity and service that the app asks
// for, gives MediaPlayer media info for its sources (no decoder runs here), runs the main looper
// as the clock goes on, plays nothing but records what would sound, and prints each screen.
package sk.talberel.babygames

import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.media.MediaPlayer
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Checkable
import android.widget.CheckedTextView
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import sk.talberel.babygames.models.ToySettings
import sk.talberel.babygames.utils.SoundPool
import java.time.Duration

class Host(private val print: Boolean = false) : ExternalResource() {
    private val app by lazy { RuntimeEnvironment.getApplication() }
    private val activities = mutableListOf<ActivityController<out Activity>>()
    private var service: ServiceController<out Service>? = null
    private var shown = ""
    private var music = "silence"
    /** What the speaker gave out: "toy_1 0.5" for a sound, "lullaby_1 0.5" or "silence" for the music player. */
    val sounds = mutableListOf<String>()
    /** The web pages that the app opened. */
    val opened = mutableListOf<String>()
    var player: MediaPlayer? = null
        private set

    val activity: Activity get() = activities.last().get()
    val dialog: Dialog? get() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    override fun before() {
        // Each raw sound's source is known by its name, since they lie at their own offsets.
        val names = (ToySettings.SOUND_LIST + listOf(R.raw.lullaby_1, R.raw.lullaby_2)).associate {
            app.resources.openRawResourceFd(it).use { fd -> fd.startOffset } to app.resources.getResourceEntryName(it)
        }
        DataSource.setFileDescriptorTransform { _, offset -> names[offset] ?: "fd $offset" }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60000, 10) }
        ShadowMediaPlayer.setCreateListener { mediaPlayer, _ -> player = mediaPlayer }
        ShadowChoreographer.setPaused(true)
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
    }

    /** Closes what runs, as a phone does when the process ends, and lets the app leave the foreground. */
    override fun after() {
        activities.reversed().forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        service?.destroy()
        run(1000)
    }

    fun launch(quiet: Long = 1000): Host {
        app.startActivity(app.packageManager.getLaunchIntentForPackage(app.packageName))
        return run(quiet)
    }

    /** Runs the app as the clock goes on, until nothing has started or ended for [quiet] ms. */
    fun run(quiet: Long = 1000): Host {
        var still = 0L
        while (still < quiet) {
            Thread.sleep(STEP)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP))
            views().forEach { it.computeScroll() } // as each frame's draw does on a phone
            still = if (step()) 0 else still + STEP
            listen()
            if (print) {
                val screen = screen()
                if (screen != shown && screen.contains("\n")) println(screen)
                shown = screen
            }
        }
        return this
    }

    /** A line of the user: a view's id, text or description to tap, "id number" to set a seek bar,
     *  "notification action" to tap an action of the notification, "wait ms", "back" or "launch". */
    fun command(line: String): Host {
        val words = line.trim().split(" ", limit = 2)
        when {
            line.isBlank() -> {}
            words[0] == "back" -> activity.onBackPressed()
            words[0] == "launch" -> return launch()
            words[0] == "wait" -> return run(words[1].toLong())
            words[0] == "notification" -> notification()!!.actions.first { it.title == words[1] }.actionIntent.send()
            words.size == 2 && words[1].toIntOrNull() != null -> (find(words[0]) as SeekBar).progress = words[1].toInt()
            else -> tap(line.trim())
        }
        return run()
    }

    /** Taps, without letting time go on. */
    fun tap(name: String): Host {
        val view = find(name) ?: error("nothing to tap named $name")
        val span = span(view, name)
        var target = view
        while (span == null && !target.isClickable && target.parent !is AdapterView<*>) target = target.parent as? View ?: return this
        val list = target.parent as? AdapterView<*>
        when {
            span != null -> span.onClick(view)
            list != null -> list.performItemClick(target, list.getPositionForView(target), 0)
            else -> target.performClick()
        }
        return this
    }

    /** The name of the image that the view [name] shows. */
    fun image(name: String): String? = image(find(name)!!)

    private fun image(view: View): String? = (view as? ImageView)?.drawable?.let { shadowOf(it).createdFromResId }
        ?.takeIf { it != 0 }?.let { app.resources.getResourceEntryName(it) }

    fun find(name: String): View? = views().firstOrNull {
        name(it) == name || it.contentDescription == name || (it as? TextView)?.text?.toString() == name || span(it, name) != null
    }

    /** The views on the screen, the dialog's when one shows. */
    private fun views(root: View? = (dialog?.window ?: activities.lastOrNull()?.get()?.window)?.decorView): Sequence<View> =
        if (root == null || !visible(root)) emptySequence() else sequence {
            yield(root)
            if (root is ViewGroup) for (i in 0 until root.childCount) yieldAll(views(root.getChildAt(i)))
        }

    private fun span(view: View, name: String): ClickableSpan? {
        val text = (view as? TextView)?.text as? Spanned ?: return null
        return text.getSpans(0, text.length, ClickableSpan::class.java)
            .firstOrNull { text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString() == name }
    }

    fun notification() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .allNotifications.firstOrNull()

    /** Starts what the app asked for and ends what finished; true when anything did. */
    private fun step(): Boolean {
        val shadowApp = shadowOf(app)
        shadowApp.nextStartedActivity?.let { start(it); return true }
        shadowApp.nextStartedService?.let { intent ->
            val running = service
            if (running == null) {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Service>
                service = Robolectric.buildService(type, intent).create().startCommand(0, 1)
            } else {
                running.withIntent(intent).startCommand(0, 1)
            }
            return true
        }
        service?.let { if (shadowOf(it.get()).isStoppedBySelf) { it.destroy(); service = null; return true } }
        val finished = activities.filter { it.get().isFinishing }
        if (finished.isEmpty()) return false
        val top = activities.last()
        finished.forEach { it.pause().stop().destroy() }
        activities -= finished
        if (top in finished) activities.lastOrNull()?.restart()?.resume()
        return true
    }

    private fun start(intent: Intent) {
        val component = intent.component
        if (component == null) {
            opened += intent.data.toString()
            if (print) println("-> opens ${intent.data}")
            return
        }
        activities.lastOrNull()?.pause()
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(component.className) as Class<Activity>
        val started = Robolectric.buildActivity(type, intent).setup()
        activities.lastOrNull()?.stop()
        activities += started
    }

    /** Takes down what sounded since the last look. */
    private fun listen() {
        val pool = POOL.get(AndroidApp.soundPool) as android.media.SoundPool?
        if (pool != null) {
            val played = ToySettings.SOUND_LIST.flatMap { id ->
                shadowOf(pool).getResourcePlaybacks(id).map { app.resources.getResourceEntryName(id) + " " + it.leftVolume }
            }
            shadowOf(pool).clearPlayed()
            played.forEach { sounds += it; if (print) println("-> sound $it") }
        }
        val music = player?.let { shadowOf(it) }
        val now = if (music?.isReallyPlaying != true) "silence" else
            listOf("lullaby_1", "lullaby_2").first { DataSource.toDataSource(it) == music.dataSource } + " " + music.leftVolume
        if (now != this.music) {
            this.music = now
            sounds += now
            if (print) println("-> music $now")
        }
    }

    private fun screen(): String {
        val lines = mutableListOf("== " + activities.joinToString(" > ") { it.get().javaClass.simpleName } +
            (dialog?.let { " + " + it.javaClass.simpleName } ?: ""))
        for (view in views()) {
            val text = (view as? TextView)?.text?.takeIf { it.isNotEmpty() } ?: (view as? SeekBar)?.progress?.toString()
            val check = (view as? Checkable)?.takeIf { view is CompoundButton || view is CheckedTextView }
                ?.let { if (it.isChecked) "[x]" else "[ ]" }
            val image = image(view)
            if (text != null || check != null || image != null || (view.isClickable && name(view) != null)) {
                val selected = "*".takeIf { view is TextView && view.isSelected && view !is Checkable }
                lines += "  " + listOfNotNull(selected, name(view), image?.let { "($it)" }, check, text).joinToString(" ")
            }
        }
        notification()?.let { n ->
            lines += "  notification: " + n.extras.getCharSequence(NotificationCompat.EXTRA_TITLE) + " - " +
                n.extras.getCharSequence(NotificationCompat.EXTRA_TEXT) + " " + n.actions.joinToString(" ") { "[${it.title}]" }
        }
        return lines.joinToString("\n")
    }

    private fun visible(view: View) = view.isShown && view.alpha > 0f && view.getGlobalVisibleRect(Rect())

    private fun name(view: View): String? =
        if (view.id > 0 && view.resources.getResourcePackageName(view.id) == app.packageName)
            view.resources.getResourceEntryName(view.id) else null

    companion object {
        private const val STEP = 10L
        /** The Android pool inside the app's SoundPool, which the speaker listens to. */
        private val POOL = SoundPool::class.java.getDeclaredField("soundPool").apply { isAccessible = true }
    }
}
