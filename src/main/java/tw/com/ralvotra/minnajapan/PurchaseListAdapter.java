/*
 * Presents a fixed catalogue of one all-units product followed by twelve per-unit products as a
 * list of cells, each with a single action button. The constructor fills three index-aligned lists
 * with product IDs, display names and matching iOS IDs. Callers register PurchaseItem objects by
 * product ID, and getView turns each list position into a cell for that item. The button's label
 * comes from whether the unit's .mp4 file exists in app storage. Clicks and re-created cells are
 * forwarded to a PurchaseButtonPressedListener, and the newest cell view for each product is kept
 * so it can be looked up later.
 */
package tw.com.ralvotra.minnajapan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import tw.com.ralvotra.utility.FileUtility;

public class PurchaseListAdapter extends BaseAdapter {

    /**
     * Product ID of the all-units bundle; the constructor puts it at list position 0, and getView
     * hides its button.
     */
    public static String PRODUCT_UNITALL = "tw.com.ralvotra.minnajapanm.4719180194220";

    /**
     * Per-unit product IDs, one for each unit from 1 to 12; the digits after the last dot also
     * name the unit's downloaded .mp4 file in getView.
     */
    public static String PRODUCT_UNIT1 = "tw.com.ralvotra.minnajapanm.4719180194237";
    public static String PRODUCT_UNIT2 = "tw.com.ralvotra.minnajapanm.4719180194244";
    public static String PRODUCT_UNIT3 = "tw.com.ralvotra.minnajapanm.4719180194251";

    public static String PRODUCT_UNIT4 = "tw.com.ralvotra.minnajapanm.4719180194268";
    public static String PRODUCT_UNIT5 = "tw.com.ralvotra.minnajapanm.4719180194275";
    public static String PRODUCT_UNIT6 = "tw.com.ralvotra.minnajapanm.4719180194282";

    public static String PRODUCT_UNIT7 = "tw.com.ralvotra.minnajapanm.4719180194299";

    public static String PRODUCT_UNIT8 = "tw.com.ralvotra.minnajapanm.4719180194305";
    public static String PRODUCT_UNIT9 = "tw.com.ralvotra.minnajapanm.4719180194312";

    public static String PRODUCT_UNIT10 = "tw.com.ralvotra.minnajapanm.4719180194329";
    public static String PRODUCT_UNIT11 = "tw.com.ralvotra.minnajapanm.4719180194336";
    public static String PRODUCT_UNIT12 = "tw.com.ralvotra.minnajapanm.4719180194343";

    /**
     * Maps a zero-based chapter index to its unit product ID, so chapterIndex 0 gives
     * PRODUCT_UNIT1 and 11 gives PRODUCT_UNIT12. Any index outside 0..11, such as -1 or 12, falls
     * through to null.
     */
    public static String getProductID(int chapterIndex) {
        int unitNo = chapterIndex+1;
        if (1 == unitNo)
            return PRODUCT_UNIT1;
        else if (2 == unitNo)
            return PRODUCT_UNIT2;
        else if (3 == unitNo)
            return PRODUCT_UNIT3;
        else if (4 == unitNo)
            return PRODUCT_UNIT4;
        else if (5 == unitNo)
            return PRODUCT_UNIT5;
        else if (6 == unitNo)
            return PRODUCT_UNIT6;
        else if (7 == unitNo)
            return PRODUCT_UNIT7;
        else if (8 == unitNo)
            return PRODUCT_UNIT8;
        else if (9 == unitNo)
            return PRODUCT_UNIT9;
        else if (10 == unitNo)
            return PRODUCT_UNIT10;
        else if (11 == unitNo)
            return PRODUCT_UNIT11;
        else if (12 == unitNo)
            return PRODUCT_UNIT12;
        else {
            return null;
        }
    }

    /**
     * Uses the same zero-based mapping as getProductID, but returns only the text after the last
     * '.' of the product ID. This is the same tail getView uses as the base of the .mp4 file name.
     * Indexes outside 0..11 return null before any substring is taken.
     */
    public static String getUnitName(int chapterIndex) {
        String productID;

        int unitNo = chapterIndex+1;
        if (1 == unitNo)
            productID = PRODUCT_UNIT1;
        else if (2 == unitNo)
            productID = PRODUCT_UNIT2;
        else if (3 == unitNo)
            productID = PRODUCT_UNIT3;
        else if (4 == unitNo)
            productID = PRODUCT_UNIT4;
        else if (5 == unitNo)
            productID = PRODUCT_UNIT5;
        else if (6 == unitNo)
            productID = PRODUCT_UNIT6;
        else if (7 == unitNo)
            productID = PRODUCT_UNIT7;
        else if (8 == unitNo)
            productID = PRODUCT_UNIT8;
        else if (9 == unitNo)
            productID = PRODUCT_UNIT9;
        else if (10 == unitNo)
            productID = PRODUCT_UNIT10;
        else if (11 == unitNo)
            productID = PRODUCT_UNIT11;
        else if (12 == unitNo)
            productID = PRODUCT_UNIT12;
        else {
            return null;
        }

        return productID.substring(productID.lastIndexOf('.')+1);
    }

    /**
     * These fields are shared with the list UI. The three ArrayLists are parallel, so index i
     * refers to the same product in each. Purchase items and the latest cell view for each product
     * are keyed by product ID.
     */
    private final Context mContext;
    private ArrayList<String> mArrayOfProductIDs = new ArrayList<String>();
    private ArrayList<String> mArrayOfiOSProductIDs = new ArrayList<String>();
    private ArrayList<String> mArrayOfProductNames = new ArrayList<String>();
    private HashMap<String, PurchaseItem> mMapOfPurchaseItems = new HashMap<String, PurchaseItem>();
    private HashMap<String, View> mMapOfViews = new HashMap<String, View>();

    private PurchaseButtonPressedListener mPurchaseButtonPressedListener;

    /**
     * Callbacks for the cell button and for cell re-creation; every call site checks the listener
     * for null first.
     */
    public interface PurchaseButtonPressedListener {
        public void onPurchaseButtonPressed(final PurchaseItem aPurchaseItem);

        public void onUnpricedButtonPressed();

        public void onDownloadOrDeleteButtonPressed(final PurchaseItem aPurchaseItem, View clickedView);

        /**
         * Called when a cell is inflated again for a product that already has a stored view. A
         * true result makes the new cell's button offer to cancel a download.
         */
        public boolean onRenewButtonCellView(final PurchaseItem aPurchaseItem, View newCellView);
    }

    public PurchaseListAdapter(final Context context, PurchaseButtonPressedListener aListener) {
        mContext = context;

        // Insertion order fixes each product's list position: the bundle is at 0 and unit n is at
        // n, which getArrayOfUnitProductIDs relies on when it skips index 0.
        mArrayOfProductIDs.add(PRODUCT_UNITALL);
        mArrayOfProductNames.add(mContext.getResources().getString(R.string.inapp_name_all));

        mArrayOfProductIDs.add(PRODUCT_UNIT1);
        mArrayOfProductNames.add(mContext.getResources().getString(R.string.inapp_name_u1));
        mArrayOfProductIDs.add(PRODUCT_UNIT2);
        mArrayOfProductNames.add(mContext.getResources().getString(R.string.inapp_name_u2));
        mArrayOfProductIDs.add(PRODUCT_UNIT3);
        mArrayOfProductNames.add(mContext.getResources().getString(R.string.inapp_name_u3));

        mArrayOfProductIDs.add(PRODUCT_UNIT4);
        mArrayOfProductNames.add(mContext.getResources().getString(R.string.inapp_name_u4));
        mArrayOfProductIDs.add(PRODUCT_UNIT5);
        mArrayOfProductNames.add(mContext.getResources().getString(R.string.inapp_name_u5));
        mArrayOfProductIDs.add(PRODUCT_UNIT6);
        mArrayOfProductNames.add(mContext.getResources().getString(R.string.inapp_name_u6));

        mArrayOfProductIDs.add(PRODUCT_UNIT7);
        mArrayOfProductNames.add(mContext.getResources().getString(R.string.inapp_name_u7));

        mArrayOfProductIDs.add(PRODUCT_UNIT8);
        mArrayOfProductNames.add(mContext.getResources().getString(R.string.inapp_name_u8));
        mArrayOfProductIDs.add(PRODUCT_UNIT9);
        mArrayOfProductNames.add(mContext.getResources().getString(R.string.inapp_name_u9));

        mArrayOfProductIDs.add(PRODUCT_UNIT10);
        mArrayOfProductNames.add(mContext.getResources().getString(R.string.inapp_name_u10));
        mArrayOfProductIDs.add(PRODUCT_UNIT11);
        mArrayOfProductNames.add(mContext.getResources().getString(R.string.inapp_name_u11));
        mArrayOfProductIDs.add(PRODUCT_UNIT12);
        mArrayOfProductNames.add(mContext.getResources().getString(R.string.inapp_name_u12));

        // There are thirteen iOS IDs, one per Android product ID, matched by position for
        // getiOSProductID.
        mArrayOfiOSProductIDs.add("tw.com.mebook.MinnaJapanM.4719180190864");
        mArrayOfiOSProductIDs.add("tw.com.mebook.MinnaJapanM.4719180190871");
        mArrayOfiOSProductIDs.add("tw.com.mebook.MinnaJapanM.4719180190888");
        mArrayOfiOSProductIDs.add("tw.com.mebook.MinnaJapanM.4719180190895");
        mArrayOfiOSProductIDs.add("tw.com.mebook.MinnaJapanM.4719180190901");
        mArrayOfiOSProductIDs.add("tw.com.mebook.MinnaJapanM.4719180190918");
        mArrayOfiOSProductIDs.add("tw.com.mebook.MinnaJapanM.4719180190925");
        mArrayOfiOSProductIDs.add("tw.com.mebook.MinnaJapanM.4719180190932");
        mArrayOfiOSProductIDs.add("tw.com.mebook.MinnaJapanM.4719180190949");
        mArrayOfiOSProductIDs.add("tw.com.mebook.MinnaJapanM.4719180190956");
        mArrayOfiOSProductIDs.add("tw.com.mebook.MinnaJapanM.4719180190963");
        mArrayOfiOSProductIDs.add("tw.com.mebook.MinnaJapanM.4719180190970");
        mArrayOfiOSProductIDs.add("tw.com.mebook.MinnaJapanM.4719180190987");

        mPurchaseButtonPressedListener = aListener;
    }

    /**
     * Finds the position of aProductID by a case-insensitive comparison and returns the iOS ID at
     * that same position, or null when no ID matches.
     */
    public String getiOSProductID(String aProductID) {
        for (int i = 0; i < mArrayOfProductIDs.size(); i++) {
            String productID = mArrayOfProductIDs.get(i);
            if (productID.compareToIgnoreCase(aProductID) == 0) {
                return mArrayOfiOSProductIDs.get(i);
            }
        }
        return null;
    }

    /**
     * Uses the same case-insensitive position lookup as getiOSProductID, but reads from the
     * display-name list.
     */
    public String getProductName(String aProductID) {
        for (int i = 0; i < mArrayOfProductIDs.size(); i++) {
            String productID = mArrayOfProductIDs.get(i);
            if (productID.compareToIgnoreCase(aProductID) == 0) {
                return mArrayOfProductNames.get(i);
            }
        }
        return null;
    }

    /**
     * Returns the cell most recently built for this ID by getView, or null if none has been built
     * yet. The match here is exact-case, unlike the lookups above.
     */
    public View getProductView(String aProductID) {
        return mMapOfViews.get(aProductID);
    }

    public void addPurchaseItem(String aKey, PurchaseItem aPurchaseItem) {
        mMapOfPurchaseItems.put(aKey, aPurchaseItem);
    }

    /**
     * Returns null for IDs that were never registered with addPurchaseItem.
     */
    public PurchaseItem getPurchaseItem(String aKey) {
        return mMapOfPurchaseItems.get(aKey);
    }

    /**
     * Returns the adapter's own list, not a copy, so any change a caller makes also changes what
     * the adapter shows.
     */
    public ArrayList<String> getArrayOfProductIDs() {
        return mArrayOfProductIDs;
    }

    /**
     * Builds a new list of positions 1..12, which leaves out the all-units bundle at position 0.
     */
    public ArrayList<String> getArrayOfUnitProductIDs() {
        ArrayList<String> arrayOfResults = new ArrayList<String>();
        for (int i = 1; i < mArrayOfProductIDs.size(); i++) {
            arrayOfResults.add(mArrayOfProductIDs.get(i));
        }

        return arrayOfResults;
    }

    @Override
    public int getCount() {
        // One row per product ID, whether or not a PurchaseItem has been registered for it.
        return mArrayOfProductIDs.size();
    }

    @Override
    public PurchaseItem getItem(int position) {
        // An out-of-range position makes ArrayList.get throw. A known ID with no registered
        // PurchaseItem yields null.
        String productID = mArrayOfProductIDs.get(position);
        if (productID == null)
            return null;
        else
            return mMapOfPurchaseItems.get(productID);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // A fresh cell is inflated on every call and convertView is never reused. This keeps each
        // product's stored view unique to the latest call.
        final View rootView = inflater.inflate(R.layout.layout_purchase_cell, parent, false);
        TextView textViewItemName = rootView.findViewById(R.id.textview_item_name);
        textViewItemName.setText(mArrayOfProductNames.get(position));
        final ProgressBar progressBar = rootView.findViewById(R.id.progress_downloading);
        final Button btnPrice = rootView.findViewById(R.id.button_price);

        PurchaseItem item = this.getItem(position);
        if (item != null) {
            boolean bNewCellViewIsDownloading = false;
            // If a view was already stored for this product, the listener is told about the
            // replacement so any download progress can follow the new cell. Its answer decides the
            // cancel label further down.
            if (mMapOfViews.containsKey(item.mProductID)) {
                if (null != mPurchaseButtonPressedListener) {
                    bNewCellViewIsDownloading = mPurchaseButtonPressedListener.onRenewButtonCellView(item, rootView);
                }
            }
            // The new cell replaces any earlier one, so getProductView always returns the cell
            // built most recently.
            mMapOfViews.put(item.mProductID, rootView);

            // Download/delete flow; the priced purchase branch is disabled
            if (true) {
                if (item.mProductID.compareToIgnoreCase(PRODUCT_UNITALL) == 0) {
                    btnPrice.setVisibility(View.INVISIBLE);
                } else {
                    // The file name is the ID tail plus .mp4; for PRODUCT_UNIT1 that is its digits
                    // after the last dot followed by ".mp4". It is appended directly to the
                    // storage path, and no separator is added here.
                    String fileName = item.mProductID.substring(item.mProductID.lastIndexOf(".") + 1) + ".mp4";
                    String purchasePath = StorageHelper.getAppStoragePath(mContext) + fileName;
                    // An existing file means the unit is already downloaded, so the button offers
                    // to delete it.
                    if (FileUtility.isFileExist(purchasePath)) {
                        btnPrice.setText(mContext.getResources().getString(R.string.delete));
                        btnPrice.setBackgroundColor(mContext.getResources().getColor(R.color.purchase_bkgnd_delete));
                    } else {
                        // The cell was just inflated, so the progress bar's visibility is whatever
                        // the layout sets. A download that is still running is mostly shown
                        // through the listener's renew result.
                        if (progressBar.getVisibility() == View.VISIBLE || bNewCellViewIsDownloading)
                            btnPrice.setText(mContext.getResources().getString(R.string.cancel_download));
                        else
                            btnPrice.setText(mContext.getResources().getString(R.string.download));
                        btnPrice.setBackgroundColor(mContext.getResources().getColor(R.color.purchase_bkgnd_download));
                    }
                }

            } else if (item.mSkuDetails != null) {
                String price = item.mSkuDetails.getPrice();
                if (price.substring(price.length() - 3).equalsIgnoreCase(".00")) {
                    price = price.substring(0, price.length() - 3);
                }
                btnPrice.setText(price);
                btnPrice.setBackgroundColor(mContext.getResources().getColor(R.color.black));
            }
        }

        // The item is attached as a tag so the click handler reads the item bound to this button.
        // The tag can be null when no PurchaseItem is registered, and then the button keeps its
        // layout text.
        btnPrice.setTag(item);
        btnPrice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null tag sends the click to onUnpricedButtonPressed. Otherwise the item and
                // its root cell are passed on, so the listener can update that cell's progress bar
                // or button.
                PurchaseItem item = (PurchaseItem) btnPrice.getTag();
                if (item != null) {
                    if (true) {
                        if (mPurchaseButtonPressedListener != null)
                            mPurchaseButtonPressedListener.onDownloadOrDeleteButtonPressed(item, rootView);
                    } else {
                        if (mPurchaseButtonPressedListener != null)
                            mPurchaseButtonPressedListener.onPurchaseButtonPressed(item);
                    }
                } else {
                    if (mPurchaseButtonPressedListener != null)
                        mPurchaseButtonPressedListener.onUnpricedButtonPressed();
                }
            }
        });

        // Returns the cell that was also stored in mMapOfViews, so the list and later lookups
        // share the same view instance.
        return rootView;
    }
}
