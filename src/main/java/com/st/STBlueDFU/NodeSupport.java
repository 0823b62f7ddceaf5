/*
 * Holds per-node UI state, attached to a NodeBase's extra data through get: selection, the OTA
 * service in use, and the display strings for upload progress. updateProgressInfo reads the
 * service's state, elapsed time, sequence counts and retries, derives a remaining-time estimate,
 * smooths it, and fills the strings the adapter shows; refresh replays it from the last stored
 * percent. resetProgressInfo clears the strings and the smoothing state between uploads.
 */
package com.st.STBlueDFU;

import android.util.Log;

import com.st.BLE.NodeBase;
import com.st.DFU_OTA.DFU_OTAService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class NodeSupport {



    private boolean mSelected;
    private DFU_OTAService mOtaService;

    private String mProgressStatus;
    private String mProgress;
    private int mProgressVal;
    private String mByteSent;
    private String mPercent;
    private String mRetry;
    private String mTimeElapsed;

    private boolean mShowDetails;

    /**
     * Elapsed seconds, updated only while erasing, programming or verifying, so it stops advancing
     * once the upload ends.
     */
    private long mTimeElapsedVal;

    /**
     * Smoothed estimate for getAboutTime; zero or negative means no estimate yet.
     */
    private long mLastTimePrevision;
    /**
     * Last accepted remaining seconds, the value actually shown.
     */
    private long mLastRemain;
    /**
     * Counts down on each rejected estimate; at zero the next estimate is accepted whatever its
     * value.
     */
    private long mFailRemain;


    private static final String TAG = "NodeSupport";

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean mSelected) {
        this.mSelected = mSelected;
    }

    public DFU_OTAService getOtaService() {
        return mOtaService;
    }

    public void setOtaService(DFU_OTAService mOtaService) {
        this.mOtaService = mOtaService;
    }

    public String getProgressStatus() {
        return mProgressStatus;
    }

    public void setProgressStatus(String mProgressStatus) {
        this.mProgressStatus = mProgressStatus;
    }

    public String getProgress() {
        return mProgress;
    }

    public void setProgress(String mProgress) {
        this.mProgress = mProgress;
    }


    public int getProgressVal() {
        return mProgressVal;
    }

    public void setProgressVal(int mProgressVal) {
        this.mProgressVal = mProgressVal;
    }

    public String getByteSent() {
        return mByteSent;
    }

    public void setByteSent(String mByteSent) {
        this.mByteSent = mByteSent;
    }

    public String getPercent() {
        return mPercent;
    }

    public void setPercent(String mPercent) {
        this.mPercent = mPercent;
    }

    public String getRetry() {
        return mRetry;
    }

    public void setRetry(String mRetry) {
        this.mRetry = mRetry;
    }

    public String getTimeElapsed() {
        return mTimeElapsed;
    }

    public void setTimeElapsed(String mTimeElapsed) {
        this.mTimeElapsed = mTimeElapsed;
    }

    public boolean showDetails() {return mShowDetails; }

    public void setShowDetails(boolean mShowDetails) {this.mShowDetails = mShowDetails;}

    /**
     * mLastRemain starts at Long.MAX_VALUE so the first estimate passes the "not larger than last"
     * check.
     */
    public void resetProgressInfo() {
        mProgressStatus = "";
        mProgress = "";
        mProgressVal = 0;
        mByteSent = "";
        mPercent = "";
        mRetry = "";
        mTimeElapsed = "";
        mLastTimePrevision = -1;
        mTimeElapsedVal = 0L;
        mLastRemain = Long.MAX_VALUE;
        mFailRemain = 0L;
    }

    /**
     * progress is a fraction from 0 to 1; mOtaService must be set before calling.
     */
    public void updateProgressInfo(double progress) {

            mProgressStatus = mOtaService.getOTA_State().toCapitalize();
            // Truncated, so 0.456 becomes 45.
            mProgressVal = ((int)(progress * 100));


            if (( mOtaService.getOTA_State() == DFU_OTAService.OTA_State.PROGRAMMING) || ( mOtaService.getOTA_State() == DFU_OTAService.OTA_State.ERASING) || ( mOtaService.getOTA_State() == DFU_OTAService.OTA_State.VERIFY)){
                mTimeElapsedVal = (long)(mOtaService.getTimeElapsed() / 1000.0d);
            }


            // Remaining = elapsed / progress × (1 − progress): at 0.25 after 40 s this is 160 ×
            // 0.75 = 120 s; zero progress gives 0.
            long timeRemain = (long)((progress != 0)? (mTimeElapsedVal/progress)* (1- progress):0L);

            // Below 100 the text shows percent, retries and remaining time; at 100 it shows the
            // total time.
            if (mProgressVal < 100) {
                mProgress = mProgressVal + "%" + " (" + mOtaService.getSequenceRepeat() + ')'+ " Complete in " + getAboutRemainTime(mTimeElapsedVal, timeRemain);
            }
            else
                mProgress = "Programming Completed in " + getStrTime(mTimeElapsedVal);
            // each sequence carries 16 bytes
            mByteSent = (mOtaService.getSequencesSent() * 16) + "/" + (mOtaService.getTotalSequences() * 16);
            mPercent = mProgressVal + "%";
            mRetry = mOtaService.getSequenceRepeat()+"";
            mTimeElapsed = getElapsedRemainTime(mTimeElapsedVal, timeRemain);

    }

    /**
     * Rebuilds the strings from the stored whole percent, for example 45 becomes 0.45; skipped
     * when no service is set or it is idle.
     */
    public void refresh() {
        if ((mOtaService != null) && (mOtaService.getOTA_State() != DFU_OTAService.OTA_State.IDLE))
            updateProgressInfo(mProgressVal / 100.0);
    }



    /**
     * Smooths the estimate with heavier weight on history for larger values: a previous 400 and
     * new 336 give (400 × 63 + 336) / 64 = 399, in integer arithmetic.
     */
    private String getAboutTime(long seconds) {

        if (mLastTimePrevision > 0) {
            if (mLastTimePrevision > 300) {
                mLastTimePrevision = mLastTimePrevision * 63 + seconds;
                mLastTimePrevision = mLastTimePrevision / 64;
            }
            else if (mLastTimePrevision > 60) {
                mLastTimePrevision = mLastTimePrevision * 15 + seconds;
                mLastTimePrevision = mLastTimePrevision / 16;
            }
            else {
                mLastTimePrevision = mLastTimePrevision + seconds;
                mLastTimePrevision = mLastTimePrevision / 2;
            }

        }
        else {
            mLastTimePrevision = seconds;
        }

        String strRet;

        if (mLastTimePrevision > 300) {
            strRet = "about " + (int) Math.ceil(mLastTimePrevision / 60) + " min";
        }
        else if (mLastTimePrevision > 120)
            strRet = "about " + (mLastTimePrevision / 60) + " min " + ((int)Math.ceil((mLastTimePrevision % 60) / 10)) * 10 + " s";

        else if (mLastTimePrevision > 59)
            strRet =   (mLastTimePrevision / 60) + " min " + (mLastTimePrevision % 60) + " s";
        else
            strRet = mLastTimePrevision + " seconds";

        return strRet;

    }

    /**
     * If an estimate of 130 is accepted, elapsed 75 gives "00:01:15 / about 2 min 10 s".
     */
    public String getElapsedRemainTime(long elapsed, long remain) {
        return getStrTime(elapsed) + " / " + getAboutRemainTime(elapsed, remain);
    }

    public String getAboutRemainTime(long elapsed, long remain) {
        return getAboutRemainTime(elapsed, remain, 5L);
    }

    /**
     * Up to the threshold the result is "(calculating)" and no state changes. An estimate is
     * accepted when it is nonzero, not above the last one and within 10 % of itself, or when the
     * fail counter is zero; acceptance resets the counter to 100. With last 200, new 190 gives
     * 10/190 ≈ 0.05 and is accepted, while new 150 gives 0.33, is rejected, and 200 stays shown.
     */
    public String getAboutRemainTime(long elapsed, long remain, long calcThreshold) {

        String strRet = "(calculating)";

        if (elapsed > calcThreshold ) {
            Log.d(TAG,"mLastRemain "+mLastRemain+" - remain "+remain+" - fail "+mFailRemain);
            if ( (mLastRemain >= remain && remain != 0 && Math.abs(((double)mLastRemain - remain)/remain) < 0.10) || (mFailRemain == 0)) {
                mLastRemain = remain;
                mFailRemain = 100;
            }
            else {
                mFailRemain--;
            }

            // Over 300 s shows whole minutes rounded up, so 301 becomes 6 min.
            if (mLastRemain > 300L) {
                strRet = "about " + (int) Math.ceil(mLastRemain / 60d) + " min";
            } else if (mLastRemain > 120L)
                strRet = "about " + (mLastRemain / 60L) + " min " + ((int) Math.ceil((mLastRemain % 60) / 10)) * 10 + " s";

            else if (mLastRemain > 59L)
                strRet = (mLastRemain / 60L) + " min " + (mLastRemain % 60L) + " s";
            else
                strRet = mLastRemain + " seconds";
        }
        return strRet;

    }

    /**
     * Formats the seconds as a UTC time of day so no zone offset is added; past 24 hours it wraps,
     * so 90000 becomes 01:00:00.
     */
    public String getStrTime(long seconds) {
        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss");
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(new Date(seconds * 1000));
    }

    public NodeSupport() {
        mSelected = false;
        mOtaService =null;
    }

    /**
     * Creates and attaches a NodeSupport on first use, replacing extra data of any other type;
     * later calls return the same instance, so all callers share one state per node.
     */
    public static NodeSupport get(NodeBase n) {

        if ((n.getExtraData() == null) || !(n.getExtraData() instanceof NodeSupport)) {
            n.setExtraData(new NodeSupport());
        }

        return (NodeSupport)n.getExtraData();
    }

}
