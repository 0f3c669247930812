/*
 * Asks the stamp server to consume the current stamp and, on a valid reply, stores the returned
 * stamp token and product id, sets the completion state and hands the order its next state. The
 * next state, completion state and consume type are protected hooks defaulting to vendor
 * post-consume, Consumed and normal, so a subclass can reuse ConsumeCallback with other values.
 */
package com.callalin.platform.store.billing;

import com.callalin.platform.store.billing.api.ConsumeRequest;
import com.callalin.platform.store.billing.api.StampApiError;
import com.callalin.platform.store.billing.api.StampApiRequest;
import com.callalin.platform.store.internal.Utility;

import kr.co.callalin.utility.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

class OrderConsumeState extends OrderState {

    public static final String CONSUME_TYPE_NORMAL = "normal";
    public static final String CONSUME_TYPE_RESTORE = "restore";
    private static final String TAG = OrderConsumeState.class.getName();

    protected OrderState getNextOrderState() {
        return new OrderVendorPostConsumeState();
    }

    protected Transaction.State getCompletionState() {
        return Transaction.State.Consumed;
    }

    protected String getConsumeType() {
        return CONSUME_TYPE_NORMAL;
    }

    @Override
    void process(final Order order) {

        final Transaction transaction = order.getTransaction();
        Logger.d(TAG, "[Billing#" + order.getLoggerSerialNumber() + "] Attempt to server consume");

        ConsumeRequest.request(transaction.getStampId(), getConsumeType(), new ConsumeCallback(order));

    }

    /**
     * Reads the hooks through the enclosing instance, so a subclass's overrides apply here too.
     */
    protected class ConsumeCallback implements StampApiRequest.Callback {

        private Order order;

        public ConsumeCallback(Order order) {
            this.order = order;
        }

        @Override
        public void onResponse(JSONObject response) {

            Transaction transaction = order.getTransaction();
            String stampToken = response.optString("stamp_token");
            // The product id is the first element of the product_id array. Example: a reply with
            // stamp_token "t" and an empty product_id array gives an empty productId and fails
            // with ServerResponseInvalidError, as does a missing key, since optString yields an
            // empty string and optJSONArray null.
            JSONArray productIds = response.optJSONArray("product_id");

            String productId = null;
            if (productIds != null) {
                productId = productIds.optString(0);
            }

            if (Utility.isNullOrEmpty(stampToken) || Utility.isNullOrEmpty(productId)) {
                Logger.e(TAG, "token or productId shouldn't be null "
                        + " token:" + stampToken + ", productId:" + productId);

                transaction.setError(Constants.ErrorCode.ServerResponseInvalidError);
                order.setOrderState(new OrderFailState());
                return;
            }

            // Both fields are stored before the transition because the next state starts running
            // inside setOrderState.
            transaction.setStampToken(stampToken);
            transaction.setProductId(productId);
            transaction.setState(getCompletionState());

            order.setOrderState(getNextOrderState());
        }

        @Override
        public void onError(StampApiError error) {
            Transaction transaction = order.getTransaction();
            transaction.setError(error);

            order.setOrderState(new OrderFailState());
        }
    }
}
