package id.valdemex.dbeacon

import android.widget.ProgressBar
import android.widget.TextView
import id.valdemex.dbeacon.presentation.BlankActivity
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BlankActivityTest {
    @Test
    fun launcherOpensWithItsViews() {
        Phone.start()
        val activity = Robolectric.buildActivity(BlankActivity::class.java).setup().get()
        assertNotNull(activity.findViewById<TextView>(R.id.textView3))
        assertNotNull(activity.findViewById<ProgressBar>(R.id.progressBar))
    }
}
