/*
 * login validates the two fields, disables the button, then runs the request in a lifecycleScope
 * coroutine, so the call is tied to this activity's lifetime and results are handled back on the
 * main thread. Every path ends in a toast: empty fields, no token, a thrown error, or success,
 * which also leaves this screen. The button is re-enabled in finally, so a repeated tap cannot
 * send a second request while one is pending.
 */
package id.valdemex.dbeacon.presentation

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import id.valdemex.dbeacon.R
import id.valdemex.dbeacon.old.ApiService

import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Posts username and password to "login". On success the reply's token is kept under "token" in
 * the "auth" preferences and the main screen is opened anew, so it shows the signed-in icon.
 */
class LoginActivity : AppCompatActivity() {
    private lateinit var etUsername: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnLogin: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        etUsername = findViewById(R.id.etUsername)
        etPassword = findViewById(R.id.etPassword)
        btnLogin = findViewById(R.id.btnLogin)

        btnLogin.setOnClickListener {
            login()
        }
    }

    private fun login() {
        // Only the username is trimmed, so a username of spaces alone counts as empty, while
        // spaces in a password are sent as typed.
        val username = etUsername.text.toString().trim()
        val password = etPassword.text.toString()
        if (username.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Username dan password wajib diisi", Toast.LENGTH_SHORT).show()
            return
        }

        btnLogin.isEnabled = false
        lifecycleScope.launch {
            try {
                val response = ApiService(this@LoginActivity).dbeacon.login(
                    mapOf("username" to username, "password" to password)
                )
                // A non-2xx status and a 2xx body without "token" both give an empty string,
                // because optString returns "" for a missing key; a null body is parsed as "{}".
                val token = if (response.isSuccessful) {
                    JSONObject(response.body()?.string() ?: "{}").optString("token")
                } else {
                    ""
                }
                if (token.isEmpty()) {
                    Toast.makeText(this@LoginActivity, "Username atau password salah", Toast.LENGTH_SHORT).show()
                } else {
                    getSharedPreferences("auth", MODE_PRIVATE).edit().putString("token", token).apply()
                    Toast.makeText(this@LoginActivity, "Login berhasil", Toast.LENGTH_SHORT).show()
                    // With CLEAR_TOP, any activities above an existing BeaconActivity are cleared;
                    // finish then removes this screen as well.
                    startActivity(
                        Intent(this@LoginActivity, BeaconActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    )
                    finish()
                }
            } catch (e: Exception) {
                // A body that is not valid JSON also lands here, because the JSONObject
                // constructor throws.
                Log.e("LoginActivity", "Login failed", e)
                Toast.makeText(this@LoginActivity, "Gagal terhubung ke server", Toast.LENGTH_SHORT).show()
            } finally {
                btnLogin.isEnabled = true
            }
        }
    }
}
