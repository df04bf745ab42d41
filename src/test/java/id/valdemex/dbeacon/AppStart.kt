package id.valdemex.dbeacon

import android.view.View
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.RecyclerView
import id.valdemex.dbeacon.presentation.BlankActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as the phone would, in Robolectric, against the API stand-in:
 * mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * It does the phone's part only: the manifest's providers, WorkManager (through work-testing, as
 * Robolectric's own scheduler leaves work waiting) and the main looper; the screens are the app's.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule
    val api = ApiStub()

    @Test
    fun start() {
        Phone.start()
        val controller = Robolectric.buildActivity(BlankActivity::class.java).create()
        val splash = controller.get()
        val steps = mutableListOf<String>()
        splash.findViewById<TextView>(R.id.textView3).doAfterTextChanged { text ->
            if (steps.lastOrNull() != text.toString()) steps.add(text.toString())
        }
        controller.start().resume().visible()
        val next = Phone.runUntil(60) { shadowOf(splash).nextStartedActivity }
        println("Screen BlankActivity: " + steps.joinToString(" | "))
        next ?: error("The splash did not open the main screen")

        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(next.component!!.className) as Class<android.app.Activity>
        val main = Robolectric.buildActivity(screen, next).setup().get()
        val news = main.findViewById<RecyclerView>(R.id.rvNews)
        val noNews = main.findViewById<TextView>(R.id.txtNoNews)
        Phone.runUntil(30) { if ((news.adapter?.itemCount ?: 0) > 0 || noNews.visibility == View.VISIBLE) true else null }
        val titles = (0 until news.childCount).map {
            news.getChildAt(it).findViewById<TextView>(R.id.tvNewsTitle).text.toString()
        }
        println("Screen ${main.javaClass.simpleName}: " +
            main.findViewById<TextView>(R.id.txt_play).text + " | " +
            (if (noNews.visibility == View.VISIBLE) noNews.text else titles.joinToString(" | ")))
    }
}
