/*
 * Shows a full-screen message over the lock screen, turning the screen on, with text taken from
 * the MESSAGE and WEATHER intent extras. The activity closes itself after ten seconds. When it is
 * destroyed, it cancels the timer and the notification with id 431.
 */
package id.valdemex.dbeacon.presentation

import android.annotation.SuppressLint
import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.Window
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat

import id.valdemex.dbeacon.databinding.PopUpActivityBinding

import java.util.Timer
import java.util.TimerTask

class PopUpActivity : AppCompatActivity() {

    private lateinit var binding: PopUpActivityBinding
    private lateinit var timer: Timer

    @SuppressLint("MissingPermission")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = PopUpActivityBinding.inflate(layoutInflater)

        // This must come before setContentView, which is called further down. Inflating the
        // binding above does not set any content.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // From API 27, the activity's own lock-screen methods are used; older versions fall back
        // to the window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            val keyguardManager =
                getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            keyguardManager.requestDismissKeyguard(this, null)
        } else {
            //noinspection deprecation
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }


        setContentView(binding.root)

        // Either extra may be missing, and a null value leaves that TextView empty.
        val message = intent.getStringExtra("MESSAGE")
        val weather = intent.getStringExtra("WEATHER")
        binding.textView.text = message
        binding.textView2.text = weather

        // Auto-close after 10 seconds
        timer = Timer()
        // The task runs on the Timer's own background thread and calls finish() from there.
        timer.schedule(object : TimerTask() {
            override fun run() {
                finish()
            }
        }, 10000) // 10 seconds
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops a pending auto-close task from firing once the activity is already gone.
        timer.cancel()
        val notificationManager = NotificationManagerCompat.from(this)
        notificationManager.cancel(431)
    }
}
