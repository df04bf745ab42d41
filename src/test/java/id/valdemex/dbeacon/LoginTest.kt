/*
 * Robolectric tests for login and the main screen's profile controls, run against the ApiStub
 * rule. A helper fills LoginActivity's fields, clicks login and runs the main looper until the
 * activity finishes or a toast appears. The profile icon's drawable and the "auth" token show
 * whether the user is logged in. A long press on the logo opens the form when logged in and the
 * login screen otherwise.
 */
package id.valdemex.dbeacon

import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import id.valdemex.dbeacon.presentation.BeaconActivity
import id.valdemex.dbeacon.presentation.FormActivity
import id.valdemex.dbeacon.presentation.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Login through the API stand-in, the profile icon, logout and the logo's long press. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * The rule is rebuilt per test, so no login carries over between tests.
     */
    @get:Rule
    val api = ApiStub()
    private lateinit var context: Context

    @Before
    fun setUp() {
        context = Phone.start()
    }

    /**
     * Null means logged out; logout is expected to remove the key, not store an empty value.
     */
    private fun token() = context.getSharedPreferences("auth", Context.MODE_PRIVATE).getString("token", null)

    /**
     * createdFromResId gives the resource the drawable was loaded from, so it can be compared with
     * R.drawable ids.
     */
    private fun iconOf(activity: BeaconActivity) =
        shadowOf(activity.findViewById<ImageView>(R.id.ivProfile).drawable).createdFromResId

    /**
     * Waits up to 10 seconds; the lambda gives null to keep waiting until the login screen
     * finishes or any toast has been shown.
     */
    private fun login(username: String, password: String): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.etUsername).setText(username)
        login.findViewById<EditText>(R.id.etPassword).setText(password)
        login.findViewById<Button>(R.id.btnLogin).performClick()
        Phone.runUntil(10) { if (login.isFinishing || ShadowToast.shownToastCount() > 0) true else null }
        return login
    }

    @Test
    fun profileIconLogsInThenOutAgain() {
        val main = Robolectric.buildActivity(BeaconActivity::class.java).setup().get()
        // No token yet, so the icon shows the inactive state.
        assertEquals(R.drawable.ic_user_inactive, iconOf(main))
        main.findViewById<ImageView>(R.id.ivProfile).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)

        // These are credentials the ApiStub accepts.
        val login = login("petugas", "rambu2026")
        assertTrue(login.isFinishing)
        assertTrue(token()!!.isNotEmpty())
        // A successful login starts BeaconActivity again.
        val back: Intent = shadowOf(login).nextStartedActivity
        assertEquals(BeaconActivity::class.java.name, back.component?.className)

        // The main screen is rebuilt from that intent so it reads the newly stored token.
        val again = Robolectric.buildActivity(BeaconActivity::class.java, back).setup().get()
        assertEquals(R.drawable.ic_user_active, iconOf(again))
        // Logged in, a long press on the logo opens FormActivity.
        again.findViewById<ImageView>(R.id.imgLogo).performLongClick()
        assertEquals(FormActivity::class.java.name, shadowOf(again).nextStartedActivity.component?.className)

        // Clicking the icon while logged in logs out: the token goes and the icon resets.
        again.findViewById<ImageView>(R.id.ivProfile).performClick()
        assertNull(token())
        assertEquals(R.drawable.ic_user_inactive, iconOf(again))
        again.findViewById<ImageView>(R.id.imgLogo).performLongClick()
        // After logout, the same long press leads to login instead.
        assertEquals(LoginActivity::class.java.name, shadowOf(again).nextStartedActivity.component?.className)
    }

    @Test
    fun refusedOrEmptyLoginStoresNothing() {
        // The server rejects this password, so the screen stays open with an error toast.
        val refused = login("petugas", "salah")
        assertEquals("Username atau password salah", ShadowToast.getTextOfLatestToast())
        assertFalse(refused.isFinishing)
        // Without the reset, shownToastCount would already be above 0 and the next login would
        // stop waiting at once.
        ShadowToast.reset()
        // An empty username is rejected on the phone, with its own message.
        login("", "rambu2026")
        assertEquals("Username dan password wajib diisi", ShadowToast.getTextOfLatestToast())
        assertNull(token())
    }
}
