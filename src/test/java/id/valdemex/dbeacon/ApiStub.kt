package id.valdemex.dbeacon

import org.json.JSONObject
import org.junit.rules.ExternalResource
import java.io.File
import java.net.Socket

/**
 * Runs the API stand-in (stubs/api_server.py) on the port that api_base_url names, with a fresh
 * state file, for as long as a test class or the start needs it.
 */
class ApiStub : ExternalResource() {
    private var process: Process? = null
    lateinit var stateFile: File

    public override fun before() {
        stateFile = File.createTempFile("api-state", ".json").also { it.delete() }
        val stubDir = System.getProperty("api.stub.dir") ?: "stubs"
        process = ProcessBuilder("python3", "$stubDir/api_server.py", "--port", "$PORT", "--state", stateFile.path)
            .redirectErrorStream(true)
            .redirectOutput(File(stateFile.path + ".log"))
            .start()
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            try {
                Socket("127.0.0.1", PORT).close()
                return
            } catch (e: Exception) {
                check(process!!.isAlive && System.currentTimeMillis() < deadline) { "API stand-in did not start" }
                Thread.sleep(50)
            }
        }
    }

    public override fun after() {
        process?.destroy()
        process?.waitFor()
    }

    /** What the stand-in keeps: owners, types, beacons, articles, users and the logs it got. */
    fun state(): JSONObject = JSONObject(stateFile.readText())

    companion object {
        const val PORT = 18765
    }
}
