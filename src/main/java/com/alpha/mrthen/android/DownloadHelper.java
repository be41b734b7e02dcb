/*
 * Drives the expansion file lifecycle for MainActivity. It checks that each listed archive exists
 * at its recorded size and starts the downloader service if not; otherwise it CRC-verifies the
 * archives, and it can also extract them into the app's private resources folder. Download state
 * and progress arrive through the IDownloaderClient callbacks once the stub is connected.
 * Verification and extraction each run on an AsyncTask whose UI-thread callbacks report through
 * updateStatus and updateProgress, which cast the context to MainActivity, so the context must be
 * one. Finished extractions are recorded in shared preferences for isNeedCheckOBB and later runs,
 * and onDestroy raises flags the background loops poll to stop early.
 */
package com.alpha.mrthen.android;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Messenger;
import android.os.SystemClock;
import android.util.Log;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.rennono.lib.android.util.zip.ZipFile;
import com.rennono.lib.android.util.zip.ZipFileListener;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * Acts as the downloader client, so the service reports state and progress back here through the
 * stub made in createStub.
 */
public class DownloadHelper implements IDownloaderClient {
    //obb version
    private static final XAPKFile[] xAPKS = {
            new XAPKFile(
                    true,
                    399,
                    623257553L
            )
    };
    /**
     * Weight of each new speed sample in the moving average behind the verification time estimate;
     * at 0.005 the average changes very slowly.
     */
    private static final float SMOOTHING_FACTOR = 0.005f;
    protected static final String LOG_TAG = "MLogger debug";

    /**
     * Status types are the first argument to MainActivity.updateStatus; the second argument's
     * meaning depends on the type, and for the download type it is the raw downloader state.
     */
    protected static final int UPDATE_STATUS_TYPE_NONE = 0,
            UPDATE_STATUS_TYPE_DOWNLOAD = 1,
            UPDATE_STATUS_TYPE_VERIFY = 2,
            UPDATE_STATUS_TYPE_UNZIP = 3,
            UPDATE_STATUS_TYPE_DONE = 4;
    protected static final int TEXT_ID_VERIFY_DOING = 1,
            TEXT_ID_VERIFY_SUCCESS = 2,
            TEXT_ID_VERIFY_FAIL = 3;
    /**
     * These share values 1 to 3 with the verify IDs, so only the status type sent with them tells
     * them apart.
     */
    protected static final int TEXT_ID_UNZIP_DOING = 1,
            TEXT_ID_UNZIP_SUCCESS = 2,
            TEXT_ID_UNZIP_FAIL = 3;

    protected Context mContext;
    //unzip
    protected boolean mIsStopUnzip = false;
    /**
     * Null until createStub runs; onStart and onStop do nothing while it is null.
     */
    protected IStub mDownloaderClientStub;
    /**
     * Raised by onDestroy and checked after each read chunk during verification.
     */
    private boolean mCancelValidation;
    //download
    protected IDownloaderService mRemoteService;
    /**
     * Last downloader state seen; setState compares against it, so a repeated state sends no
     * second status update.
     */
    protected int mState;

    public DownloadHelper(Context context) {
        mContext = context;
    }

    public MainActivity getMainActivity() {
        return (MainActivity) mContext;
    }

    public void createStub() {
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, DownloaderService.class);
    }

    private void setState(int newState) {
        if (mState != newState) {
            mState = newState;
            updateStatus(UPDATE_STATUS_TYPE_DOWNLOAD, mState);
        }
    }

    /**
     * Returns false at the first listed file that is missing or whose size differs from its
     * recorded size, and true only when all of them match.
     */
    boolean expansionFilesDelivered() {
        for (XAPKFile xf : xAPKS) {
            String fileName = Helpers.getExpansionAPKFileName(mContext, xf.mIsMain, xf.mFileVersion);
            Log.i("LVLDL", "--------------- obb: expansionFilesDelivered " + fileName);
            if (!Helpers.doesFileExist(mContext, fileName, xf.mFileSize, false)) return false;
        }
        return true;
    }

    /**
     * Success moves the UI to the done status through startGame; failure shows the verify-fail
     * text.
     */
    void validateXAPKZipFiles() {
        AsyncTask<Object, DownloadProgressInfo, Boolean> validationTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>() {

            @Override
            protected void onPreExecute() {
                updateStatus(UPDATE_STATUS_TYPE_VERIFY, TEXT_ID_VERIFY_DOING);
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                for (XAPKFile xf : xAPKS) {
                    String fileName = Helpers.getExpansionAPKFileName(mContext, xf.mIsMain, xf.mFileVersion);
                    if (!Helpers.doesFileExist(mContext, fileName, xf.mFileSize, false)) {
                        return false;
                    }
                    // The helper returns only a bare file name, so it is turned into a full
                    // storage path that ZipResourceFile can open.
                    fileName = Helpers.generateSaveFileName(mContext, fileName);
                    ZipResourceFile zrf;
                    // One 256 KB buffer is reused for every entry of the archive, and each read
                    // takes at most this many bytes.
                    byte[] buf = new byte[1024 * 256];
                    try {
                        zrf = new ZipResourceFile(fileName);
                        ZipResourceFile.ZipEntryRO[] entries = zrf.getAllEntries();
                        /**
                         * First calculate the total compressed length
                         */
                        long totalCompressedLength = 0;
                        for (ZipResourceFile.ZipEntryRO entry : entries) {
                            totalCompressedLength += entry.mCompressedLength;
                        }
                        float averageVerifySpeed = 0;
                        long totalBytesRemaining = totalCompressedLength;
                        long timeRemaining;
                        /**
                         * Then calculate a CRC for every file in the
                         * Zip file, comparing it to what is stored in
                         * the Zip directory. Note that for compressed
                         * Zip files we must extract the contents to
                         * do this comparison.
                         */
                        for (ZipResourceFile.ZipEntryRO entry : entries) {
                            // Entries whose stored CRC is -1 are skipped and not checked.
                            if (-1 != entry.mCRC32) {
                                long length = entry.mUncompressedLength;
                                CRC32 crc = new CRC32();
                                DataInputStream dis = null;
                                try {
                                    InputStream entryStream = zrf.getInputStream(entry.mFileName);
                                    if (entryStream == null) {
                                        return false;
                                    }
                                    dis = new DataInputStream(entryStream);
                                    long startTime = SystemClock.uptimeMillis();
                                    // Reads the entry's uncompressed bytes in chunks; e.g. a 600
                                    // KB entry is read as 256 KB, 256 KB and 88 KB, each fed into
                                    // the CRC.
                                    while (length > 0) {
                                        int seek = (int) (length > buf.length ? buf.length : length);
                                        dis.readFully(buf, 0, seek);
                                        crc.update(buf, 0, seek);
                                        length -= seek;
                                        long currentTime = SystemClock.uptimeMillis();
                                        long timePassed = currentTime - startTime;
                                        // A chunk that ends within the same millisecond yields no
                                        // speed sample, and its bytes are not subtracted from
                                        // totalBytesRemaining either.
                                        if (timePassed > 0) {
                                            // Speed is bytes per millisecond; e.g. 262144 bytes in
                                            // 50 ms gives about 5243, which is then blended into
                                            // the running average at weight 0.005.
                                            float currentSpeedSample = (float) seek / (float) timePassed;
                                            if (0 != averageVerifySpeed) {
                                                averageVerifySpeed = SMOOTHING_FACTOR * currentSpeedSample + (1 - SMOOTHING_FACTOR) * averageVerifySpeed;
                                            } else {
                                                averageVerifySpeed = currentSpeedSample;
                                            }
                                            totalBytesRemaining -= seek;
                                            // The estimate is in milliseconds: remaining bytes
                                            // divided by bytes per millisecond.
                                            timeRemaining = (long) (totalBytesRemaining / averageVerifySpeed);
                                            this.publishProgress(new DownloadProgressInfo(
                                                    totalCompressedLength,
                                                    totalCompressedLength - totalBytesRemaining,
                                                    timeRemaining,
                                                    averageVerifySpeed
                                            ));
                                        }
                                        // Resetting the start time makes each sample measure only
                                        // the latest chunk.
                                        startTime = currentTime;
                                        // Cancellation ends the task at once with a true result.
                                        if (mCancelValidation) return true;
                                    }
                                    // One mismatching entry fails the whole validation.
                                    if (crc.getValue() != entry.mCRC32) {
                                        Log.e("LVLDL", "CRC does not match for entry: "
                                                + entry.mFileName);
                                        Log.e("LVLDL", "In file: " + entry.getZipFileName());
                                        return false;
                                    }
                                } finally {
                                    // Closing in finally also releases the stream on the early
                                    // returns inside the read loop.
                                    if (null != dis) {
                                        dis.close();
                                    }
                                }
                            }
                        }
                    } catch (IOException e) {
                        // Any failure to open or read the archive counts as a failed validation.
                        e.printStackTrace();
                        return false;
                    }
                }
                return true;
            }

            @Override
            protected void onProgressUpdate(DownloadProgressInfo... values) {
                // Verification progress goes through the download progress path, so the UI shows
                // it as bytes done out of a total.
                onDownloadProgress(values[0]);
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    updateStatus(UPDATE_STATUS_TYPE_VERIFY, TEXT_ID_VERIFY_SUCCESS);
                    Log.i("LVLDL", "--------------- obb: validateXAPKZipFiles onPostExecute start game");
                    startGame();
                } else {
                    Log.i("LVLDL", "--------------- obb: validateXAPKZipFiles onPostExecute fail");
                    updateStatus(UPDATE_STATUS_TYPE_VERIFY, TEXT_ID_VERIFY_FAIL);
                }
                super.onPostExecute(result);
            }
        };

        // doInBackground never reads this argument.
        validationTask.execute(new Object());
    }

    /**
     * Sends a bare fraction with zero byte counts, as used for extraction progress where no byte
     * totals exist.
     */
    public void updateProgressUI(float progress) {
        this.updateProgress(progress, 0, 0);
    }

    /**
     * When files are missing, a notification intent is built to relaunch this activity with the
     * same action and categories, and the downloader library is asked to start the service; when
     * all are present, it goes straight to CRC validation.
     */
    public void startCheck() {
        if (!expansionFilesDelivered()) {
            try {
                Intent launchIntent = getMainActivity().getIntent();
                Intent intentToLaunchThisActivityFromNotification =
                        new Intent(mContext, getMainActivity().getClass());
                // NEW_TASK with CLEAR_TOP makes a tap on the download notification return to this
                // activity rather than stacking another copy above it.
                intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());
                if (launchIntent.getCategories() != null) {
                    for (String category : launchIntent.getCategories()) {
                        intentToLaunchThisActivityFromNotification.addCategory(category);
                    }
                }
                Log.i("LVLDL", "--------------- obb: startCheck 1");
                PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0,
                        intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);
                Log.i("LVLDL", "--------------- obb: startCheck 2");
                int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(mContext,
                        pendingIntent, DownloaderService.class);
                Log.i("LVLDL", "--------------- obb: startCheck 3");
                if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                    Log.i("LVLDL", "--------------- obb: startCheck 4");
                    // The stub is created only when a download is required; it connects to the
                    // service only once onStart runs after this.
                    createStub();
                } else {
                    // When the library reports no download is required, nothing further happens
                    // here: no stub is created and no validation is started.
                    Log.i("LVLDL", "--------------- obb: startCheck 5");
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(LOG_TAG, "Cannot find own package! MAYDAY!");
                e.printStackTrace();
            }
        } else {
            Log.i("LVLDL", "--------------- obb: startCheck validateXAPKZipFiles");
            validateXAPKZipFiles();
        }
    }

    /**
     * Paired with onStop to follow the activity lifecycle; both are no-ops before a stub exists.
     */
    public void onStart() {
        if (null != mDownloaderClientStub) {
            Log.i("LVLDL", "--------------- obb: onStart 1");
            mDownloaderClientStub.connect(mContext);
        }
    }

    public void onStop() {
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(mContext);
        }
    }

    /**
     * Only raises stop flags; running tasks notice them at their next check and end on their own.
     */
    public void onDestroy() {
        mCancelValidation = true;
        mIsStopUnzip = true;
    }

    @Override
    public void onServiceConnected(Messenger m) {
        // Wraps the service's messenger in a proxy, then gives the service this client's messenger
        // so state and progress callbacks reach this object.
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        Log.i("LVLDL", "--------------- obb: onDownloadStateChanged " + newState);
        // setState first forwards the raw state to the UI as a download status.
        setState(newState);
        switch (newState) {
            // Only the completed state triggers extra action, a restart of the game.
            case IDownloaderClient.STATE_COMPLETED:
                MainActivity.restartGame();
                break;
        }
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        // Fraction of bytes done, e.g. 311628776 of 623257553 gives about 0.5; the 1.0 factor
        // forces double division before narrowing to float.
        float progressValue = (float) (1.0 * progress.mOverallProgress / progress.mOverallTotal);
        this.updateProgress(progressValue, progress.mOverallProgress, progress.mOverallTotal);
    }

    /**
     * Archives already recorded as unzipped are skipped, and progress is reported as a single 0 to
     * 1 bar across all archives.
     */
    void unzipXAPKZipFiles() {
        AsyncTask<Object, Float, Boolean> unzipTask = new AsyncTask<Object, Float, Boolean>() {
            @Override
            protected void onPreExecute() {
                updateProgress(0, 0, 0);
                updateStatus(UPDATE_STATUS_TYPE_UNZIP, TEXT_ID_UNZIP_DOING);
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                // The context is the execute argument, which is mContext.
                Context context = (Context) params[0];
                String rootPath = getResourcesRootPath();
                int count = 0;
                // Each archive owns an equal share of the bar: 1.0 with one archive, 0.5 each with
                // two.
                final float itemProgressScale = 1f / xAPKS.length;
                for (XAPKFile xf : xAPKS) {
                    float startProgress = itemProgressScale * count;
                    // An archive already unzipped moves the bar straight to the end of its share.
                    if (isUnzipedOBB(xf.mIsMain, xf.mFileVersion)) {
                        publishProgress(startProgress + itemProgressScale, (float) ++count);
                    } else {// unzip
                        // The archive is opened from the shared-storage obb folder for this
                        // package, using the standard expansion file name.
                        String fileName = getOBBRootPath() + Helpers.getExpansionAPKFileName(context, xf.mIsMain, xf.mFileVersion);
                        ZipFile zipFile = new ZipFile(fileName);
                        zipFile.setListener(new ZipFileListener() {
                            @Override
                            public void unzipStart(long totalSize) {
                            }

                            @Override
                            public void unzipProgress(long totalSize, long unzipedSize) {
                                // Maps an archive's own progress into its share; e.g. with two
                                // archives, the second at 40% gives 0.5 + 0.5 * 0.4 = 0.7.
                                float currentProgress = (float) (startProgress + itemProgressScale * (1.0 * unzipedSize / totalSize));
                                publishProgress(currentProgress);
                            }

                            @Override
                            public void unzipEnd(int result) {
                            }

                            @Override
                            public boolean isInterruptUnzip() {
                                // Lets onDestroy abort extraction through the stop flag.
                                return mIsStopUnzip;
                            }
                        });
                        // A non-zero result ends the task with false before the archive is
                        // recorded, so it is not marked as unzipped.
                        int nResult = zipFile.unzipFile(rootPath);
                        count += 1;
                        if (nResult != 0) {
                            return false;
                        }
                        // Recorded only after a zero result; isNeedCheckOBB and later runs read
                        // this key.
                        saveUnzipedOBBConfig(xf.mIsMain, xf.mFileVersion);
                        // Moves the bar to the end of this archive's share only when more archives
                        // follow; after the last archive no such update is sent.
                        if (count < xAPKS.length) {
                            publishProgress(startProgress + itemProgressScale, (float) (count + 1));
                        }
                    }
                }
                return true;
            }

            @Override
            protected void onProgressUpdate(Float... values) {
                // Only values[0] is used, so the count that is sometimes published alongside it
                // has no effect on the UI.
                updateProgressUI(values[0]);
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Success sends no status here; only failure is reported.
                if (!result) {
                    updateStatus(UPDATE_STATUS_TYPE_UNZIP, TEXT_ID_UNZIP_FAIL);
                }
                super.onPostExecute(result);
            }
        };

        unzipTask.execute(mContext);
    }

    public String getResourcesRootPath() {
        // Extraction target inside internal app storage, ending with a separator so that entry
        // paths can be appended.
        return mContext.getFilesDir().getAbsolutePath() + File.separator + "resources" + File.separator;
    }

    public String getOBBRootPath() {
        // Builds the shared-storage path Android/obb/<package>/ where expansion files are placed.
        String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator + "obb" + File.separator;
        return (rootPath + mContext.getPackageName() + File.separator);
    }

    public SharedPreferences getOBBUnzipSharedPreferences() {
        // Private preferences file that holds one boolean per extracted archive.
        return mContext.getSharedPreferences("obb_unzip", Context.MODE_PRIVATE);
    }

    public String getKeyOfOBBConfig(boolean isMain, int fileVersion) {
        // Key example: a main file of version 399 gives "main_399", and a patch of that version
        // gives "patch_399".
        return (isMain ? "main_" : "patch_") + fileVersion;
    }

    public boolean isUnzipedOBB(boolean isMain, int fileVersion) {
        SharedPreferences sp = getOBBUnzipSharedPreferences();
        return sp.getBoolean(getKeyOfOBBConfig(isMain, fileVersion), false);
    }

    public void saveUnzipedOBBConfig(boolean isMain, int fileVersion) {
        SharedPreferences sp = getOBBUnzipSharedPreferences();
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(getKeyOfOBBConfig(isMain, fileVersion), true);
        // commit writes synchronously, so the flag is stored before the task goes on to the next
        // archive.
        editor.commit();
    }

    public void updateStatus(int type, int textId) {
        getMainActivity().updateStatus(type, textId);
    }

    public void updateProgress(float progress, long overallProgress, long overallTotal) {
        getMainActivity().updateProgress(progress, overallProgress, overallTotal);
    }

    public void startGame() {
        // Starting the game here only means sending MainActivity the done status, with text id 0.
        updateStatus(UPDATE_STATUS_TYPE_DONE, 0);
    }

    /**
     * Returns false when no archives are listed, and otherwise true if any listed archive lacks
     * its unzipped flag; it consults only preferences, not the files themselves.
     */
    public boolean isNeedCheckOBB() {
        if (xAPKS.length <= 0) {
            return false;
        }
        for (XAPKFile xf : xAPKS) {
            if (!isUnzipedOBB(xf.mIsMain, xf.mFileVersion)) {
                return true;
            }
        }
        return false;
    }

    /**
     * One expected expansion file: main or patch, its version code, and the exact size in bytes
     * used by the existence checks.
     */
    private static class XAPKFile {
        public final boolean mIsMain;
        public final int mFileVersion;
        public final long mFileSize;

        XAPKFile(boolean isMain, int fileVersion, long fileSize) {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
        }
    }
}
