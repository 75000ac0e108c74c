/*
 * Runs the main screen. It binds the shared AndroidApp.toySettings to the layout and shows two toy
 * pages in a ViewPager that is linked to a TabLayout. Selecting a tab cross-fades to the
 * background bitmap at that tab's position and, while playback is on, posts that position as the
 * current song. The volume panel opens by scaling the four buttons down and fading the panel in. A
 * single Handler schedules the panel's automatic hide, and each volume change restarts that timer
 * while the panel is visible. Settings are saved every time the activity stops.
 */
package sk.talberel.babygames.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.SeekBar

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.databinding.DataBindingUtil
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import kotlin.random.Random

import sk.talberel.babygames.AndroidApp
import sk.talberel.babygames.R
import sk.talberel.babygames.databinding.ActivityMainBinding
import sk.talberel.babygames.services.MediaPlayerService

class MainActivity : TransparentStatusBarActivity(),
    View.OnClickListener {

    /**
     * Holds at most one pending hide of the volume panel. Every caller clears all its callbacks
     * before posting, so a newer timer replaces an older one. Handler() binds to the looper of the
     * thread that creates the activity.
     */
    private val seekBarHandler = Handler()
    private lateinit var scaleDownAnimation: Animation
    private lateinit var scaleUpAnimation: Animation
    /**
     * Indexed by tab position, so it needs one bitmap per ViewPager page, in page order.
     */
    private lateinit var backgrounds: List<Bitmap>

    override fun initActivity() {
        DataBindingUtil.setContentView<ActivityMainBinding>(this, R.layout.activity_main)
            .let {
                // Playback is turned on before the settings object is bound, so the bound views
                // start in the playing state.
                AndroidApp.toySettings.playing = true
                it.settings = AndroidApp.toySettings
            }

        // Decoded once. Index 0 (splash_bg) belongs to the first page and index 1 (bg_2) to the
        // second, matching the adapter's fragment order.
        backgrounds = listOf(
            BitmapFactory.decodeResource(
                resources, R.drawable.splash_bg
            ), BitmapFactory.decodeResource(
                resources, R.drawable.bg_2
            )
        )

        findViewById<ViewPager>(R.id.view_pager).apply {
            adapter = ViewPagerAdapter(
                supportFragmentManager, listOf(
                    MultiToysFragment(),
                    SingleToyFragment()
                )
            )
        }

        findViewById<TabLayout>(R.id.tab_layout).apply {
            // setupWithViewPager builds the tabs from the pager's adapter. The listener added next
            // only sees selections made after this point.
            setupWithViewPager(this@MainActivity.findViewById(R.id.view_pager))
            addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabReselected(tab: TabLayout.Tab?) {
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                }

                // The tab position serves as both the background index and the song index. For
                // example, selecting the second tab gives position 1, which shows bg_2 and, if
                // playing, posts song 1.
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    tab?.let {
                        changeBackground(it.position)

                        if (AndroidApp.toySettings.playing) {
                            AndroidApp.toySettings.currentSong.postValue(it.position)
                        }
                    }
                }
            })
        }

        // Start on a random page; page 0 does not trigger a tab selection, so its song is posted directly
        if (Random.nextInt(0, 2) > 0) {
            // Passing false jumps to page 1 without smooth scrolling. The resulting tab selection
            // then changes the background and the song.
            findViewById<ViewPager>(R.id.view_pager).setCurrentItem(1, false)
        } else {
            AndroidApp.toySettings.currentSong.postValue(0)
        }

        findViewById<AppCompatSeekBar>(R.id.seek_bar_volume).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            // Every change, from the user or from code, is stored as the volume. While the panel
            // is visible, the auto-hide timer restarts, so the panel stays up 2500 ms after the
            // last change.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                AndroidApp.toySettings.volume = progress

                val seekWrap = findViewById<ConstraintLayout>(R.id.seek_bar_volume_wrap)
                if (seekWrap.visibility == View.VISIBLE) {
                    hideSeekBarWithDelay()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

        })

        // Loaded once and reused by toggleSeekBar, which replaces their listener on every call.
        scaleDownAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_down)
        scaleUpAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_up)

        findViewById<AppCompatImageButton>(R.id.button_play).setOnClickListener(this)
        findViewById<AppCompatImageButton>(R.id.button_lock).setOnClickListener(this)
        findViewById<AppCompatImageButton>(R.id.button_volume).setOnClickListener(this)
        findViewById<AppCompatImageButton>(R.id.button_settings).setOnClickListener(this)
        findViewById<AppCompatImageView>(R.id.close_volume).setOnClickListener(this)
    }


    /**
     * The media service starts from this callback, not from initActivity. Later, button_play
     * starts it again only when MediaPlayerService.isActive is false.
     */
    override fun onInitAdClosed() {
        MediaPlayerService.startService(applicationContext)
    }

    // Fades the new background in over the old one, then makes it the back layer
    private fun changeBackground(position: Int) {
        findViewById<AppCompatImageView>(R.id.front_bg).apply {
            setImageBitmap(backgrounds[position])
            // The end listener copies the bitmap to back_bg and resets front_bg to alpha 0. This
            // leaves the front layer transparent, ready for the next fade.
            animate()
                .setDuration(250)
                .alpha(1f)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        this@MainActivity.findViewById<AppCompatImageView>(R.id.back_bg).apply {
                            setImageBitmap(backgrounds[position])
                        }

                        this@MainActivity.findViewById<AppCompatImageView>(R.id.front_bg).apply {
                            alpha = 0f
                        }
                    }
                })
        }
    }

    /**
     * Only onSuccess clears the lock. Any other outcome of the dialog leaves the app locked.
     */
    private fun showUnlockAppDialog() {
        UnlockDialog(
            this,
            object : UnlockDialog.UnlockDialogListener {
                override fun onSuccess() {
                    AndroidApp.toySettings.locked = false
                }
            }).show()
    }

    /**
     * true opens the volume panel: the buttons scale down and lose clickability at the end, the
     * panel fades in after 200 ms, and the auto-hide is armed. false cancels any pending hide,
     * scales the buttons back up, restores clickability at the start, fades the panel out at once
     * and sets it to GONE at the end.
     */
    private fun toggleSeekBar(seekBarVisible: Boolean) {
        val animation: Animation
        val seekBarAlpha: Float
        val delay: Long

        if (seekBarVisible) {
            animation = scaleDownAnimation
            // Setting a listener on the shared animation object replaces the one from the previous
            // call.
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                }

                override fun onAnimationEnd(animation: Animation?) {
                    findViewById<AppCompatImageButton>(R.id.button_play).isClickable = false
                    findViewById<AppCompatImageButton>(R.id.button_lock).isClickable = false
                    findViewById<AppCompatImageButton>(R.id.button_volume).isClickable = false
                    findViewById<AppCompatImageButton>(R.id.button_settings).isClickable = false
                }

                override fun onAnimationRepeat(animation: Animation?) {
                }
            })

            // Made visible at alpha 0 so that the fade below starts from transparent.
            findViewById<ConstraintLayout>(R.id.seek_bar_volume_wrap).apply {
                visibility = View.VISIBLE
                alpha = 0f
            }

            findViewById<AppCompatImageView>(R.id.close_volume).apply {
                visibility = View.VISIBLE
                alpha = 0f
            }

            // Armed on open, so the panel closes by itself after 2500 ms without a volume change.
            hideSeekBarWithDelay()

            seekBarAlpha = 1f
            delay = 200
        } else {
            // Clears a pending auto-hide so that a manual close is not followed by a second,
            // delayed hide.
            seekBarHandler.removeCallbacksAndMessages(null)
            animation = scaleUpAnimation
            animation.setAnimationListener(object : Animation.AnimationListener {
                // Clickability returns at the start of the scale-up, so the buttons respond while
                // they grow.
                override fun onAnimationStart(animation: Animation?) {
                    findViewById<AppCompatImageButton>(R.id.button_play).isClickable = true
                    findViewById<AppCompatImageButton>(R.id.button_lock).isClickable = true
                    findViewById<AppCompatImageButton>(R.id.button_volume).isClickable = true
                    findViewById<AppCompatImageButton>(R.id.button_settings).isClickable = true
                }

                override fun onAnimationEnd(animation: Animation?) {
                    // Removed from layout only after the buttons finish scaling up.
                    findViewById<ConstraintLayout>(R.id.seek_bar_volume_wrap).visibility =
                        View.GONE
                    findViewById<AppCompatImageView>(R.id.close_volume).visibility = View.GONE
                }

                override fun onAnimationRepeat(animation: Animation?) {
                }
            })

            seekBarAlpha = 0f
            delay = 0
        }

        findViewById<AppCompatImageButton>(R.id.button_play).startAnimation(animation)
        findViewById<AppCompatImageButton>(R.id.button_lock).startAnimation(animation)
        findViewById<AppCompatImageButton>(R.id.button_volume).startAnimation(animation)
        findViewById<AppCompatImageButton>(R.id.button_settings).startAnimation(animation)

        // When opening, the panel fades from 0 to 1 between 200 ms and 400 ms, after the buttons
        // start shrinking. When closing, it fades from 1 to 0 over the first 200 ms.
        findViewById<ConstraintLayout>(R.id.seek_bar_volume_wrap).animate()
            .setStartDelay(delay)
            .setDuration(200)
            .alpha(seekBarAlpha)

        findViewById<AppCompatImageView>(R.id.close_volume).animate()
            .setStartDelay(delay)
            .setDuration(200)
            .alpha(seekBarAlpha)

    }

    /**
     * Every call clears all callbacks first. Repeated calls, such as one per progress change,
     * therefore push the hide to 2500 ms after the latest call.
     */
    private fun hideSeekBarWithDelay() {
        seekBarHandler.removeCallbacksAndMessages(null)
        seekBarHandler.postDelayed(object : Runnable {
            override fun run() {
                toggleSeekBar(false)
            }
        }, 2500)
    }

    override fun onClick(v: View?) {
        // A null view matches no branch and is ignored.
        when (v?.id) {
            R.id.button_volume -> {
                toggleSeekBar(true)
            }
            R.id.close_volume -> {
                toggleSeekBar(false)
            }
            R.id.button_settings -> {
                startActivity(Intent(this, SettingsActivity::class.java))
            }
            R.id.button_lock -> {
                // Locking takes effect at once, but unlocking goes through the dialog.
                if (AndroidApp.toySettings.locked) {
                    showUnlockAppDialog()
                } else {
                    AndroidApp.toySettings.locked = true
                }
            }
            R.id.button_play -> {
                // Turning playback off only flips the flag. Turning it on also starts the service,
                // unless it is already active.
                AndroidApp.toySettings.playing = !AndroidApp.toySettings.playing
                if (AndroidApp.toySettings.playing && !MediaPlayerService.isActive) {
                    MediaPlayerService.startService(applicationContext)
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()

        // Saved on every stop, including when SettingsActivity opens, so volume, lock and play
        // changes made here persist.
        AndroidApp.toySettings.save()
    }
}
