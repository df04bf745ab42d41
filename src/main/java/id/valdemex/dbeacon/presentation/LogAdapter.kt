/*
 * Shows BeaconLog entries in a RecyclerView, inflating one LogItemlistBinding row per holder and
 * binding the entry at each position.
 */
package id.valdemex.dbeacon.presentation

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import id.valdemex.dbeacon.data.entity.BeaconLog
import id.valdemex.dbeacon.databinding.LogItemlistBinding

class LogAdapter : RecyclerView.Adapter<ViewHolder>() {
    /**
     * Assigning a new list sends no change notification by itself.
     */
    var list: List<BeaconLog> = listOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = LogItemlistBinding.inflate(LayoutInflater.from(parent.context))
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(list[position])
    }

    override fun getItemCount(): Int = list.size

}
