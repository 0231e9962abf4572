/*
 * Reuses PurchaseActivityTest's press, row and idleUntil, so what it prints is what those tests
 * check.
 */
package tw.com.ralvotra.minnajapan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric, its host here, and prints each row as the screen shows it.
 * With -Dpress=N (or N,N,... for several presses in turn) it first presses row N's button, waits
 * until the download that this started has ended, and then prints the rows, after each press.
 * Its name keeps it out of a plain mvn test: run it with -Dtest=PurchaseLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseLauncher {

    @Test
    public void start() throws InterruptedException {
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        // Without the property, split gives one empty string, so the rows are printed once with no
        // press. -Dpress=1,3 presses row 1, prints all rows, then does the same for row 3.
        for (String press : System.getProperty("press", "").split(",")) {
            if (!press.isEmpty()) {
                // trim allows "1, 3"; text that is not a number throws NumberFormatException.
                int position = Integer.parseInt(press.trim());
                PurchaseActivityTest.press(activity, position);
                // A press that deletes a file or fails at once passes this wait straight away.
                PurchaseActivityTest.idleUntil(() -> !PurchaseActivityTest.row(activity, position).endsWith("Cancel download"));
                System.out.println("Pressed row " + position + (ShadowToast.getLatestToast() == null ? "" : ": " + ShadowToast.getTextOfLatestToast()));
                // Reset so the next press's line doesn't repeat an older toast.
                ShadowToast.reset();
            }
            for (int position = 0; position < activity.getListAdapter().getCount(); position++) {
                System.out.println(PurchaseActivityTest.row(activity, position));
            }
        }
    }
}
