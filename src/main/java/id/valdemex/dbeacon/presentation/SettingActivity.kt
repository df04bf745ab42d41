/*
 * Lets the user edit three message texts and a weather switch, choose an Indonesian text-to-speech
 * voice, and save it all to the "setting" preferences. onCreate fills the fields from stored
 * values and creates a TextToSpeech engine. The engine's onInit sets the id-ID language and fills
 * the voice spinner through refreshVoices, which is also retried after one and three seconds. The
 * end icons and the preview button speak through speak, which uses the spinner's voice when the
 * engine knows it. Save writes every value and closes the screen, and onDestroy releases the
 * engine.
 */
package id.valdemex.dbeacon.presentation

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import id.valdemex.dbeacon.databinding.ActivitySettingBinding
import java.util.Locale

class SettingActivity : AppCompatActivity(), TextToSpeech.OnInitListener {
    private lateinit var binding: ActivitySettingBinding
    private lateinit var tts: TextToSpeech
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The engine connects asynchronously and calls onInit later, so its voice list can be
        // empty or null until then.
        tts = TextToSpeech(this, this)

        // Save writes to this same file and these keys, and refreshVoices reads the saved voice
        // name back from it.
        val prefs = getSharedPreferences("setting", Context.MODE_PRIVATE)
        
        // Load current values
        val currentMasuk = prefs.getString("masuk", "Anda memasuki area")
        val currentKeluar = prefs.getString("keluar", "Anda keluar dari area")
        val currentHujan = prefs.getString("hujan", "Hati-hati jalan licin")
        val currentWeather = prefs.getBoolean("weather", false)

        binding.txtMasuk.setText(currentMasuk)
        binding.txtKeluar.setText(currentKeluar)
        binding.txtHujan.setText(currentHujan)
        binding.swWeather.isChecked = currentWeather

        setupVoiceSpinner()

        binding.lMasuk.setEndIconOnClickListener {
            val text = binding.txtMasuk.text.toString()
            speak(text)
        }
        binding.lKeluar.setEndIconOnClickListener {
            val text = binding.txtKeluar.text.toString()
            speak(text)
        }
        binding.lHujan.setEndIconOnClickListener {
            val text = binding.txtHujan.text.toString()
            speak(text)
        }

        binding.btnSave.setOnClickListener {
            val masuk = binding.txtMasuk.text.toString()
            val keluar = binding.txtKeluar.text.toString()
            val hujan = binding.txtHujan.text.toString()
            val weather = binding.swWeather.isChecked
            // Always stored as false, because the chosen voice is carried by selectedVoiceName
            // instead.
            val isMaleVoice = false

            // This is null while the spinner has no adapter, which happens when no Indonesian
            // voice has loaded yet. Passing null to putString removes the stored voice key.
            val selectedVoiceName = binding.spinnerVoices.selectedItem as? String

            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so calling finish right after it does not lose the values.
            prefs.edit().apply {
                putString("masuk", masuk)
                putString("keluar", keluar)
                putString("hujan", hujan)
                putBoolean("weather", weather)
                putBoolean("isMaleVoice", isMaleVoice)
                putString("selectedVoiceName", selectedVoiceName)
                apply()
            }

            Toast.makeText(this, "Pengaturan disimpan", Toast.LENGTH_SHORT).show()
            finish()
        }

        binding.btnPreview.setOnClickListener {
            speak("Halo, ini adalah contoh rambu suara. Selamat berkendara!")
        }

        binding.btnOpenTts.setOnClickListener {
            // startActivity throws if no installed activity handles this settings action, and the
            // catch turns that into a toast.
            try {
                val intent = Intent("com.android.settings.TTS_SETTINGS")
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(this, "Gagal membuka pengaturan TTS", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun speak(text: String) {
        val selectedVoiceName = binding.spinnerVoices.selectedItem as? String
        
        // With no matching voice, or no voices before the engine has connected, the engine keeps
        // the voice chosen by setLanguage in onInit.
        val voice = tts.voices?.find { it.name == selectedVoiceName }
        if (voice != null) {
            tts.voice = voice
        }
        // QUEUE_FLUSH drops any speech still playing, so a new tap interrupts the previous
        // message.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "")
    }

    private fun setupVoiceSpinner() {
        refreshVoices()
        // Retry after a delay because voices might not be ready immediately
        handler.postDelayed({ refreshVoices() }, 1000)
        handler.postDelayed({ refreshVoices() }, 3000)
    }

    private fun refreshVoices() {
        // Returns early instead of throwing if the engine field has not been assigned yet.
        if (!::tts.isInitialized) return

        try {
            val allVoices = tts.voices
            val indonesianVoices = allVoices?.filter { voice ->
                val lang = voice.locale.language.lowercase()
                // Java locales may report Indonesian with the language code "in" instead of "id",
                // so both codes are accepted, plus a display-name check. For example, a voice with
                // locale in_ID matches through "in".
                lang == "id" || lang == "in" || voice.locale.displayLanguage.lowercase().contains("indonesia")
            }?.sortedBy { it.name } ?: emptyList()

            if (indonesianVoices.isNotEmpty()) {
                val voiceNames = indonesianVoices.map { it.name }
                val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, voiceNames)
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                binding.spinnerVoices.adapter = adapter

                val prefs = getSharedPreferences("setting", Context.MODE_PRIVATE)
                val savedVoice = prefs.getString("selectedVoiceName", null)
                // If nothing was saved, indexOf(null) returns -1, so the spinner stays on its
                // first voice, and speak and Save then use that voice.
                val index = voiceNames.indexOf(savedVoice)
                if (index != -1) {
                    binding.spinnerVoices.setSelection(index)
                }
                Log.d("SettingActivity", "Successfully loaded ${indonesianVoices.size} Indonesian voices.")
            } else {
                Log.d("SettingActivity", "No Indonesian voices found yet. (All: ${tts.voices?.size ?: 0})")
            }
        } catch (e: Exception) {
            Log.e("SettingActivity", "Error refreshing voices", e)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        tts.stop()
        tts.shutdown()
    }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            val locale = Locale("id", "ID")
            // The result of setLanguage is not checked. This is the voice speak falls back to when
            // no spinner name matches.
            tts.setLanguage(locale)
            
            setupVoiceSpinner()
        } else {
            Log.e("SettingActivity", "TTS Initialization failed with status: $status")
            Toast.makeText(this, "Gagal inisialisasi Text-to-Speech", Toast.LENGTH_SHORT).show()
        }
    }
}
