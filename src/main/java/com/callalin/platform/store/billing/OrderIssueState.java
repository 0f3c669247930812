/*
 * Requests a new stamp from the server for the product being bought, after checking the store is
 * initialized. The request carries user id, product id, the store's client id, meta, service
 * payload, stamp parameters and an issue type. A reply must contain both stamp_id and payload,
 * which are stored before the transaction becomes Issued and the order moves to the vendor
 * purchase. Next state, completion state and issue type are overridable hooks.
 */
package com.callalin.platform.store.billing;

import com.callalin.platform.store.NexonStore;
import com.callalin.platform.store.billing.api.IssueRequest;
import com.callalin.platform.store.billing.api.StampApiError;
import com.callalin.platform.store.billing.api.StampApiRequest;
import com.callalin.platform.store.internal.Utility;

import kr.co.callalin.utility.Logger;

import org.json.JSONObject;

class OrderIssueState extends OrderState {

    public static final String ISSUE_TYPE_NORMAL = "normal";
    public static final String ISSUE_TYPE_PROMOTION = "promotion";

    private static final String TAG = OrderIssueState.class.getName();

    protected OrderState getNextOrderState() {
        return new OrderVendorPurchaseState();
    }

    protected Transaction.State getCompletionState() {
        return Transaction.State.Issued;
    }

    protected String getIssueType() {
        return ISSUE_TYPE_NORMAL;
    }

    @Override
    void process(Order order) {

        final Transaction transaction = order.getTransaction();
        Logger.d(TAG, "[Billing#" + order.getLoggerSerialNumber() + "] Attempt to issue request");
        // Without initialization no request is sent and the order fails with
        // BillingIabNotInitializedError.
        if (NexonStore.isInitialized() == false) {
            Error error = Error.createError(Constants.ErrorCode.BillingIabNotInitializedError);
            transaction.setError(error);
            order.setOrderState(new OrderFailState());
        } else {
            IssueRequest.request(transaction.getUserId(), transaction.getProductId(), NexonStore.getClientId(), transaction.getMeta(), transaction.getServicePayload(), transaction.getStampParameters(), getIssueType(), new IssueCallback(order));
        }
    }

    private class IssueCallback implements StampApiRequest.Callback {

        private Order order;

        public IssueCallback(Order order) {
            this.order = order;
        }

        @Override
        public void onResponse(JSONObject response) {
            Transaction transaction = order.getTransaction();
            // optString returns an empty string for a missing key, so either key absent or empty
            // fails the order with ServerResponseInvalidError.
            String stamp_id = response.optString("stamp_id");
            String developerPayload = response.optString("payload");

            if (Utility.isNullOrEmpty(stamp_id) || Utility.isNullOrEmpty(developerPayload)) {
                Logger.e(TAG, "stampId or developerPayload shouldn't be null "
                        + " stampId:" + stamp_id + ", developerPayload:" + developerPayload);

                transaction.setError(Constants.ErrorCode.ServerResponseInvalidError);
                order.setOrderState(new OrderFailState());
                return;
            }

            // Payload and stamp id are set before setOrderState because the next state begins
            // running inside that call.
            transaction.setPayload(developerPayload);
            transaction.setStampId(stamp_id);
            transaction.setState(getCompletionState());
            order.setOrderState(getNextOrderState());
        }

        @Override
        public void onError(StampApiError error) {

            // The server error is stored as it came and ends in failure; no retry is made.
            Transaction transaction = order.getTransaction();
            transaction.setError(error);
            order.setOrderState(new OrderFailState());
        }

    }
}
