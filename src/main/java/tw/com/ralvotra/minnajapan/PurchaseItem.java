/*
 * Pairs a product ID with its store details, which the constructor leaves null.
 */
package tw.com.ralvotra.minnajapan;

import com.android.billingclient.api.SkuDetails;

/**
 * One product row's item: its product ID and, once the store has sent them, its details.
 */
public class PurchaseItem {
    public String mProductID;
    public SkuDetails mSkuDetails;

    public PurchaseItem(String aProductID) {
        mProductID = aProductID;
    }
}
