/*
 * Unpacks a downloaded data.zip from the app's files directory and loads its CSV entries into the
 * Room database as beacon types, owners and beacons. Each entry is reported as progress, read
 * fully into memory, then parsed by its exact name. The timestamp entry's text is saved in the
 * "setting" preferences. The zip is closed and deleted only after every entry has been handled.
 */
package id.valdemex.dbeacon.service.worker

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import id.valdemex.dbeacon.data.AppDatabase
import id.valdemex.dbeacon.data.entity.Beacon
import id.valdemex.dbeacon.data.entity.BeaconOwner
import id.valdemex.dbeacon.data.entity.BeaconType
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipFile

class ExtractWorker(context: Context, workerParameters: WorkerParameters) :
    CoroutineWorker(context, workerParameters) {
    /**
     * Returns success both when the zip is processed and when no zip exists. It returns failure
     * only when an exception reaches the catch, and rows inserted from earlier entries stay in the
     * database.
     */
    override suspend fun doWork(): Result {
        try {
            val path = applicationContext.filesDir.absolutePath
            val fileName = "/data.zip"
            val file = File(path + fileName)
            if(file.exists()){
                val fileZip = ZipFile(file)
                val pref = applicationContext.getSharedPreferences("setting", Context.MODE_PRIVATE)
                val database = AppDatabase.getDatabase(applicationContext)

                var entries = fileZip.entries()

                while (entries.hasMoreElements()){
                    val ze = entries.nextElement()
                    // The "file" progress key carries the current entry name, so an observer can
                    // see which entry is being handled.
                    setProgress(workDataOf("file" to ze?.name))

                    val input = fileZip.getInputStream(ze)
                    val baos = ByteArrayOutputStream()
                    val buffer = ByteArray(1024)
                    var count = -1
                    // entryFile throws IOException for a name that resolves outside filesDir, and
                    // the catch below turns that into a failure result.
                    val fout = FileOutputStream(entryFile(path, ze.name))
                    // These lists are created anew for each entry, so each insert below carries
                    // only the rows parsed from this entry and gets empty lists for every other
                    // entry.
                    val types = arrayListOf<BeaconType>()
                    val owners = arrayListOf<BeaconOwner>()
                    val beacons = arrayListOf<Beacon>()
                    var timestamp = ""
                    // The entry is read whole before it is parsed, so no row is cut between
                    // two reads.
                    while (input.read(buffer)
                            .also { count = it } != -1
                    ) {
                        baos.write(buffer, 0, count)
                    }
                    run {
                        val bytes: ByteArray = baos.toByteArray()
                        if (ze.name.equals("table_types.csv")){
                            val row = bytes.toString(Charsets.UTF_8).split("\n")
                            for (line in row){
                                val values = line.split(",")
                                // An empty first field skips the blank string left by a trailing
                                // newline. Any other first field must parse as an integer, or
                                // parseInt throws and the whole work fails.
                                if(values[0].length > 0) {
                                    var id = Integer.parseInt(values[0])
                                    var name = values[1]
                                    var mayor = Integer.parseInt(values[2])
                                    // The file's column order is id, name, mayor, owner_id, data.
                                    // For example, "3,Tower,12,255,a.png" gives BeaconType(3,
                                    // "Tower", 12, "a.png", 255).
                                    var data = values[4]
                                    var ownerId = Integer.parseInt(values[3])

                                    types.add(BeaconType(id, name, mayor, data, ownerId))
                                }
                            }
                        }

                        // Columns are id, name, uuid, so a line such as "7,North,f00" gives
                        // BeaconOwner(7, "North", "f00").
                        if (ze.name.equals("table_owners.csv")){
                            val row = bytes.toString(Charsets.UTF_8).split("\n")
                            for (line in row){
                                val values = line.split(",")
                                if(values[0].length > 0) {
                                    var id = Integer.parseInt(values[0])
                                    var name = values[1]
                                    var uuid = values[2]
                                    owners.add(BeaconOwner(id, name, uuid))
                                }
                            }
                        }

                        // A beacon line needs at least ten fields: id, name, minor, type id and
                        // data in columns 0 to 4, and lat and lng in columns 8 and 9. For example,
                        // "1,Gate,5,3,b.png,x,y,z,-6.2,106.8" gives Beacon(1, "Gate", 5, "b.png",
                        // 3, -6.2, 106.8).
                        if (ze.name.equals("table_beacons.csv")){
                            val row = bytes.toString(Charsets.UTF_8).split("\n")
                            for (line in row){
                                val values = line.split(",")
                                if(values[0].length > 0) {
                                    var id = Integer.parseInt(values[0])
                                    var name = values[1]
                                    var minor = Integer.parseInt(values[2])
                                    var data = values[4]
                                    var typeId = Integer.parseInt(values[3])
                                    var lat = java.lang.Double.parseDouble(values[8])
                                    var lng = java.lang.Double.parseDouble(values[9])

                                    beacons.add(Beacon(id, name, minor, data, typeId, lat, lng))
                                }
                            }
                        }

                        if (ze.name.equals("timestamp")){
                            // The whole entry text is kept as-is, including any trailing newline.
                            timestamp = bytes.toString(Charsets.UTF_8)
                        }

                        Log.i("output", ze.name ?: "")
                        Log.i("output", bytes.toString(Charsets.UTF_8))
                    }

                    Log.i("outputowners", owners.size.toString())

                    // Types are inserted before owners and beacons, and these inserts run once per
                    // entry.
                    database.beaconType().insert(types)
                    database.beaconOwner().insert(owners)
                    database.beacon().insert(beacons)


                    // Only the timestamp entry sets it, so a later entry does not blank it.
                    if (ze.name.equals("timestamp")) {
                        var editor= pref.edit()
                        editor.putString("timestamp",timestamp)
                        editor.apply()
                    }

                    input.close()
                    fout.close()
                }

                // Closing and deleting happen only after the loop completes, so after an exception
                // the zip stays in filesDir.
                fileZip.close()
                file.delete()

                return Result.success()
            } else {
                Log.i("output","Skipped. no downloaded file!")
                return Result.success()
            }

        } catch (e: Exception){
            e.printStackTrace()
            return Result.failure()
        }
    }

    /**
     * Both paths are made canonical before comparing, so ".." segments are resolved first. The
     * target must start with the base path plus a separator: "a.csv" maps to base/a.csv, while
     * "../x", or a name that resolves to base itself, throws.
     */
    private fun entryFile(base: String, name: String): File {
        val baseDir = File(base).canonicalFile
        val target = File(baseDir, name).canonicalFile
        if (!target.path.startsWith(baseDir.path + File.separator)) {
            throw IOException("Entry is outside of the target directory: $name")
        }
        return target
    }

}
