/*
 * Array adapter that backs the list of discovered Bluetooth nodes and also listens to the node
 * manager, so newly discovered nodes are appended to it. Each row shows the node's name, tag,
 * transmit power and last RSSI, plus an icon for its connection state. Rows are recycled with a
 * view holder, so each view is looked up only once.
 */
package com.st.STBlueDFU;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.st.BLE.ManagerBase;
import com.st.BLE.Node;
import com.st.BLE.NodeBase;
import com.st.DFU_OTA.DFU_OTAService;

public class NodeArrayAdapter extends ArrayAdapter<NodeBase> implements ManagerBase.ManagerListener{

    private static final String TAG = NodeArrayAdapter.class.getCanonicalName();

    private final Activity mActivity;

    /**
     * Caches the row's child views in the row's tag so getView does not repeat the findViewById
     * calls when a row is reused.
     */
    private static class ViewHolderItem {
        TextView sensorName;
        TextView sensorTag;
        TextView sensorPower;
        ImageView connectionState;
        ProgressBar connectionProgress;
    }

    public NodeArrayAdapter(Activity context) {
        super(context, R.layout.node_view_item);
        mActivity = context;
    }

    @Override
    public void onDiscoveryChange(ManagerBase m, boolean enabled) {

    }

    @Override
    public void onNodeDiscovered(ManagerBase m, final NodeBase node) {
        // The manager may call back off the UI thread, so the add is posted to the UI thread,
        // where the adapter's list is changed and redrawn.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                add(node);
            }
        });
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderItem viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.node_view_item, parent, false);

            viewHolder = new ViewHolderItem();
            viewHolder.sensorName= (TextView) convertView.findViewById(R.id.nodeName);
            viewHolder.sensorTag = (TextView) convertView.findViewById(R.id.nodeTag);
            viewHolder.connectionState = (ImageView) convertView.findViewById(R.id.imageViewConnection);
            viewHolder.connectionProgress = (ProgressBar) convertView.findViewById(R.id.progressBarConnection);
            viewHolder.sensorPower = (TextView) convertView.findViewById(R.id.txtInfoPower);
            convertView.setTag(viewHolder);
        } else {
            // use from cache
            viewHolder = (ViewHolderItem) convertView.getTag();
        }

        // Items are cast to Node, so the manager must supply Node instances or this throws
        // ClassCastException.
        Node sensor= (Node) getItem(position);
        //setup ui
        viewHolder.sensorName.setText(sensor.getFriendlyName());
        viewHolder.sensorTag.setText(sensor.getTag());
        // For example a power level of 4 and an RSSI of -60 render as "4 dBm RSSI: -60".
        viewHolder.sensorPower.setText(String.format("%d dBm RSSI: %d",sensor.getTxPowerLevel(),sensor.getLastRssi()));

        // The plain icon is set first so a reused row never keeps the icon of the node it showed
        // before.
        viewHolder.connectionState.setImageResource(R.mipmap.ic_bluetooth_white);
        // While connecting or disconnecting a spinner replaces the icon; in every other state the
        // icon shows.
        if( (sensor.getState()==NodeBase.State.Connecting)
                ||(sensor.getState()==NodeBase.State.Disconnecting) ){
            viewHolder.connectionState.setVisibility(View.INVISIBLE);
            viewHolder.connectionProgress.setVisibility(View.VISIBLE);
        } else {
            viewHolder.connectionState.setVisibility(View.VISIBLE);
            viewHolder.connectionProgress.setVisibility(View.INVISIBLE);
        }

        if(sensor.isConnected()){
            viewHolder.connectionState.setImageResource(R.mipmap.ic_bluetooth_connected_white);
            // Checked after the connected icon so that nodes offering the OTA service get their
            // own icon on top of it.
            if(DFU_OTAService.isServiceAvailable(sensor)){
                viewHolder.connectionState.setImageResource(R.mipmap.ic_bluetooth_connected_ota_white);
            }
        }
        return convertView;
    }

}
