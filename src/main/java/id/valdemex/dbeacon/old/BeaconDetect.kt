/*
 * Reacts to a beacon region with spoken and on-screen output. startNotify speaks the message
 * through the supplied TextToSpeech and opens PopUpActivity with the message and the weather text.
 */
package id.valdemex.dbeacon.old

import android.content.Context
import android.content.Intent
import android.speech.tts.TextToSpeech
import android.util.Log

import id.valdemex.dbeacon.presentation.PopUpActivity

import org.altbeacon.beacon.Region

class BeaconDetect(private val context: Context, private val tts: TextToSpeech) {
    val apiService = ApiService(context)

    fun detectBeacon(
        region: Region?,
        message: String,
        messageHujan: String,
        weatherEnabled: Boolean
    ) {
    }

    fun startNotify(region: Region?, text: String, messageHujan: String, weather: String) {
        var message = text
        // Case-insensitive match, so a weather of "Light Rain" turns "text" into "text.
        // messageHujan".
        if (weather.contains("rain", true)) {
            message += ". $messageHujan"
        }
        // QUEUE_FLUSH drops any speech still queued or playing, so only this message is heard.
        tts.speak(
            message,
            TextToSpeech.QUEUE_FLUSH,
            null, ""
        )
        // NEW_TASK is required when context is not an Activity. CLEAR_TOP removes activities above
        // an existing PopUpActivity in the task and brings it forward.
        context.startActivity(
            Intent(context, PopUpActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("MESSAGE", message)
                .putExtra("WEATHER", weather)
        )

        Log.i("ENTER", "ID = ${region?.uniqueId}")
    }


}
