/*
 * Robolectric tests for SettingActivity: its stored texts and switch, its voice spinner and its
 * speech. Setup adds three shadow TextToSpeech voices, two Indonesian and one US English, before
 * any screen is built. open() idles the main looper for a second so the screen has finished
 * setting up its engine and voices before assertions. The private tts field is read through
 * reflection to check the text last spoken; one test also replaces it with an engine that reports
 * no voices.
 */
package id.valdemex.dbeacon

import android.content.Context
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.view.View
import android.widget.Button
import android.widget.Spinner
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import id.valdemex.dbeacon.presentation.SettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.time.Duration
import java.util.Locale

/** The settings screen, its voices and its speech. */
@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {
    private lateinit var context: Context

    @Before
    fun setUp() {
        context = Phone.start()
        // Locale("in") is Java's old code for Indonesian, so the screen must accept both language
        // forms; the US voice must be left out.
        for ((name, locale) in listOf("id-id-x-idc" to Locale("id", "ID"), "id-id-x-idd" to Locale("in", "ID"), "en-us-x-sfg" to Locale.US)) {
            ShadowTextToSpeech.addVoice(Voice(name, locale, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        }
    }

    /**
     * The preferences file the screen reads from and saves to.
     */
    private fun setting() = context.getSharedPreferences("setting", Context.MODE_PRIVATE)

    private fun open(): SettingActivity {
        val activity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        // Runs one second of posted main-looper work so the voices are in the spinner before it is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return activity
    }

    private fun spoken(activity: SettingActivity): String? {
        // Reflection on the private field; renaming it in the activity breaks this lookup.
        val tts = SettingActivity::class.java.getDeclaredField("tts").apply { isAccessible = true }.get(activity)
        return shadowOf(tts as TextToSpeech).lastSpokenText
    }

    @Test
    fun savedValuesComeBackAndSaveWritesThem() {
        // "keluar" is left unset so its default text can be checked.
        setting().edit().putString("masuk", "Selamat datang").putBoolean("weather", true)
            .putString("selectedVoiceName", "id-id-x-idd").commit()
        val activity = open()
        assertEquals("Selamat datang", activity.findViewById<TextInputEditText>(R.id.txtMasuk).text.toString())
        // An unset key falls back to the screen's default exit text.
        assertEquals("Anda keluar dari area", activity.findViewById<TextInputEditText>(R.id.txtKeluar).text.toString())
        assertTrue(activity.findViewById<SwitchCompat>(R.id.swWeather).isChecked)
        val voices = activity.findViewById<Spinner>(R.id.spinnerVoices)
        // Only the two Indonesian voices are listed, in the order they were added.
        assertEquals(listOf("id-id-x-idc", "id-id-x-idd"), (0 until voices.adapter.count).map { voices.adapter.getItem(it) })
        // The stored voice name selects the second voice.
        assertEquals("id-id-x-idd", voices.selectedItem)

        activity.findViewById<TextInputEditText>(R.id.txtHujan).setText("Jalan licin")
        activity.findViewById<SwitchCompat>(R.id.swWeather).isChecked = false
        voices.setSelection(0)
        // Save writes the edited text, the switch and the spinner's voice name.
        activity.findViewById<Button>(R.id.btnSave).performClick()
        assertEquals("Jalan licin", setting().getString("hujan", null))
        assertEquals(false, setting().getBoolean("weather", true))
        assertEquals("id-id-x-idc", setting().getString("selectedVoiceName", null))
        // Saving also closes the screen.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun previewAndEndIconsSpeakAndTheButtonOpensTtsSettings() {
        val activity = open()
        activity.findViewById<Button>(R.id.btnPreview).performClick()
        // Preview speaks a fixed sample sentence.
        assertEquals("Halo, ini adalah contoh rambu suara. Selamat berkendara!", spoken(activity))
        // The exit field's end icon speaks that field's current text, here the default.
        activity.findViewById<TextInputLayout>(R.id.lKeluar)
            .findViewById<View>(com.google.android.material.R.id.text_input_end_icon).performClick()
        assertEquals("Anda keluar dari area", spoken(activity))
        activity.findViewById<Button>(R.id.btnOpenTts).performClick()
        // The button opens the system's TTS settings by action string.
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun previewBeforeTheEngineHasVoicesStillSpeaks() {
        val activity = open()
        // An engine that has not connected yet has no voice set to give.
        val unconnected = object : TextToSpeech(activity, null) {
            // Null, as from an engine that has not connected yet.
            override fun getVoices(): MutableSet<Voice>? = null
        }
        // Swaps the field so preview runs with this engine.
        SettingActivity::class.java.getDeclaredField("tts").apply { isAccessible = true }.set(activity, unconnected)
        activity.findViewById<Button>(R.id.btnPreview).performClick()
        // Preview must not depend on a voice list to speak.
        assertEquals("Halo, ini adalah contoh rambu suara. Selamat berkendara!", shadowOf(unconnected).lastSpokenText)
    }
}
