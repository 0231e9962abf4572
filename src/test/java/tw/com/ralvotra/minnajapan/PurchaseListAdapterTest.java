/*
 * Checks the adapter's static lookups by 0-based index and its instance lookups by product ID,
 * including out-of-range and unknown input.
 */
package tw.com.ralvotra.minnajapan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static tw.com.ralvotra.minnajapan.PurchaseListAdapter.PRODUCT_UNIT1;
import static tw.com.ralvotra.minnajapan.PurchaseListAdapter.PRODUCT_UNIT12;
import static tw.com.ralvotra.minnajapan.PurchaseListAdapter.PRODUCT_UNITALL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PurchaseListAdapterTest {

    @Test
    public void lookups() {
        assertEquals(PRODUCT_UNIT1, PurchaseListAdapter.getProductID(0));
        assertEquals(PRODUCT_UNIT12, PurchaseListAdapter.getProductID(11));
        // Index 12 is past the twelve units and gives null.
        assertNull(PurchaseListAdapter.getProductID(12));
        assertEquals("4719180194237", PurchaseListAdapter.getUnitName(0));
        assertEquals("4719180194343", PurchaseListAdapter.getUnitName(11));
        assertNull(PurchaseListAdapter.getUnitName(-1));

        // A null listener is enough because only lookups run and no view is built.
        PurchaseListAdapter adapter = new PurchaseListAdapter(RuntimeEnvironment.getApplication(), null);
        // An upper-cased ID still resolves, so these lookups ignore case.
        assertEquals("tw.com.mebook.MinnaJapanM.4719180190864", adapter.getiOSProductID(PRODUCT_UNITALL.toUpperCase()));
        assertEquals("tw.com.mebook.MinnaJapanM.4719180190987", adapter.getiOSProductID(PRODUCT_UNIT12));
        assertEquals("Unit 12", adapter.getProductName(PRODUCT_UNIT12.toUpperCase()));
        assertNull(adapter.getiOSProductID("tw.com.ralvotra.minnajapanm.0"));
        assertNull(adapter.getProductName("tw.com.ralvotra.minnajapanm.0"));
        // The unit IDs are the full ID list without its first entry, all units; 1 to 13 covers the
        // twelve units.
        assertEquals(adapter.getArrayOfProductIDs().subList(1, 13), adapter.getArrayOfUnitProductIDs());
    }
}
