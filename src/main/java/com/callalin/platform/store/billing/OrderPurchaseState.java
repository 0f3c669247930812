/*
 * Sends the vendor purchase data and current stamp id to the stamp server for validation. A reply
 * with a stamp_id updates the stamp id, marks the transaction Purchased and moves on to the vendor
 * pre-consume state. On error the order always fails, but when the server reports the receipt as
 * already consumed or the purchase as canceled, the item is first consumed at the vendor using the
 * product id read from the purchase data.
 */
package com.callalin.platform.store.billing;

import com.callalin.platform.store.billing.api.PurchaseRequest;
import com.callalin.platform.store.billing.api.StampApiError;
import com.callalin.platform.store.billing.api.StampApiRequest;
import com.callalin.platform.store.billing.vendor.BillingVendorManager;
import com.callalin.platform.store.internal.Utility;

import kr.co.callalin.utility.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class OrderPurchaseState extends OrderState {

    private static final String TAG = OrderPurchaseState.class.getName();

    @Override
    void process(Order order) {

        final Transaction transaction = order.getTransaction();
        Logger.d(TAG, "[Billing#" + order.getLoggerSerialNumber() + "] Attempt to server purchase");

        PurchaseRequest.request(transaction.getStampId(), transaction.getPurchaseData(), new PurchaseCallback(order));
    }

    private class PurchaseCallback implements StampApiRequest.Callback {

        private Order order;

        public PurchaseCallback(Order order) {
            this.order = order;
        }

        @Override
        public void onResponse(JSONObject response) {
            Transaction transaction = order.getTransaction();
            String stamp_id = response.optString("stamp_id");

            if (Utility.isNullOrEmpty(stamp_id)) {
                Logger.e(TAG, "stampId shouldn't be null " + " stampId:" + stamp_id);

                transaction.setError(Constants.ErrorCode.ServerResponseInvalidError);
                order.setOrderState(new OrderFailState());
                return;
            }

            transaction.setStampId(stamp_id);
            transaction.setState(Transaction.State.Purchased);
            order.setOrderState(new OrderVendorPreConsumeState());
        }

        @Override
        public void onError(StampApiError error) {

            int errorCode = error.getCode();
            // For codes 24702 and 24703 the vendor item is consumed with a null callback, so
            // nothing waits on the result; the failure below follows either way.
            if (errorCode == Constants.ErrorCode.AlreadyConsumedReceipt.getValue() || errorCode == Constants.ErrorCode.PurchaseCanceled.getValue()) {
                String purchaseData = order.getTransaction().getPurchaseData();
                String productId = getProductIdFromPurchaseData(purchaseData);
                BillingVendorManager.getInstance().consumeProduct(productId, null);
                Logger.d(TAG, "receipt is invalid. force vendor consume completed. productId:" + productId);
            }

            Transaction transaction = order.getTransaction();
            transaction.setError(error);
            order.setOrderState(new OrderFailState());
        }

        /**
         * Base64-decodes the purchase data and reads its product_id; a decoded string that is not
         * JSON is only printed and yields null, while a JSON object without the key yields an
         * empty string.
         */
        private String getProductIdFromPurchaseData(String data) {
            String productId = null;

            String decoded = Utility.base64DecodeStr(data);
            try {
                JSONObject json = new JSONObject(decoded);
                productId = json.optString("product_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return productId;
        }
    }
}
