/*
 * Robolectric tests for the news list on BeaconActivity, loaded from the ApiStub rule's articles.
 * Each test opens the screen and waits until the progress bar is GONE, which marks the end of a
 * load. The tests cover the first page of 20 and the load-more button, switching category, and the
 * message shown after a failed load. Expected titles and counts are worked out from api.state(),
 * not fixed in the test.
 */
package id.valdemex.dbeacon

import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import id.valdemex.dbeacon.presentation.BeaconActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The news list on the main screen, from the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class NewsTest {
    @get:Rule
    val api = ApiStub()
    private lateinit var activity: BeaconActivity
    private lateinit var news: RecyclerView

    @Before
    fun setUp() {
        // Only the reset is needed; views are reached through the activity.
        Phone.start()
    }

    private fun open() {
        activity = Robolectric.buildActivity(BeaconActivity::class.java).setup().get()
        news = activity.findViewById(R.id.rvNews)
        // Assertions must not run before the first page arrives.
        waitForLoad()
    }

    private fun waitForLoad() {
        // Up to 20 seconds; null keeps waiting while the progress bar shows.
        Phone.runUntil(20) { if (activity.findViewById<View>(R.id.newsProgressBar).visibility == View.GONE) true else null }
    }

    private fun loadMore() = activity.findViewById<Button>(R.id.btnLoadMore)

    /**
     * Reads only children the RecyclerView has laid out, not every adapter item.
     */
    private fun shownTitles(): List<String> = (0 until news.childCount).map {
        news.getChildAt(it).findViewById<TextView>(R.id.tvNewsTitle).text.toString()
    }

    @Test
    fun firstPageLoadsAndLoadMoreAppendsTheLastPage() {
        open()
        val articles = api.state().getJSONArray("articles")
        // The first page holds 20 items.
        assertEquals(20, news.adapter!!.itemCount)
        assertEquals(View.VISIBLE, loadMore().visibility)
        // Comparing published_at as strings finds the newest only while the timestamps share one
        // sortable format.
        val newest = (0 until articles.length()).map { articles.getJSONObject(it) }.maxByOrNull { it.getString("published_at") }!!
        // Newest first, so the top row is that article.
        assertEquals(newest.getString("title"), shownTitles().first())

        loadMore().performClick()
        waitForLoad()
        // Once load more is done, every article is shown and the button hides, since no pages are
        // left.
        assertEquals(articles.length(), news.adapter!!.itemCount)
        assertEquals(View.GONE, loadMore().visibility)

        news.getChildAt(0).performClick()
        // Tapping a row toasts its title.
        assertEquals(newest.getString("title"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun choosingACategoryReloadsItsFirstPage() {
        open()
        // Position 1 is expected to be the "berita" category.
        activity.findViewById<Spinner>(R.id.spinnerCategory).setSelection(1)
        waitForLoad()
        // The progress bar may still be GONE from the first load, so this also waits until the
        // count drops below the full page of 20.
        Phone.runUntil(5) { if (news.adapter!!.itemCount < 20) true else null }
        val articles = api.state().getJSONArray("articles")
        val berita = (0 until articles.length()).count { articles.getJSONObject(it).getString("category") == "berita" }
        assertEquals(berita, news.adapter!!.itemCount)
        news.measure(0, 0)
        // A tall layout makes the RecyclerView create a child for every shown item, so all meta
        // lines can be checked.
        news.layout(0, 0, 1000, 5000)
        val metas = (0 until news.childCount).map { news.getChildAt(it).findViewById<TextView>(R.id.tvNewsMeta).text.toString() }
        assertTrue(metas.isNotEmpty() && metas.all { it.startsWith("Berita - ") })
        assertEquals(View.GONE, loadMore().visibility)
    }

    @Test
    fun aFailedLoadShowsTheMessage() {
        // api.after() is called before the screen opens; the checks below expect the load to fail
        // and the list to stay empty.
        api.after()
        open()
        val noNews = activity.findViewById<TextView>(R.id.txtNoNews)
        assertEquals(View.VISIBLE, noNews.visibility)
        assertEquals("Gagal memuat data berita", noNews.text.toString())
        assertEquals(0, news.adapter!!.itemCount)
    }
}
