/*
 * Binds a list of detected beacons into rows of a ListView or similar AdapterView, showing name,
 * MAC, UUID, major/minor, signal strength and estimated distance. Callers swap the whole list
 * through updateData, and getView then redraws each row from the current list, reusing recycled
 * row views when given.
 */
package id.valdemex.dbeacon.presentation

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import id.valdemex.dbeacon.R

class NearBeaconAdapter(
    private val context: Context,
    private var beacons: List<DetectedBeacon>
) : BaseAdapter() {

    /**
     * Replaces the list reference rather than merging, so the adapter always shows exactly the
     * latest list passed in.
     */
    fun updateData(newBeacons: List<DetectedBeacon>) {
        this.beacons = newBeacons
        notifyDataSetChanged()
    }

    override fun getCount(): Int = beacons.size

    override fun getItem(position: Int): Any = beacons[position]

    /**
     * The id is just the position, so a beacon's id changes whenever its place in the list
     * changes.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    @SuppressLint("SetTextI18n")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Reuses a recycled row when one is offered; the views are still looked up on every call,
        // since no holder is cached.
        val view = convertView ?: LayoutInflater.from(context)
            .inflate(R.layout.item_near_beacon, parent, false)

        val beacon = beacons[position]

        val txtName = view.findViewById<TextView>(R.id.txtName)
        val txtMac = view.findViewById<TextView>(R.id.txtMac)
        val txtUuid = view.findViewById<TextView>(R.id.txtUuid)
        val txtMajorMinor = view.findViewById<TextView>(R.id.txtMajorMinor)
        val txtRssi = view.findViewById<TextView>(R.id.txtRssi)
        val imgSaved = view.findViewById<ImageView>(R.id.imgSaved)
        val imgRssi = view.findViewById<ImageView>(R.id.imgRssi)

        txtName.text = beacon.name ?: "Unknown Beacon"
        txtMac.text = beacon.macAddress
        txtUuid.text = "UUID: ${beacon.uuid}"
        txtMajorMinor.text = "Major: ${beacon.major}, Minor: ${beacon.minor}"
        txtRssi.text = "${beacon.rssi} dBm"

        // Handle saved icon visibility
        imgSaved.visibility = if (beacon.isSaved) View.VISIBLE else View.GONE

        // Dynamic signal icon color based on RSSI strength
        val signalColor = when {
            // Thresholds are strict: -55 dBm is green, exactly -60 falls to yellow, -65 is yellow,
            // and -80 or lower is red.
            beacon.rssi > -60 -> "#4CAF50" // Green for strong signal
            beacon.rssi > -80 -> "#FFEB3B" // Yellow for medium signal
            else -> "#F44336" // Red for weak signal
        }
        imgRssi.setColorFilter(Color.parseColor(signalColor))
        // This replaces the text set a few lines above. A distance of 2.345 shows as "2.3",
        // formatted with the default locale.
        txtRssi.text = "${beacon.rssi} dBm (±${"%.1f".format(beacon.distance)}m)"

        return view
    }
}
