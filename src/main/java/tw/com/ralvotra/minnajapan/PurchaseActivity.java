/*
 * Lists the course's units from the adapter's product IDs and turns each row's button press into
 * deleting the unit's file, cancelling its download or starting one. Each download runs on its own
 * thread and is kept in mMapOfDownloads under its product ID. Entries are added and removed only
 * on the main thread: a finished thread posts back through runOnUiThread to drop its own entry,
 * report a failure and redraw the list. onRenewButtonCellView consults the same map, so a row
 * rebuilt while its unit downloads shows the progress bar.
 */
package tw.com.ralvotra.minnajapan;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;

import tw.com.ralvotra.utility.FileUtility;

/**
 * Launcher screen: lists the course's units, and downloads, cancels or deletes a unit's video
 * from its row's button.
 */
public class PurchaseActivity extends ListActivity implements PurchaseListAdapter.PurchaseButtonPressedListener {

    private PurchaseListAdapter mAdapter;
    /**
     * Running downloads by product ID, read and changed on the main thread only.
     */
    private HashMap<String, Download> mMapOfDownloads = new HashMap<String, Download>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is passed as both the context and the button listener.
        mAdapter = new PurchaseListAdapter(this, this);
        for (String productID : mAdapter.getArrayOfProductIDs()) {
            // Every row starts with an item holding only its ID, so mSkuDetails is null.
            mAdapter.addPurchaseItem(productID, new PurchaseItem(productID));
        }
        setListAdapter(mAdapter);
    }

    @Override
    public void onPurchaseButtonPressed(final PurchaseItem aPurchaseItem) {
        // A purchase press gives the same not-available toast as an unpriced row.
        onUnpricedButtonPressed();
    }

    @Override
    public void onUnpricedButtonPressed() {
        Toast.makeText(this, R.string.item_not_available, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDownloadOrDeleteButtonPressed(final PurchaseItem aPurchaseItem, View clickedView) {
        // Same file name as getView: the text after the last dot of the ID plus ".mp4".
        String fileName = aPurchaseItem.mProductID.substring(aPurchaseItem.mProductID.lastIndexOf(".") + 1) + ".mp4";
        File file = new File(StorageHelper.getAppStoragePath(this) + fileName);
        // Removing first means a cancel already drops the entry, and a start puts a fresh one
        // back.
        Download download = mMapOfDownloads.remove(aPurchaseItem.mProductID);
        // A file on disk wins, so the press deletes it; otherwise a running download is cancelled;
        // otherwise one starts.
        if (FileUtility.isFileExist(file.getPath())) {
            file.delete();
        } else if (download != null) {
            download.cancel();
        } else {
            download = new Download(aPurchaseItem.mProductID, file);
            mMapOfDownloads.put(aPurchaseItem.mProductID, download);
            download.start();
        }
        // Redraws the rows so each button reflects the new file and download state.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onRenewButtonCellView(final PurchaseItem aPurchaseItem, View newCellView) {
        // False leaves the cell as the adapter built it.
        if (!mMapOfDownloads.containsKey(aPurchaseItem.mProductID))
            return false;
        newCellView.findViewById(R.id.progress_downloading).setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Fetches one unit into a temporary file beside its own, renamed to the unit's file name only
     * when complete, so that a file under that name is always a whole unit.
     */
    private class Download extends Thread {
        private final String mProductID;
        private final File mFile;
        private final File mTempFile;
        private final String mUrl;
        /**
         * Volatile because cancel sets it on the main thread while run reads it on the download
         * thread.
         */
        private volatile boolean mCancelled;

        Download(String aProductID, File aFile) {
            mProductID = aProductID;
            mFile = aFile;
            // The thread ID keeps two downloads of one unit in turn from sharing a temp file, e.g.
            // unit.mp4.17.part and unit.mp4.18.part.
            mTempFile = new File(aFile.getPath() + "." + getId() + ".part");
            // The file name is appended directly, so download_url must end where a name can
            // follow.
            mUrl = getString(R.string.download_url) + aFile.getName();
        }

        void cancel() {
            mCancelled = true;
            // run deletes it again on ending, since a set mCancelled keeps bDone false.
            mTempFile.delete();
        }

        @Override
        public void run() {
            boolean bDone = false;
            try {
                OutputStream output = new FileOutputStream(mTempFile);
                try {
                    InputStream input = new URL(mUrl).openStream();
                    try {
                        byte[] buffer = new byte[8192];
                        // mCancelled is tested before each read, so a cancel stops the copy after
                        // the current read at most.
                        for (int count; !mCancelled && (count = input.read(buffer)) != -1; )
                            output.write(buffer, 0, count);
                    } finally {
                        input.close();
                    }
                } finally {
                    output.close();
                }
                // A cancel, or a renameTo that returns false, leaves bDone false and the unit file
                // untouched.
                bDone = !mCancelled && mTempFile.renameTo(mFile);
            } catch (IOException e) {
                // No server, no such file or a broken connection: the download failed.
            }
            if (!bDone)
                mTempFile.delete();
            // A cancel is not a failure, so it shows no toast.
            final boolean bFailed = !bDone && !mCancelled;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The two-argument remove drops the entry only if it is still this thread, so
                    // a newer download of the unit started after a cancel keeps its entry.
                    mMapOfDownloads.remove(mProductID, Download.this);
                    if (bFailed)
                        Toast.makeText(PurchaseActivity.this, R.string.download_failed, Toast.LENGTH_SHORT).show();
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }
}
