/*
 * Shows each DeviceInfo as one row of text taken from its toString(), backed by a private copy of
 * the list given to setDevices.
 */
package com.galvazo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtenor.draw.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdpter extends BaseAdapter {
    private List<DeviceInfo> devices;
    private Context context;


    private static class ViewHolder {
        TextView ipText;
    }

    public DeviceListAdpter(Context context) {
        this.context = context;
    }

    /**
     * Stores a shallow clone, so later changes to the caller's list leave the rows unchanged until
     * the next call; null is ignored and the previous rows stay.
     */
    public void setDevices(ArrayList<DeviceInfo> devices) {
        if (devices != null) {
            this.devices = (List<DeviceInfo>) devices.clone();
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // There are zero rows until setDevices has been called once.
        if (devices == null) {
            return 0;
        }

        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids do not stay with a device when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are recycled: a row is inflated and its TextView cached in a ViewHolder tag only
        // when no old row is offered.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.device_item, parent, false);
            holder = new ViewHolder();
            holder.ipText = convertView.findViewById(R.id.device_ip);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.ipText.setText(devices.get(position).toString());

        return convertView;
    }
}
