package id.valdemex.dbeacon

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.RuntimeEnvironment
import id.valdemex.dbeacon.presentation.BlankActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BlankActivityTest {
    @Test
    fun launcherOpensWithItsViews() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            RuntimeEnvironment.getApplication(),
            Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        val activity = Robolectric.buildActivity(BlankActivity::class.java).setup().get()
        assertNotNull(activity.findViewById<TextView>(R.id.textView3))
        assertEquals(View.INVISIBLE, activity.findViewById<ProgressBar>(R.id.progressBar).visibility)
    }
}
