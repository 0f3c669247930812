/*
 * Cancels the current stamp with the server using a fixed user-cancel reason. On success the
 * transaction becomes Canceled and the order completes; on error the stamp error is stored and the
 * order moves to failure.
 */
package com.callalin.platform.store.billing;

import com.callalin.platform.store.billing.api.CancelRequest;
import com.callalin.platform.store.billing.api.StampApiError;
import com.callalin.platform.store.billing.api.StampApiRequest;

import kr.co.callalin.utility.Logger;

import org.json.JSONObject;

class OrderCancelState extends OrderState {

    private static final String TAG = OrderCancelState.class.getName();

    @Override
    void process(final Order order) {
        final Transaction transaction = order.getTransaction();
        Logger.d(TAG, "[Billing#" + order.getLoggerSerialNumber() + "]");

        // The stamp id set during issue identifies what is cancelled; both reason strings are
        // constants.
        CancelRequest.request(transaction.getStampId(), "user_cancel", "canceled by user", new StampApiRequest.Callback() {
            @Override
            public void onResponse(JSONObject response) {
                transaction.setState(Transaction.State.Canceled);
                order.setOrderState(new OrderCompleteState());
            }

            @Override
            public void onError(StampApiError error) {
                transaction.setError(error);
                order.setOrderState(new OrderFailState());
            }
        });
    }

}
