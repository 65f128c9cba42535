// Stand-in for the app store's billing service, which is not served here. It answers that nothing
// is bought, and every purchase is refused as unavailable. Only a test's own call of
// setPaidForTest(true) marks the premium product as bought.
package billing;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BillingStandIn {

    public static final int RESULT_OK = 0;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;

    /**
     * The product a test purchase stands for.
     */
    public static final String PREMIUM = "premium";

    private static volatile boolean paid;
    private static final List<PurchasesListener> listeners = new CopyOnWriteArrayList<>();

    public BillingStandIn(Context context) {
    }

    /**
     * For tests only: sets whether the premium product counts as bought and tells every listener.
     */
    public static void setPaidForTest(boolean isPaid) {
        paid = isPaid;
        List<String> owned = ownedProducts();
        for (PurchasesListener listener : listeners) {
            listener.onPurchasesUpdated(owned);
        }
    }

    private static List<String> ownedProducts() {
        if (paid) {
            return Collections.singletonList(PREMIUM);
        }
        return new ArrayList<>();
    }

    /**
     * The products the user owns: none unless a test set it paid.
     */
    public List<String> queryPurchases() {
        return ownedProducts();
    }

    /**
     * Nothing can be bought here: the callback hears RESULT_ITEM_UNAVAILABLE at once and nothing
     * becomes owned.
     */
    public void launchPurchase(Activity activity, String productId, PurchaseCallback callback) {
        if (callback != null) {
            callback.onPurchaseResult(productId, RESULT_ITEM_UNAVAILABLE, "purchase unavailable");
        }
    }

    public void addPurchasesListener(PurchasesListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public interface PurchasesListener {
        void onPurchasesUpdated(List<String> ownedProducts);
    }

    public interface PurchaseCallback {
        void onPurchaseResult(String productId, int resultCode, String message);
    }
}
