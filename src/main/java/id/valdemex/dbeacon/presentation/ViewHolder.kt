/*
 * Fills one log row with a BeaconLog's formatted timestamp and its hwid.
 */
package id.valdemex.dbeacon.presentation

import androidx.recyclerview.widget.RecyclerView
import id.valdemex.dbeacon.data.entity.BeaconLog
import id.valdemex.dbeacon.databinding.LogItemlistBinding
import java.text.SimpleDateFormat
import java.util.Date

class ViewHolder(private val binding: LogItemlistBinding) :
    RecyclerView.ViewHolder(binding.root) {
    fun bind(log: BeaconLog) {
        // Uses the device's default locale and time zone. A null timestamp is shown as the epoch,
        // so it reads 1970-01-01 in UTC.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
        binding.textView5.text = sdf.format(Date(log.timestamp ?: 0L))
        binding.textView7.text = log.hwid
    }
}
