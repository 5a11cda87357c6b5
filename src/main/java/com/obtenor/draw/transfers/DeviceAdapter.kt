/*
 * Shows Wi-Fi Direct peers from the devices list, each with its name and a localized status.
 * Connected peers are drawn in the theme color and get a visible disconnect button. Tapping a row
 * asks WifiDirectManager.controller to connect to that peer unless the controller reports it is
 * busy, in which case a toast is shown. The adapter reads the caller's list directly, so changes
 * to it show only after the caller notifies the adapter.
 */
package com.obtenor.draw.transfers

import android.content.Context
import android.net.wifi.p2p.WifiP2pDevice
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.example.wifi_dircct.WifiDirectManager
import com.obtenor.draw.R
import com.obtenor.draw.skin.SkinManager
import com.obtenor.draw.views.SvgView
import com.obtenor.paint.utils.Utils

class DeviceAdapter(val context: Context, val devices: ArrayList<WifiP2pDevice>) :
    RecyclerView.Adapter<DeviceAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // adapterPosition can be NO_POSITION (-1) or beyond a shrunken list; getOrNull then yields
        // null and the holder is left as it was.
        val device = devices.getOrNull(holder.adapterPosition) ?: return

        holder.name?.text = device.deviceName
        // A status outside these five leaves stateText with whatever a recycled holder last
        // showed.
        when (device.status) {
            WifiP2pDevice.CONNECTED -> {
                holder.stateText?.text = context.getString(R.string.state_connected)
            }

            WifiP2pDevice.INVITED -> {
                holder.stateText?.text = context.getString(R.string.state_invited)
            }

            WifiP2pDevice.FAILED -> {
                holder.stateText?.text = context.getString(R.string.state_failed)
            }

            WifiP2pDevice.AVAILABLE -> {
                holder.stateText?.text = context.getString(R.string.state_available)
            }

            WifiP2pDevice.UNAVAILABLE -> {
                holder.stateText?.text = context.getString(R.string.state_unavailable)
            }
        }

        // Both branches set color and visibility, so a recycled holder never keeps connected
        // styling. INVISIBLE keeps the button's space in the layout.
        if (device.status == WifiP2pDevice.CONNECTED) {
            holder.name?.setTextColor(SkinManager.getThemeColor(context))
            holder.stateText?.setTextColor(SkinManager.getThemeColor(context))
            holder.disconnect?.visibility = View.VISIBLE
        } else {
            holder.name?.setTextColor(context.getColor(R.color.text_color))
            holder.stateText?.setTextColor(context.getColor(R.color.text_color))
            holder.disconnect?.visibility = View.INVISIBLE
        }
        // The listener captures this bind's device and is replaced on every rebind, so a tap
        // always targets the peer currently shown.
        holder.itemView.setOnClickListener {
            val controller = WifiDirectManager.controller
            if (controller.isBusy()) {
                showToast(R.string.trans_one)
            } else {
                controller.connect(device)
            }
        }
        holder.disconnect?.setOnClickListener {
            // disconnect() takes no device, so the button on any connected row calls the same
            // controller method.
            WifiDirectManager.controller.disconnect()
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(context)
            .inflate(R.layout.device_item_layout, parent, false)

        return ViewHolder(inflater)
    }

    override fun getItemCount(): Int {
        return devices.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var name = itemView.findViewById<TextView>(R.id.tv_name)
        var stateText = itemView.findViewById<TextView>(R.id.tv_state)
        var disconnect = itemView.findViewById<SvgView>(R.id.disconnect)
    }

    /**
     * One toast is kept; an earlier one is cancelled before a new one is shown, so repeated taps
     * do not queue messages.
     */
    private var toast: Toast? = null
    private fun showToast(resid: Int) {
        Utils.runInUIThread {
            val message = context.getString(resid)
            if (toast == null) {
                toast = Toast.makeText(context, message, Toast.LENGTH_SHORT)
            } else {
                toast?.cancel()
                toast = Toast.makeText(context, message, Toast.LENGTH_SHORT)
            }
            toast?.show()
        }
    }

}
