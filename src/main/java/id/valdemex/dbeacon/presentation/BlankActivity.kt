/*
 * Splash screen that runs a download, extract and update work chain, plus a separate upload job,
 * through WorkManager. It mirrors each chain step's state in the progress bar and status text. The
 * observers are keyed to the ids of the request objects held as fields, so those same objects must
 * be the ones enqueued. When the update step reaches any finished state, it opens BeaconActivity
 * after one second and closes itself.
 */
package id.valdemex.dbeacon.presentation

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager

import id.valdemex.dbeacon.databinding.ActivitySplashScreenBinding
import id.valdemex.dbeacon.service.worker.DownloadWorker
import id.valdemex.dbeacon.service.worker.ExtractWorker
import id.valdemex.dbeacon.service.worker.UpdateWorker
import id.valdemex.dbeacon.service.worker.UploadWorker

class BlankActivity : AppCompatActivity() {
    private lateinit var binding: ActivitySplashScreenBinding
    /**
     * Each request is built once per activity instance, so a recreated activity gets new ids and
     * watches only its own chain.
     */
    var downloadWorker = OneTimeWorkRequestBuilder<DownloadWorker>()
        .build()
    var extractWorker = OneTimeWorkRequestBuilder<ExtractWorker>()
        .build()

    var updateWorker = OneTimeWorkRequestBuilder<UpdateWorker>()
        .build()
    var uploadWorker = OneTimeWorkRequestBuilder<UploadWorker>()
        .build()
    var workerManager = WorkManager.getInstance(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySplashScreenBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // LiveData is bound to this activity's lifecycle, so callbacks stop once it is destroyed.
        // Callbacks arrive on the main thread, where runOnUiThread runs its block at once.
        val downloadObserver = workerManager.getWorkInfoByIdLiveData(downloadWorker.id)
        downloadObserver.observe(this) { wi ->
            Log.i("state", "${wi?.state}")
            if (wi?.state == WorkInfo.State.RUNNING) {
                runOnUiThread {
                    binding.progressBar.visibility = View.VISIBLE
                    binding.progressBar.isIndeterminate = false
                    // The keys come from the worker's reported progress and default to 0 when
                    // absent. Progress is only reported while running, so it is read only in this
                    // branch. For example, total 2000000 and current 500000 set max to 2000000,
                    // progress to 500000, and the text to "(500000/2000000)".
                    val total = wi.progress.getLong("total", 0)
                    val current = wi.progress.getLong("current", 0)
                    binding.progressBar.max = total.toInt()
                    binding.progressBar.progress = current.toInt()
                    binding.textView3.text = "Mengunduh data... ($current/$total)"
                }
            }

            // The state checks are independent, and each update matches at most one of them.
            if (wi?.state == WorkInfo.State.SUCCEEDED) {
                runOnUiThread {
                    binding.progressBar.visibility = View.INVISIBLE
                    binding.textView3.text = "Unduh berhasil!"
                }
            }

            if (wi?.state == WorkInfo.State.FAILED) {
                runOnUiThread {
                    binding.progressBar.visibility = View.INVISIBLE
                    binding.textView3.text = "Unduh gagal!"
                }
            }
        }

        val extractObserver = workerManager.getWorkInfoByIdLiveData(extractWorker.id)
        extractObserver.observe(this) {
            if (it?.state == WorkInfo.State.RUNNING) {
                runOnUiThread {
                    binding.progressBar.visibility = View.VISIBLE
                    // Extraction reports only the current file name and no counts, so the bar
                    // spins without a fixed end.
                    binding.progressBar.isIndeterminate = true
                    val file = it.progress.getString("file")
                    binding.textView3.text = "Mengekstrak data $file..."
                }
            }
            if (it?.state == WorkInfo.State.SUCCEEDED) {
                runOnUiThread {
                    binding.progressBar.visibility = View.INVISIBLE
                    binding.textView3.text = "Ekstrak selesai!"
                }
            }
            if (it?.state == WorkInfo.State.FAILED) {
                runOnUiThread {
                    binding.progressBar.visibility = View.INVISIBLE
                    binding.textView3.text = "Ekstrak gagal!"
                }
            }
        }

        val updateObserver = workerManager.getWorkInfoByIdLiveData(updateWorker.id)
        updateObserver.observe(this) {
            if (it?.state == WorkInfo.State.RUNNING) {
                runOnUiThread {
                    binding.progressBar.visibility = View.VISIBLE
                    binding.progressBar.isIndeterminate = true
                    binding.textView3.text = "Memeriksa pembaruan..."
                }
            }

            if (it?.state == WorkInfo.State.SUCCEEDED) {
                runOnUiThread {
                    binding.progressBar.visibility = View.INVISIBLE
                    binding.textView3.text = "Data sudah terbaru!"
                }
            }

            if (it?.state == WorkInfo.State.FAILED) {
                runOnUiThread {
                    binding.progressBar.visibility = View.INVISIBLE
                    binding.textView3.text = "Pembaruan gagal!"
                }
            }

            // isFinished is true for SUCCEEDED, FAILED and CANCELLED, so the app moves on whatever
            // the outcome. Posting on the root view with a 1000 ms delay keeps the final status
            // text visible for a moment.
            if (it?.state?.isFinished == true) {
                binding.root.postDelayed({
                    startActivity(Intent(this, BeaconActivity::class.java))
                    // Finishing removes the splash screen from the back stack, so Back from
                    // BeaconActivity does not return here.
                    finish()
                }, 1000)
            }
        }


        // Runs download, then extract, then update. If one step fails or is cancelled, the later
        // steps end the same way, so the update observer still sees a finished state. REPLACE
        // cancels an unfinished UPDATE_DATA chain of an earlier instance (one recreated on
        // rotation) and runs this one, whose ids the observers above watch.
        workerManager
            .beginUniqueWork("UPDATE_DATA", ExistingWorkPolicy.REPLACE, downloadWorker)
            .then(extractWorker)
            .then(updateWorker)
            .enqueue()

        // With KEEP, this request is dropped if UPLOAD work is already enqueued or running. Its
        // state is not observed here, so it does not hold up navigation.
        workerManager
            .beginUniqueWork("UPLOAD", ExistingWorkPolicy.KEEP, uploadWorker)
            .enqueue()

    }
}
