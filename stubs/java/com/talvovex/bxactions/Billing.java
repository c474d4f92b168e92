package com.talvovex.bxactions;

/**
 * Stand-in for the app store's billing service, which is not rebuilt here. Every purchase is
 * answered unpaid; only a test's own call to setPaidForTest changes that.
 */
public class Billing {

    public interface PurchaseListener {
        void onPurchaseResult(String product, boolean paid);
    }

    private static boolean paid = false;

    static void setPaidForTest(boolean isPaid) {
        paid = isPaid;
    }

    public static void purchase(String product, PurchaseListener listener) {
        listener.onPurchaseResult(product, paid);
    }
}
