/*
 * Lets the user browse for a firmware image, either in the app's bundled assets under "fw_bin" or
 * in the public Downloads folder, and loads it into a Memory image for flashing. selectFile lists
 * the current folder in a dialog and walks into sub-folders or up via a "<" entry until a file is
 * picked, then loadFwFile reads it on a worker thread. A ".hex" file is parsed into segments and
 * the first is chosen; any other file becomes one raw image. mStrPath, mStrFileName, fileHexToLoad
 * and mToFlash are shared state that the dialogs, the worker thread and the getters all read and
 * write, and every outcome is reported through FileSelectionListener.
 */
package com.st.STBlueDFU;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.st.DFU_OTA.IntelHex;
import com.st.DFU_OTA.Memory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class allows:
 * 1) select binary file to upload
 * 2) Load binary file to upload
 * 3) When the binary file to upload is in hex format then select the first available address segment
 * 	  or the one selected from the user
 */
public class FileSelection{

	private File mPath=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	private static final String ASSET_FWFOLDER_BASE = "fw_bin";
	private static final String FILE_TYPE_EXTENTION_BIN = ".bin";
	private static final String FILE_TYPE_EXTENTION_HEX = ".hex";
	private static final String GO_PARENT_FOLDER = "<";

	/**
	 * Folder being browsed: a path relative to the assets when loading embedded firmware, an
	 * absolute filesystem path otherwise; joined with mStrFileName by getSelectedFileFullPath.
	 */
	private String mStrPath= ASSET_FWFOLDER_BASE;
	private String mStrFileName="";
	/**
	 * Chooses the source for both listing and reading, AssetManager when true and the filesystem
	 * when false; it is fixed by the constructor.
	 */
	private boolean mLoadFromEmbedded = false;
	//POSSIBLE HEX FILE TO LOAD WITH MULTIPLE SEGMENTS
	private IntelHex fileHexToLoad = null;
	//MEMORY TO FLASH
	private Memory mToFlash = null;
	
	private Activity mActivity = null;
	private FileSelectionListener mFileEventListener = null;
	
	private File mChosenFile;
	/**
	 * Entries shown by the last selectFile dialog, built by loadFileList; outside the root folder
	 * index 0 is the GO_PARENT_FOLDER entry.
	 */
	private String [] mFileList;
	
	/**
	 * Callback order for a load is onLoadingFile, then onSelectedSegmentAddress when a hex segment
	 * is picked, then onFileLoaded. During loadFwFile the last two run on the worker thread, not
	 * the UI thread.
	 */
	public interface FileSelectionListener {
		public void onLoadingFile();
		public void onFileLoaded(boolean hasMultipleSegments, boolean fileLoaded, String messageToToast);
		public void onSelectedSegmentAddress(int selectedSegment, int address);
	}
	
	public FileSelection(Activity activity, boolean loadFwFromEmbedded) {
		mActivity = activity;
		mPath=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		mLoadFromEmbedded = loadFwFromEmbedded;
		if(mLoadFromEmbedded)
			mStrPath = ASSET_FWFOLDER_BASE;
		else	
			mStrPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
		mStrFileName = "";
	}
	
	public String getSelectedFileName() {
		return mStrFileName;
	}
	public String getSelectedFileFullPath() {
		// For example "fw_bin" and "app.bin" give "fw_bin/app.bin", which is passed as is to
		// AssetManager.open when loading embedded firmware.
		return mStrPath + "/" + mStrFileName;
	}

	public Memory getImage() {
		return mToFlash;
	}
	
	public boolean isLoadFromReources(){
		return mLoadFromEmbedded;
	}
	/**
	 * Non-null only after a hex file parsed without error; raw binaries leave it null, so this
	 * also tells whether the image carries its own segment addresses.
	 */
	public boolean isAddressFixed() {
		return fileHexToLoad != null;
	}
	public boolean isMultiSegments() {
		return isAddressFixed() && fileHexToLoad.memorySegments.size() > 1;
	}
	
	public void setFileSelectionListener(FileSelectionListener f) {
		mFileEventListener = f;
	}
	
	
	//DEFAULT CONSTRUCTOR
	public FileSelection(Activity activity) {
		this(activity,false);
	}
	
	/**
	 * Rebuilds mFileList for mStrPath; an unreadable or missing folder and an asset IOException
	 * all end up as an empty list rather than null.
	 */
	private void loadFileList(){
		String fileSelectionList[] = null;
		Boolean rootFolder = false;
		if(!mLoadFromEmbedded){

			File chosenPath = new File(mStrPath);
			
			if (chosenPath.exists()) {
				FilenameFilter filter = new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						File sel = new File(dir, filename);
						// Keeps only ".bin" files and sub-folders, so ".hex" files on storage are
						// never offered by the dialog.
						return (filename.endsWith(FILE_TYPE_EXTENTION_BIN)) || (sel.isDirectory());
					}
				};	
				fileSelectionList = chosenPath.list(filter);
				//the folder can't be read
				if (fileSelectionList == null)
					fileSelectionList = new String[0];
			}
			else {
				fileSelectionList= new String[0];
			}
			// A folder whose parent is "/" (for example "/storage") counts as the top, so no way
			// up is offered from it.
			if(chosenPath.getParent().equals("/"))
				rootFolder = true;
		}
		else{
			//Load from assets
			try {
				fileSelectionList = mActivity.getAssets().list(mStrPath);
			}
			catch (IOException e) {
				fileSelectionList= new String[0];
			}
			
			// In assets only "fw_bin" itself is the top; any deeper path such as "fw_bin/boards"
			// gets the "<" entry.
			if(mStrPath.equals(ASSET_FWFOLDER_BASE))
				rootFolder = true;
		
		}
		
		if(rootFolder){
			mFileList = new String[fileSelectionList.length];
			System.arraycopy(fileSelectionList, 0, mFileList, 0, fileSelectionList.length);
		}
		else{
			// One extra slot is reserved so the "<" entry sits first and the listed names shift by
			// one.
			mFileList = new String[fileSelectionList.length+1];
			mFileList[0] = GO_PARENT_FOLDER;
			System.arraycopy(fileSelectionList, 0, mFileList, 1, fileSelectionList.length);
		}
	}
	

	//CHOOSE FILES OPERATION
	public void loadExisting(String fileNamePath, byte [] data, int address) {
		//Use the given file name and the already loaded data
		File file = new File(fileNamePath);
		
		//SET FILE INFO
		mStrFileName = file.getName();
		// Only the name and folder are taken from the path; when data is null the previous
		// mToFlash is kept.
		mStrPath = file.getParent(); 
		if(data != null)
			mToFlash = new Memory(address, data);
	}
	public void refresh() {
		// Re-reports the current state with an empty message, without reading any file again.
		updateInfoFileLoaded("");
	}
	
	/**
	 * Rebuilds the list and shows it; picking a folder or "<" changes mStrPath and calls
	 * selectFile again, so each navigation step opens a new dialog.
	 */
	public void selectFile() {
		loadFileList();
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("Choose binary file (*" + FILE_TYPE_EXTENTION_BIN + ")");
		builder.create();
		builder.setIcon(android.R.drawable.ic_menu_upload);
		builder.setItems(mFileList, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Compared by reference, which matches because loadFileList stores the
				// GO_PARENT_FOLDER constant itself in slot 0.
				if(mFileList[which]==GO_PARENT_FOLDER){
					// Drops the last path component, e.g. "fw_bin/boards" becomes "fw_bin".
					mStrPath=mStrPath.substring(0,mStrPath.lastIndexOf("/"));
					selectFile();
				}
				else {
					mStrFileName = mFileList[which];
                    if(!mLoadFromEmbedded) {
                        // On storage the filesystem decides whether the pick is a folder to enter.
                        boolean isDirectory = new File(mStrPath,mStrFileName).isDirectory();
                        if(isDirectory){
                            mStrPath = new File(mStrPath, mStrFileName).getAbsolutePath();
                            mStrFileName = "";
                            selectFile();
                            return;
                        }
                    }
                    else if(!mStrFileName.endsWith(FILE_TYPE_EXTENTION_BIN)) {//is a folder
                        mStrPath = mStrPath + "/"+ mStrFileName;
                        mStrFileName = "";
                        selectFile();
                        return;
                    }

					loadFwFile(mStrPath,mStrFileName);
				}
			}
		});
		builder.show();
	
	}
	
	/**
	 * A null path falls back to the asset root and a null name keeps the current one. The result
	 * arrives later through the listener, not as a return value.
	 */
	public void loadFwFile(String path, String fileName) {
		if(path!=null)
			mStrPath = path;
		else
			mStrPath = ASSET_FWFOLDER_BASE;
		if(fileName!=null)
			mStrFileName = fileName;
		// Cleared before the thread starts so a failed or still-running load never shows the
		// previous image through getImage or isAddressFixed.
		fileHexToLoad = null;
		mToFlash = null;
		
		if(mFileEventListener != null)
			mFileEventListener.onLoadingFile();
		// File I/O runs off the calling thread; the fields it sets are read by the getters and by
		// updateInfoFileLoaded afterwards.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				String messageToToast = "";
				try {
					// The format is chosen by extension only: ".hex" is parsed as Intel HEX,
					// anything else is read as raw bytes.
					if(getSelectedFileFullPath().endsWith(FILE_TYPE_EXTENTION_HEX)){
						if(!mLoadFromEmbedded)
							fileHexToLoad = new IntelHex(getSelectedFileFullPath());       
						else {
							InputStream is = mActivity.getAssets().open(getSelectedFileFullPath());
							try {
								fileHexToLoad = new IntelHex(is);
							} finally {
								is.close();
							}
						}
						//AT LEAST 1 SEGMENT => SELECT THE FIRST SEGMENT TO UPLOAD
						if(fileHexToLoad.memorySegments.size() > 0)
	               			selectImageSegmentToLoad(0);
	            	}else{
	            		InputStream bin = null;
	            		if(!mLoadFromEmbedded)
	            			bin = new FileInputStream(getSelectedFileFullPath());
	            		else{
	                        bin = mActivity.getAssets().open(getSelectedFileFullPath());
	            		}
	            		try {
	            			// The buffer is sized from available(), and a Memory is created only
	            			// when one read fills the whole buffer; otherwise mToFlash stays null
	            			// and the load is reported as failed.
	            			byte[] imageToLoad = new byte[bin.available()];
	            			if (bin.available() == bin.read(imageToLoad)) {
	            				// the whole binary file was read
	            				mToFlash = new Memory(0xFFFFFFFF, imageToLoad);
	            			}
	            		} finally {
	            			bin.close();
	            		}
	            	}
	            }
	       	catch (Exception e) {
	       		// Any exception, including a parse failure, clears both images, and its message is
	       		// passed on to the listener for display.
	       		fileHexToLoad = null;
                mToFlash = null;
                messageToToast = e.getMessage();
	          }
				// Reached on success and on failure, so onFileLoaded follows every onLoadingFile.
				updateInfoFileLoaded(messageToToast);
			}
		});
		t.start();
	}
	
	/**
	 * A load counts as successful only with an image and a non-empty file name; multiSegment is
	 * set only in that case and only for hex files with more than one segment.
	 */
	private void updateInfoFileLoaded(String messageToToast) {
		boolean fileLoadOk = false;
    	boolean multiSegment = false;
    	if(mToFlash != null && mStrFileName != null && !mStrFileName.isEmpty()) {
    		fileLoadOk = true;
    		multiSegment = fileHexToLoad != null && fileHexToLoad.memorySegments.size() > 1;
    	}
    	if(mFileEventListener!=null)
    		mFileEventListener.onFileLoaded(multiSegment, fileLoadOk,messageToToast);
	}
	
	/**
	 * SELECT/SHOW SEGMENT ADDRESS SECTION
	 */
	private void selectImageSegmentToLoad(int segmentIndex) {
		// An index beyond the segment count leaves mToFlash null and fires no callback.
		mToFlash = null;
		if (segmentIndex < fileHexToLoad.memorySegments.size()) {
			mToFlash = fileHexToLoad.memorySegments.get(segmentIndex);
			if(mFileEventListener!=null && mToFlash!=null)
				mFileEventListener.onSelectedSegmentAddress(segmentIndex,mToFlash.address);
		}
	}
	
	/**
	 * Requires a parsed hex file (isAddressFixed true). Each row shows the address in hex and the
	 * size in bytes, e.g. "Address 0x8000 Size 1024".
	 */
	public void showAllSegmentsInHEXFile(View v){
		//SHOW ALL SEGMENT
		AlertDialog.Builder ad = new AlertDialog.Builder(mActivity);
       	String list[]=new String[fileHexToLoad.memorySegments.size()];
       	for(int i=0;i<list.length;i++){
       		list[i]="Address 0x"+Integer.toHexString(fileHexToLoad.memorySegments.get(i).address)+" Size "+fileHexToLoad.memorySegments.get(i).data.length;
       	}
       	ad.setTitle("Select segment to upload");
       	ad.setIcon(R.drawable.ic_drawer);
       	ad.create();
       	ad.setItems(list, new 	DialogInterface.OnClickListener() {
       		public void onClick(DialogInterface dialog, int which) {
       			// The segment is selected first so that updateInfoFileLoaded reports the newly
       			// chosen image.
       			selectImageSegmentToLoad(which);
       			updateInfoFileLoaded("");
       		}
       	});
       	ad.setInverseBackgroundForced(true);
       	ad.show();
	}
	
}
