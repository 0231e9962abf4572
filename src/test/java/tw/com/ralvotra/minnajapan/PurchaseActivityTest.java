/*
 * Runs PurchaseActivity under Robolectric against a local HTTP server on the port that
 * download_url names, presses rows' buttons and reads back what each row shows. Unit 2's response
 * is held half sent through two latches, so tests can act while a download runs; tearDown releases
 * it so its handler ends. Downloads finish on their own threads and report back through the main
 * looper, so tests that wait on them poll with idleUntil.
 */
package tw.com.ralvotra.minnajapan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {
    /**
     * The body served for units 1 and 2; its length sets the announced Content-Length.
     */
    private static final byte[] VIDEO = "unit video bytes".getBytes();

    /**
     * Opens once the first half of unit 2 has been sent, i.e. the download is running.
     */
    private final CountDownLatch mSlowRequested = new CountDownLatch(1);
    /**
     * Lets unit 2's second half go; only tearDown counts it down.
     */
    private final CountDownLatch mSlowReleased = new CountDownLatch(1);
    private HttpServer mServer;
    private PurchaseActivity mActivity;

    /** What the screen shows on a row: its name, then its button's word when the button shows. */
    static String row(PurchaseActivity activity, int position) {
        // A null convertView makes a fresh cell each call, so the row shows the adapter's current
        // state.
        View cell = activity.getListAdapter().getView(position, null, activity.getListView());
        Button button = cell.findViewById(R.id.button_price);
        String name = ((TextView) cell.findViewById(R.id.textview_item_name)).getText().toString();
        return button.getVisibility() == View.VISIBLE ? name + ": " + button.getText() : name;
    }

    static void press(PurchaseActivity activity, int position) {
        activity.getListAdapter().getView(position, null, activity.getListView())
                .findViewById(R.id.button_price).performClick();
    }

    /** Runs the main looper until done holds, for at most a minute. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            // Idling runs posted work such as the download thread's runOnUiThread callback;
            // without it no row would change.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
        }
        throw new AssertionError("timed out");
    }

    private File unitFile(int unitNo) {
        // Unit numbers are 1-based here, while getUnitName takes a 0-based index: unitFile(1) uses
        // getUnitName(0).
        return new File(StorageHelper.getAppStoragePath(mActivity) + PurchaseListAdapter.getUnitName(unitNo - 1) + ".mp4");
    }

    private String[] storedFiles() {
        // Temp files are written in this folder too, so an empty list also means no part file is
        // left.
        return new File(StorageHelper.getAppStoragePath(mActivity)).list();
    }

    @Before
    public void setUp() throws IOException {
        mActivity = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        int port = Uri.parse(mActivity.getString(R.string.download_url)).getPort();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // A cached pool keeps a held unit 2 exchange from blocking other requests.
        mServer.setExecutor(Executors.newCachedThreadPool());
        // Unit 1 is served whole, unit 2 half and then only after the test ends, others not at all.
        mServer.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            if (name.equals(unitFile(1).getName()) || name.equals(unitFile(2).getName())) {
                boolean slow = name.equals(unitFile(2).getName());
                // Unit 2 announces twice the bytes it sends at first, so the app's read waits
                // instead of seeing the end of the stream.
                exchange.sendResponseHeaders(200, slow ? 2 * VIDEO.length : VIDEO.length);
                OutputStream body = exchange.getResponseBody();
                body.write(VIDEO);
                body.flush();
                if (slow) {
                    mSlowRequested.countDown();
                    try {
                        mSlowReleased.await(60, TimeUnit.SECONDS);
                        body.write(VIDEO);
                    } catch (InterruptedException | IOException e) {
                        // The test has ended.
                    }
                }
            } else {
                // A 404 with no body makes the app's openStream throw IOException, which the app
                // reports as a failed download.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        mServer.start();
    }

    @After
    public void tearDown() {
        // Releasing first lets the held handler finish before the server stops.
        mSlowReleased.countDown();
        mServer.stop(0);
    }

    @Test
    public void screenListsUnitsWithTheirButtons() throws IOException {
        Files.write(unitFile(5).toPath(), VIDEO);
        // Thirteen rows: "All units" plus twelve units.
        assertEquals(13, mActivity.getListAdapter().getCount());
        assertEquals("All units", row(mActivity, 0));
        assertEquals("Unit 1: Download", row(mActivity, 1));
        assertEquals("Unit 5: Delete", row(mActivity, 5));
        assertEquals("Unit 12: Download", row(mActivity, 12));
    }

    @Test
    public void downloadStoresTheServedFile() throws Exception {
        press(mActivity, 1);
        idleUntil(() -> row(mActivity, 1).equals("Unit 1: Delete"));
        assertArrayEquals(VIDEO, Files.readAllBytes(unitFile(1).toPath()));
    }

    @Test
    public void rebuiltCellOfARunningDownloadOffersCancel() throws Exception {
        press(mActivity, 2);
        mSlowRequested.await(60, TimeUnit.SECONDS);
        // The row is rebuilt mid-download, so this checks what a rebuilt cell shows.
        assertEquals("Unit 2: Cancel download", row(mActivity, 2));
    }

    @Test
    public void cancelLeavesNoFile() throws Exception {
        press(mActivity, 2);
        mSlowRequested.await(60, TimeUnit.SECONDS);
        // The second press finds no file but a running download, so it cancels; no idling is
        // needed because cancel drops the entry and temp file on the main thread.
        press(mActivity, 2);
        assertEquals("Unit 2: Download", row(mActivity, 2));
        assertEquals(0, storedFiles().length);
    }

    @Test
    public void failedDownloadLeavesNothingAndSaysSo() throws Exception {
        press(mActivity, 3);
        // Failure is reported only from the posted callback, so the test must idle until the toast
        // appears.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(mActivity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("Unit 3: Download", row(mActivity, 3));
        assertEquals(0, storedFiles().length);
    }

    @Test
    public void deleteRemovesTheFile() throws IOException {
        Files.write(unitFile(4).toPath(), VIDEO);
        // With the file present the press deletes it at once, so the checks need no idling.
        press(mActivity, 4);
        assertEquals(0, storedFiles().length);
        assertEquals("Unit 4: Download", row(mActivity, 4));
    }

    @Test
    public void rowWithoutItemIsNotAvailable() {
        ((PurchaseListAdapter) mActivity.getListAdapter()).addPurchaseItem(PurchaseListAdapter.PRODUCT_UNIT6, null);
        press(mActivity, 6);
        assertEquals(mActivity.getString(R.string.item_not_available), ShadowToast.getTextOfLatestToast());
    }
}
