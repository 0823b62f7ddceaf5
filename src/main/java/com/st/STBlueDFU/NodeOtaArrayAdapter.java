/*
 * Lists discovered BLE nodes, one row per node, and listens to the node manager so that each newly
 * discovered node is appended on the UI thread. Per-node UI state (selection, OTA service,
 * progress strings, details toggle) is not held here but in a NodeSupport attached to each node,
 * which getView and the counting helpers read through NodeSupport.get. Tapping a row's upload area
 * flips that node's details flag and calls notifyDataSetChanged, so getView redraws the row with
 * the summary or the detail panel.
 */
package com.st.STBlueDFU;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.st.BLE.ManagerBase;
import com.st.BLE.Node;
import com.st.BLE.NodeBase;
import com.st.DFU_OTA.DFU_OTAService;

import java.util.ArrayList;
import java.util.List;

public class NodeOtaArrayAdapter extends ArrayAdapter<NodeBase> implements ManagerBase.ManagerListener {

    /**
     * Kept so list changes from manager callbacks can be posted to the UI thread.
     */
    private final Activity mActivity;
    private static final String TAG = NodeOtaArrayAdapter.class.getCanonicalName();

    public NodeOtaArrayAdapter(Activity context) {
        // The same row layout is inflated directly in getView, which replaces the base class's
        // view creation.
        super(context, R.layout.node_ota_view_item);
        mActivity = context;
    }

    @Override
    public void onDiscoveryChange(ManagerBase m, boolean enabled) {}

    @Override
    public void onNodeDiscovered(ManagerBase m, final NodeBase node) {
        // add changes the adapter's data and notifies the attached list, so it is posted to the UI
        // thread rather than run on the calling thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                add(node);
            }
        });
    }


    /**
     * NodeSupport.get attaches a fresh, unselected NodeSupport to any node that has none, so
     * counting can add state to nodes but never counts them.
     */
    public int getSelectedItems() {
        int nRet = 0;
        for (int i = 0; i < this.getCount(); i++) {
            if (NodeSupport.get(this.getItem(i)).isSelected()) {
                nRet++;
            }
        }
        return nRet;
    }

    /**
     * Scans every row; with three rows of which two are connected, the result is 2.
     */
    public int getConnectedItemsSize() {
        int nRet = 0;
        for (int i = 0; i < this.getCount(); i++) {
            if (this.getItem(i).isConnected()) {
                nRet++;
            }
        }
        return nRet;
    }

    /**
     * Returns a newly built list in adapter order; adding or removing from it does not change the
     * adapter.
     */
    public List<NodeBase> getConnectedItems() {
        List<NodeBase> lRet = new ArrayList<>();
        for (int i = 0; i < this.getCount(); i++) {
            if (this.getItem(i).isConnected()) {
                lRet.add(this.getItem(i));
            }
        }
        return lRet;
    }

    /**
     * True as soon as one node's OTA service is erasing, programming or verifying; nodes with no
     * service set are skipped, and an empty list gives false.
     */
    public boolean isProgramming() {
        boolean bRet = false;
        for (int i = 0; i < this.getCount(); i++) {
            DFU_OTAService ser = NodeSupport.get(this.getItem(i)).getOtaService();
            if (ser != null) {
                if (ser.getOTA_State() == DFU_OTAService.OTA_State.PROGRAMMING
                        || ser.getOTA_State() == DFU_OTAService.OTA_State.VERIFY
                        || ser.getOTA_State() == DFU_OTAService.OTA_State.ERASING) {
                    bRet = true;
                    break;
                }
            }
        }
        return bRet;
    }

    /**
     * Copies the strings prepared by NodeSupport.updateProgressInfo into the row's views.
     */
    private void uploadInfo(ViewHolderItem viewHolder, NodeSupport ns) {

        viewHolder.updateProgress.setProgress(ns.getProgressVal());
        viewHolder.txtProgressStatus.setText(ns.getProgressStatus());
        viewHolder.txtProgress.setText(ns.getProgress());
        viewHolder.txtBytesSent.setText(ns.getByteSent());
        viewHolder.txtPercent.setText(ns.getPercent());
        viewHolder.txtRetries.setText(ns.getRetry());
        viewHolder.txtTimeElapsed.setText(ns.getTimeElapsed());


        // The progress text decides whether any upload panel shows: null or empty (a new
        // NodeSupport, or after resetProgressInfo) hides both, otherwise the details flag picks
        // detail or summary.
        if ((ns.getProgress() != null) && !ns.getProgress().isEmpty()) {

            if (ns.showDetails()) {
                viewHolder.layoutUploadSummary.setVisibility(View.GONE);
                viewHolder.layoutUploadDetail.setVisibility(View.VISIBLE);
            }
            else {
                viewHolder.layoutUploadSummary.setVisibility(View.VISIBLE);
                viewHolder.layoutUploadDetail.setVisibility(View.GONE);
            }
        }
        else {
            viewHolder.layoutUploadSummary.setVisibility(View.GONE);
            viewHolder.layoutUploadDetail.setVisibility(View.GONE);
        }

    }


    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        ViewHolderItem viewHolder;

        //se la view non esiste, viene creata, altrimenti viene usata quella già allocata
        if (v == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // attachToRoot is false because the list attaches the row itself; the parent is passed
            // only for layout parameters.
            v = inflater.inflate(R.layout.node_ota_view_item, parent, false);
            viewHolder = new ViewHolderItem();

            viewHolder.sensorName = (TextView) v.findViewById(R.id.nodeName);
            viewHolder.sensorTag = (TextView) v.findViewById(R.id.nodeTag);
            viewHolder.connectionState = (ImageView) v.findViewById(R.id.imageViewConnection);
            viewHolder.connectionProgress = (ProgressBar) v.findViewById(R.id.progressBarConnection);
            viewHolder.sensorPower = (TextView) v.findViewById(R.id.txtInfoPower);
            viewHolder.selected = (ImageView) v.findViewById(R.id.imageViewSelectedDevice);
            viewHolder.updateProgress = (ProgressBar) v.findViewById(R.id.progressBarUpload);
            viewHolder.txtProgress = (TextView) v.findViewById(R.id.textViewProgress);
            viewHolder.txtProgressStatus = (TextView) v.findViewById(R.id.textViewProgessStatus);
            viewHolder.txtBytesSent = (TextView) v.findViewById(R.id.txtByteSent);
            viewHolder.txtPercent = (TextView) v.findViewById(R.id.txtPercent);
            viewHolder.txtRetries = (TextView) v.findViewById(R.id.txtRetries);
            viewHolder.txtTimeElapsed = (TextView) v.findViewById(R.id.txtTimeElapsed);
            viewHolder.layoutUploadContainer = (LinearLayout) v.findViewById(R.id.layoutUploadInfo);
            viewHolder.layoutUploadSummary = (LinearLayout) v.findViewById(R.id.layoutUploadSummary);
            viewHolder.layoutUploadDetail = (LinearLayout) v.findViewById(R.id.layoutUploadDetails);

            // The listener is made once per inflated row and survives recycling, so it reads the
            // row's current position from the container's tag instead of capturing position.
            viewHolder.layoutUploadContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int itemPosition = (Integer) v.getTag();
                    // Toggles the details flag of whichever node the row shows now.
                    NodeSupport.get(getItem(itemPosition)).setShowDetails(!NodeSupport.get(getItem(itemPosition)).showDetails());
                    // Redrawing lets uploadInfo swap the summary and detail panels.
                    notifyDataSetChanged();
                }
            });


            // The holder rides on the row so recycled rows skip the findViewById lookups.
            v.setTag(viewHolder);

        } else {

            viewHolder = (ViewHolderItem) v.getTag();

        }

        // row views are recycled, so the container keeps the position it currently shows
        viewHolder.layoutUploadContainer.setTag(position);

        // Items must be Node instances, since Node-only getters are used below.
        final Node node = (Node) getItem(position);

        viewHolder.sensorName.setText(node.getFriendlyName());
        viewHolder.sensorTag.setText(node.getTag());

        // For example a transmit power of 0 and an RSSI of -60 give "Power: 0 dBm RSSI: -60 dBm".
        final String info = String.format("Power: %d dBm RSSI: %d dBm", node.getTxPowerLevel(), node.getLastRssi());
        viewHolder.sensorPower.setText(info);

        // Reset first because a recycled row may still show the previous node's connected icon.
        viewHolder.connectionState.setImageResource(R.mipmap.ic_bluetooth_white);
        // During connecting or disconnecting a spinner takes the icon's place.
        if (node.getState() == NodeBase.State.Connecting || node.getState() == NodeBase.State.Disconnecting) {
            viewHolder.connectionState.setVisibility(View.INVISIBLE);
            viewHolder.connectionProgress.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.connectionState.setVisibility(View.VISIBLE);
            viewHolder.connectionProgress.setVisibility(View.INVISIBLE);
        }

        // Connected nodes get the connected icon, replaced by the OTA variant when the node offers
        // the DFU OTA service.
        if (node.isConnected()) {
            viewHolder.connectionState.setImageResource(R.mipmap.ic_bluetooth_connected_white);
            if (DFU_OTAService.isServiceAvailable(node)) {
                viewHolder.connectionState.setImageResource(R.mipmap.ic_bluetooth_connected_ota_white);
            }
        }

        // Hidden first and shown only for selected nodes, so a recycled row never keeps a stale
        // mark.
        viewHolder.selected.setVisibility(View.GONE);
        if (NodeSupport.get(node).isSelected()){
            viewHolder.selected.setVisibility(View.VISIBLE);
        }

        uploadInfo(viewHolder, NodeSupport.get(node));

        return v;

    }

    /**
     * Caches a row's child views, found once at inflation.
     */
    private static class ViewHolderItem {
        TextView sensorName;
        TextView sensorTag;
        TextView sensorPower;
        TextView txtProgress;
        TextView txtProgressStatus;
        TextView txtBytesSent;
        TextView txtPercent;
        TextView txtRetries;
        TextView txtTimeElapsed;
        ImageView connectionState;
        ProgressBar connectionProgress;
        ImageView selected;
        ProgressBar updateProgress;
        LinearLayout layoutUploadContainer;
        LinearLayout layoutUploadDetail;
        LinearLayout layoutUploadSummary;
    }

}
