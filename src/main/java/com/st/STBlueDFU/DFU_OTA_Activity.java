/*
 * Runs a firmware upload to one BLE node from a single screen. It finds the node by a tag taken
 * from the start intent or from saved state, rebuilds any file image chosen earlier and creates a
 * DFU_OTAService bound to that node. The upload button calls deviceUpdate with the hex base
 * address shown in the view and the two check boxes, or stops a run already in progress. Progress
 * reaches the screen through the service listener and a self-restarting 500 ms timer, and both
 * push values held in the node's NodeSupport into the views through updateInfoInView. Completion,
 * flashing errors and user stops all go through stopOTAAndCloseConnection, which shows a dialog
 * that ends the activity or retries.
 */
package com.st.STBlueDFU;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.st.BLE.Manager;
import com.st.BLE.Node;
import com.st.BLE.NodeBase;
import com.st.DFU_OTA.DFU_OTAService;
import com.st.DFU_OTA.DFU_OTA_Exception;

/**
 * Activity offering a simple user interface to upload new firmware binaries
 * to a device using the DFU OTA service.
 * <p>
 * Shows flash bounds, selected file, progress, sent bytes, retries and elapsed time.
 */
public class DFU_OTA_Activity extends AppCompatActivity {

    /**
     * Log tag, taken from the class's canonical name.
     */
    private static final String TAG = DFU_OTA_Activity.class.getCanonicalName();

    /**
     * Keys shared by getStartIntent, onSaveInstanceState and onCreate, so a fresh launch and a
     * re-created instance are decoded by the same logic.
     */
    private static final String FILE_NAME_SELECTED_TAG = "FILE_NAME_SELECTED_TAG";
    private static final String FILE_LOAD_FROM_RESOURCES_TAG = "FILE_LOAD_FROM_RESOURCES_TAG";
    private static final String FILE_BUFFER_DATA_TAG = "FILE_BUFFER_DATA_TAG";
    private static final String FILE_ADDRESS_TAG = "FILE_ADDRESS_TAG";
    private static final String NODE_TAG = "NODE_TAG";

    /**
     * Looked up by tag in onCreate and passed to every NodeSupport.get call, so progress values
     * are read and written per node.
     */
    private Node mNode;
    /**
     * Flipped by each tap on the upload container; starting true makes the detail layout the first
     * one shown while the service is programming or erasing.
     */
    private boolean showUploadDetails = true;
    private DFU_OTAService mOtaService; //! OTA service handling the programming sequence
    private FileSelection mFileSel; //! Helper class to select and load binary files

    /**
     * Only the node tag is always stored. The file path is added only when a name is selected, and
     * the image bytes, address and resource flag only when an image is also loaded; otherwise
     * onCreate falls back to address -1 and resource false. SINGLE_TOP with CLEAR_TOP makes
     * Android reuse an instance already in the task instead of stacking another copy.
     */
    public static Intent getStartIntent(Context context, NodeBase node, FileSelection fileSelection) {
        Intent intent = new Intent(context, DFU_OTA_Activity.class);

        intent.putExtra(NODE_TAG, node.getTag());
        if (fileSelection != null && fileSelection.getSelectedFileName() != null) {
            intent.putExtra(FILE_NAME_SELECTED_TAG, fileSelection.getSelectedFileFullPath());
            if (fileSelection.getImage() != null) {
                intent.putExtra(FILE_BUFFER_DATA_TAG, fileSelection.getImage().data);
                intent.putExtra(FILE_ADDRESS_TAG, fileSelection.getImage().address);
                intent.putExtra(FILE_LOAD_FROM_RESOURCES_TAG, fileSelection.isLoadFromReources());
            }
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Layout objects
     */
    private static class ViewHolder {
        final TextView flashStart;
        final TextView flashEnd;
        final TextView flashBaseAddress;

        final Button btnSelectBin;
        final TextView txtFileBin;

        final ProgressBar updateProgress;
        final Button btnUpdateAction;
        final ProgressBar fileHexLoadProgress;

        final TextView txtProgress;
        final TextView txtProgressStatus;

        final ImageView imgRefreshOtaInfo;
        final TextView txtImageSize;
        final ImageView imgRefreshSegments;

        final CheckBox chkHalfPagePadding;
        final CheckBox chkBaseAddressAlignment;

        final TextView txtBytesSent;
        final TextView txtPercent;
        final TextView txtRetries;
        final TextView txtTimeElapsed;

        final LinearLayout layoutUploadContainer;
        final LinearLayout layoutUploadSummary;
        final LinearLayout layoutUploadDetail;

        /**
         * Finds each view once in the activity's inflated content, so it must be built after
         * setContentView; before that the lookups return null.
         */
        ViewHolder(Activity v) {
            flashStart = (TextView) v.findViewById(R.id.txtFlashStart);
            flashEnd = (TextView) v.findViewById(R.id.txtFlashEnd);
            flashBaseAddress = (TextView) v.findViewById(R.id.txtFlashAddress);
            btnSelectBin = (Button) v.findViewById(R.id.btnSelectBin);
            txtFileBin = (TextView) v.findViewById(R.id.txtFileName);
            updateProgress = (ProgressBar) v.findViewById(R.id.progressBarUpload);
            btnUpdateAction = (Button) v.findViewById(R.id.btnUpload);
            fileHexLoadProgress = (ProgressBar) v.findViewById(R.id.progressBarFileLoad);
            txtProgress = (TextView) v.findViewById(R.id.textViewProgress);
            txtProgressStatus = (TextView) v.findViewById(R.id.textViewProgessStatus);
            imgRefreshOtaInfo = (ImageView) v.findViewById(R.id.imageRefreshOtaInfo);
            txtImageSize = (TextView) v.findViewById(R.id.txtBinarySize);
            imgRefreshSegments = (ImageView) v.findViewById(R.id.imageViewRefreshSegments);
            chkHalfPagePadding = (CheckBox) v.findViewById(R.id.chkHalfPagePadding);
            chkBaseAddressAlignment = (CheckBox) v.findViewById(R.id.chkBaseAddressAlign);
            txtBytesSent = (TextView) v.findViewById(R.id.txtByteSent);
            txtPercent = (TextView) v.findViewById(R.id.txtPercent);
            txtRetries = (TextView) v.findViewById(R.id.txtRetries);
            txtTimeElapsed = (TextView) v.findViewById(R.id.txtTimeElapsed);
            layoutUploadContainer = (LinearLayout) v.findViewById(R.id.layoutUploadInfo);
            layoutUploadSummary = (LinearLayout) v.findViewById(R.id.layoutUploadSummary);
            layoutUploadDetail = (LinearLayout) v.findViewById(R.id.layoutUploadDetails);
        }
    }

    /**
     * Assigned in onCreate right after the layout is set; every UI callback below reaches the
     * views through it.
     */
    private ViewHolder viewHolder;

    //! Update Ui every 500ms
    private final CountDownTimer mRefreshViewTimer = new CountDownTimer(500, 500) {
        // The tick interval equals the total duration, so onTick does no useful work and all
        // refreshing happens in onFinish.
        @Override
        public void onTick(long millisUntilFinished) {
            // nothing to do
        }

        @Override
        public void onFinish() {
            // Calls refresh on the node's NodeSupport first, so updateInfoInView reads the values
            // after that refresh.
            NodeSupport.get(mNode).refresh();
            updateInfoInView();
            // Restarting the timer from onFinish turns the one-shot 500 ms countdown into a
            // repeating refresh. Only cancel() ends the loop: in stopOTAAndCloseConnection, on a
            // refused upload and in onDestroy.
            mRefreshViewTimer.start();
        }
    };

    //! Listener for programming progress, flash parameters and errors
    private final DFU_OTAService.DFU_OTA_ProgressListener ota_progressListener = new DFU_OTAService.DFU_OTA_ProgressListener() {
        // Stores the progress value, redraws, then checks the service state in the same call, so
        // an UPGRADED state closes the session on the callback that reported the final progress.
        @Override
        public void onChangeProgress(NodeBase node, double progress) {
            NodeSupport.get(mNode).updateProgressInfo(progress);

            updateInfoInView();

            if (mOtaService.getOTA_State() == DFU_OTAService.OTA_State.UPGRADED) {
                // getTimeElapsed is divided by 1000 and truncated by the long cast, so a value of
                // 12750 is shown as 12s; the retry count is the service's sequence repeat value.
                stopOTAAndCloseConnection("Flash programming completed in " + (long)(mOtaService.getTimeElapsed() / 1000d) + "s with " + mOtaService.getSequenceRepeat() + " retries");
            }
        }

        @Override
        public void onParameterRead(NodeBase node) {
            // View updates are posted with runOnUiThread. Both the flash start and the
            // base-address field get the lower bound, so each parameter read resets the base
            // address used by upLoadFirmware. Example: a lower bound of 134217728 is shown as
            // "8000000".
            runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                  viewHolder.flashStart.setText(Long.toHexString(mOtaService.getLowerBound()).toUpperCase());
                                  viewHolder.flashEnd.setText(Long.toHexString(mOtaService.getUpperBound()).toUpperCase());
                                  viewHolder.flashBaseAddress.setText(Long.toHexString(mOtaService.getLowerBound()).toUpperCase());
                                  // mFileSel stays null until a file is selected or restored from
                                  // the intent or bundle, so the refresh is skipped before then.
                                  if (mFileSel != null) {
                                      mFileSel.refresh();
                                  }
                              }
                          }
            );
        }

        @Override
        public void onFlashingError(NodeBase node, DFU_OTAService.FlashErrorCode err) {
            Log.d(TAG, "Flashing Error " + err.toString());
            // withRetry true makes the dialog offer Close and Retry instead of a single OK.
            stopOTAAndCloseConnection("Flash programming Error " + err.toString(), true);
        }
    };

    //! Callback interface used by the file selector to notify about
    //! file loading and selected segments in a HEX file
    private FileSelection.FileSelectionListener fileSelectionCallBack = new FileSelection.FileSelectionListener() {

        @Override
        public void onLoadingFile() {
            runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                  // Hides the segment button and shows the loading spinner while
                                  // the file is read; onFileLoaded hides the spinner again.
                                  viewHolder.imgRefreshSegments.setVisibility(View.GONE);
                                  viewHolder.fileHexLoadProgress.setVisibility(View.VISIBLE);
                                  viewHolder.txtFileBin.setText("Loading... " + mFileSel.getSelectedFileName());
                              }

                          }
            );
        }

        @Override
        public void onFileLoaded(boolean multiSegments, boolean success, String messageToToast) {
            runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                  // -1 or no image at all means "no address". Any non-negative
                                  // image address wins; otherwise the flash lower bound read from
                                  // the device is used.
                                  Long baseAddress =  mFileSel.getImage() != null && mFileSel.getImage().address > -1 ?  mFileSel.getImage().address : mOtaService.getLowerBound();

                                  viewHolder.imgRefreshSegments.setVisibility(View.GONE);
                                  viewHolder.fileHexLoadProgress.setVisibility(View.GONE);
                                  // The base address is shown as uppercase hex, the same format
                                  // upLoadFirmware parses back with radix 16.
                                  viewHolder.flashBaseAddress.setText(Long.toHexString(baseAddress).toUpperCase());

                                  // Name and size are first reset to the empty state and
                                  // overwritten only on success, so a failed load leaves no value
                                  // from an earlier file.
                                  viewHolder.txtFileBin.setText("Not selected");
                                  viewHolder.txtImageSize.setText("");
                                  if (success) {
                                      viewHolder.txtFileBin.setText(mFileSel.getSelectedFileName());
                                      viewHolder.txtImageSize.setText("");
                                      // The size shown is the byte length of the loaded image
                                      // data, e.g. 65536 for a 64 KiB image.
                                      viewHolder.txtImageSize.setText("" + mFileSel.getImage().data.length);

                                      // The segment button appears only for multi-segment files;
                                      // its click passes the tapped view to
                                      // showAllSegmentsInHEXFile.
                                      if (multiSegments) {
                                          viewHolder.imgRefreshSegments.setVisibility(View.VISIBLE);
                                          viewHolder.imgRefreshSegments.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View v) {
                                                  mFileSel.showAllSegmentsInHEXFile(v);
                                              }
                                          });
                                      }
                                  } else {
                                      // On failure a message is shown through Notify only when it
                                      // is non-empty.
                                      if (!messageToToast.isEmpty()) {
                                          Notify.message(DFU_OTA_Activity.this, messageToToast);
                                      }
                                  }
                              }

                          }
            );
        }

        // Segment choices are not handled here; the base address shown changes only in
        // onFileLoaded and onParameterRead.
        @Override
        public void onSelectedSegmentAddress(int idx, int address) {

        }
    };

    //region FIRMWARE_UPDATE_HELPER
    private synchronized void updateInfoInView() {

        // synchronized covers only the posting of this Runnable; the view writes run later on the
        // UI thread. Called from both the refresh timer and onChangeProgress.
        runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                              // Every displayed value comes from the node's NodeSupport, which
                              // onChangeProgress and the timer's refresh keep up to date.
                              NodeSupport support = NodeSupport.get(mNode);

                              viewHolder.updateProgress.setProgress(support.getProgressVal());
                              viewHolder.txtProgressStatus.setText(support.getProgressStatus());
                              viewHolder.txtProgress.setText(support.getProgress());

                              viewHolder.txtBytesSent.setText(support.getByteSent());
                              viewHolder.txtPercent.setText(support.getPercent());
                              viewHolder.txtRetries.setText(support.getRetry());
                              viewHolder.txtTimeElapsed.setText(support.getTimeElapsed());
                          }
                      }
        );

    }


    /**
     * Work is posted to the UI thread because the service callbacks call this too. The timer is
     * cancelled first so no further refresh runs, then the button label is reset and programming
     * is stopped before the dialog is built.
     */
    private void stopOTAAndCloseConnection(String message, boolean withRetry) {

        runOnUiThread(new Runnable() {
                          @Override
                          public void run() {

                              mRefreshViewTimer.cancel();
                              viewHolder.btnUpdateAction.setText("Upgrade device");

                              mOtaService.stopProgramming();

                              AlertDialog.Builder alert = new AlertDialog.Builder(DFU_OTA_Activity.this);

                              alert.setTitle("DFU OTA Message")
                                      .setMessage(message)
                                      .setIcon(android.R.drawable.ic_dialog_alert);

                              // With retry, Close finishes with RESULT_OK and Retry runs
                              // upLoadFirmware again in this same activity; without retry, the
                              // only button is OK, which finishes.
                              if (withRetry) {
                                  alert.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                              public void onClick(DialogInterface dialog, int which) {
                                                  setResult(Activity.RESULT_OK);
                                                  DFU_OTA_Activity.this.finish();
                                              }
                                          }
                                  ).setNegativeButton("Retry", new DialogInterface.OnClickListener() {
                                              public void onClick(DialogInterface dialog, int which) {
                                                  upLoadFirmware();
                                              }
                                          }
                                  );
                              } else
                                  alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                              public void onClick(DialogInterface dialog, int which) {
                                                  setResult(Activity.RESULT_OK);
                                                  DFU_OTA_Activity.this.finish();
                                              }
                                          }
                                  );
                              alert.show();
                          }
                      }
        );
    }

    /**
     * One-argument form used for completion and user stops: the dialog has only an OK button.
     */
    private void stopOTAAndCloseConnection(String message) {
        stopOTAAndCloseConnection(message, false);
    }

    /**
     * When a confirmation dialog was shown, returns false and leaves the choice to its Yes button;
     * otherwise sets RESULT_OK and finishes before calling the superclass.
     */
    @Override
    public boolean onNavigateUp() {
        if (askCloseActivity())
            return false;

        setResult(Activity.RESULT_OK);
        finish();
        return super.onNavigateUp();
    }

    @Override
    public void onBackPressed() {

        // Same guard as onNavigateUp: while programming, back only opens the confirmation dialog.
        if (askCloseActivity())
            return;

        setResult(Activity.RESULT_OK);
        super.onBackPressed();
    }

    /**
     * Don't allow to leave during firmware programming without confirmation
     *
     * @return true if the user has been asked to confirm closing
     */
    private boolean askCloseActivity() {
        boolean asked = false;
        // Only the PROGRAMMING state triggers the prompt; in every other state the caller goes
        // ahead and leaves at once.
        if (mOtaService.getOTA_State() == DFU_OTAService.OTA_State.PROGRAMMING) {
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Closing Activity")
                    .setMessage("Are you sure you want to close this activity and abort device flashing?")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        // Yes stops programming before finishing with RESULT_OK; No has a null
                        // listener, so it only dismisses the dialog and the upload goes on.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mOtaService.stopProgramming();
                            DFU_OTA_Activity.this.setResult(Activity.RESULT_OK);
                            DFU_OTA_Activity.this.finish();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();
            asked = true;
        }
        return asked;
    }

    /**
     * Shows exactly one of the summary and detail layouts while the service is PROGRAMMING or
     * ERASING, and hides both in any other state. Called at the end of upLoadFirmware and on
     * container taps, so the state at that moment decides what is visible.
     */
    private void viewUploadInfo(boolean showDetail) {

        if ((mOtaService.getOTA_State() == DFU_OTAService.OTA_State.PROGRAMMING)
         || (mOtaService.getOTA_State() == DFU_OTAService.OTA_State.ERASING)){
            if (showDetail) {
                viewHolder.layoutUploadDetail.setVisibility(View.VISIBLE);
                viewHolder.layoutUploadSummary.setVisibility(View.GONE);
            } else {
                viewHolder.layoutUploadSummary.setVisibility(View.VISIBLE);
                viewHolder.layoutUploadDetail.setVisibility(View.GONE);
            }
        } else {
            viewHolder.layoutUploadSummary.setVisibility(View.GONE);
            viewHolder.layoutUploadDetail.setVisibility(View.GONE);
        }
    }
    //! endregion FIRMWARE_UPDATE_HELPER


    /**
     * User Interface initialization
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String nodeTag = null;
        // A fresh launch reads the intent; a re-creation reads the bundle written by
        // onSaveInstanceState. Both paths rebuild a FileSelection only when a non-empty path was
        // stored, using address -1 and resource false when the image extras are absent.
        if (savedInstanceState == null) {
            nodeTag = getIntent().getStringExtra(NODE_TAG);
            if ((getIntent().getStringExtra(FILE_NAME_SELECTED_TAG) != null) && (!getIntent().getStringExtra(FILE_NAME_SELECTED_TAG).isEmpty())) {
                mFileSel = new FileSelection(this, getIntent().getBooleanExtra(FILE_LOAD_FROM_RESOURCES_TAG, false));
                mFileSel.setFileSelectionListener(fileSelectionCallBack);
                mFileSel.loadExisting(getIntent().getStringExtra(FILE_NAME_SELECTED_TAG), getIntent().getByteArrayExtra(FILE_BUFFER_DATA_TAG), getIntent().getIntExtra(FILE_ADDRESS_TAG,-1));
            }
        } else {
            nodeTag = savedInstanceState.getString(NODE_TAG);
            if ((savedInstanceState.getString(FILE_NAME_SELECTED_TAG) != null) && (!savedInstanceState.getString(FILE_NAME_SELECTED_TAG).isEmpty())) {
                mFileSel = new FileSelection(this, savedInstanceState.getBoolean(FILE_LOAD_FROM_RESOURCES_TAG, false));
                mFileSel.setFileSelectionListener(fileSelectionCallBack);
                mFileSel.loadExisting(savedInstanceState.getString(FILE_NAME_SELECTED_TAG), savedInstanceState.getByteArray(FILE_BUFFER_DATA_TAG), savedInstanceState.getInt(FILE_ADDRESS_TAG, -1));
            }
        }

        // The node is looked up by tag in the shared Manager instance and cast to Node.
        mNode = (Node) Manager.getSharedInstance().getNodeWithTag(nodeTag);

        setContentView(R.layout.activity_ota);

        // Built right after setContentView because its lookups need the inflated layout.
        viewHolder = new ViewHolder(this);

        viewHolder.updateProgress.setProgress(0);

        // One button both starts and stops: in IDLE or ERROR it uploads, and in any other state it
        // stops through the single-OK dialog.
        viewHolder.btnUpdateAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((mOtaService.getOTA_State() == DFU_OTAService.OTA_State.IDLE) ||
                        (mOtaService.getOTA_State() == DFU_OTAService.OTA_State.ERROR)) {
                    upLoadFirmware();
                } else {
                    stopOTAAndCloseConnection("Upgrade stopped by User");
                }
            }
        });

        // Clears name, size and progress text before selectFile replaces the current FileSelection
        // with a new one.
        viewHolder.btnSelectBin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                viewHolder.txtFileBin.setText("Not selected");
                viewHolder.txtImageSize.setText("");
                viewHolder.txtProgress.setText("");
                selectFile();
            }

        });

        // Re-reading the flash parameters is allowed only in IDLE or ERROR; the values arrive
        // through onParameterRead.
        viewHolder.imgRefreshOtaInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((mOtaService.getOTA_State() == DFU_OTAService.OTA_State.IDLE) ||
                        (mOtaService.getOTA_State() == DFU_OTAService.OTA_State.ERROR)) {
                    mOtaService.readImageParam();
                }
            }
        });

        // Each tap switches between the detail and summary views, which viewUploadInfo shows only
        // while programming or erasing.
        viewHolder.layoutUploadContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUploadDetails = !showUploadDetails;
                viewUploadInfo(showUploadDetails);
            }
        });

        // The service is created after all listeners are wired, and the same instance is
        // registered with the node's NodeSupport.
        mOtaService = new DFU_OTAService(mNode, ota_progressListener);
        NodeSupport.get(mNode).setOtaService(mOtaService);



    }

    /**
     * Adds no items but returns true, which tells Android to display the options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Skipped when no node matched the tag. A null friendly name falls back to a placeholder
        // title, and the subtitle shows the node tag.
        if (mNode != null) {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
            actionBar.setIcon(R.mipmap.ic_bluetooth_connected_ota_white_toolbar);
            actionBar.setTitle((mNode.getFriendlyName() == null) ? "Unknown Device Name" : mNode.getFriendlyName());
            actionBar.setSubtitle(mNode.getTag());
        }


    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled first so onFinish cannot restart it, then any programming is
        // stopped; the null check covers a service that was never created.
        mRefreshViewTimer.cancel();
        if (mOtaService != null) {
            mOtaService.stopProgramming();
        }

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Mirrors getStartIntent: the path is saved only if a name is selected, and the image
        // fields only if an image exists, so onCreate's defaults apply otherwise.
        savedInstanceState.putString(NODE_TAG, mNode.getTag());
        if ((mFileSel != null) && (mFileSel.getSelectedFileName() != null)) {
            savedInstanceState.putString(FILE_NAME_SELECTED_TAG, mFileSel.getSelectedFileFullPath());
            if (mFileSel.getImage() != null) {
                savedInstanceState.putByteArray(FILE_BUFFER_DATA_TAG, mFileSel.getImage().data);
                savedInstanceState.putInt(FILE_ADDRESS_TAG, mFileSel.getImage().address);
                savedInstanceState.putBoolean(FILE_LOAD_FROM_RESOURCES_TAG, mFileSel.isLoadFromReources());
            }
        }

        super.onSaveInstanceState(savedInstanceState);
    }


    /**
     * Clears the statistics and relabels the button, then checks in order: a selected file, the
     * base address, a loaded image. Each failure path resets the label through
     * notifyUploadFailMessage.
     */
    private void upLoadFirmware() {

        viewHolder.txtProgress.setText("");
        viewHolder.txtBytesSent.setText("");
        viewHolder.txtPercent.setText("");
        viewHolder.txtRetries.setText("");
        viewHolder.txtTimeElapsed.setText("");

        viewHolder.btnUpdateAction.setText("Stop Upgrade");
        if (mFileSel != null && mFileSel.getSelectedFileName() != null) {

            Long baseAddr;
            try {
                // Parsed as hex from the displayed field, e.g. "8000000" gives 134217728; text
                // that does not parse, such as an empty field, becomes -1 and is passed to
                // deviceUpdate as is.
                baseAddr = Long.parseLong(viewHolder.flashBaseAddress.getText().toString(), 16);
            } catch (NumberFormatException n) {
                baseAddr = -1L;
            }

            if (mFileSel.getImage() != null) {
                try {
                    // The timer starts before deviceUpdate so refreshes run during the upload; if
                    // deviceUpdate throws, the timer is cancelled and the exception message is
                    // shown.
                    mRefreshViewTimer.start();
                    mOtaService.deviceUpdate(baseAddr, mFileSel.getImage().data, viewHolder.chkHalfPagePadding.isChecked(), viewHolder.chkBaseAddressAlignment.isChecked());
                } catch (DFU_OTA_Exception otaException) {
                    mRefreshViewTimer.cancel();
                    notifyUploadFailMessage(otaException.getMessage());
                }
            } else {
                notifyUploadFailMessage("Invalid segment selected");
            }

        } else {
            notifyUploadFailMessage("Select a file to load");
        }

        // Runs on every path, so the upload layouts match whatever state the service is in after
        // the attempt.
        viewUploadInfo(showUploadDetails);
    }

    /**
     * Resets the button label and shows the message only when it is non-empty.
     */
    private void notifyUploadFailMessage(String message) {
        viewHolder.btnUpdateAction.setText("Upgrade");
        if (!message.isEmpty()) {
            Notify.message(this, message);
        }
    }

    private void selectFile() {
        // Replaces any earlier FileSelection and registers the same callback before selection
        // starts, so load events reach onLoadingFile and onFileLoaded.
        mFileSel = new FileSelection(this);
        mFileSel.setFileSelectionListener(fileSelectionCallBack);
        mFileSel.selectFile();
    }
}
