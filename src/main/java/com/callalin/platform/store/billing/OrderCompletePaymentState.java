/*
 * Marks the transaction PaymentCompleted and sets no further state; Order counts this state as
 * completed, so the payment callback fires right after and the order stops here.
 */
package com.callalin.platform.store.billing;

import kr.co.callalin.utility.Logger;

class OrderCompletePaymentState extends OrderState {
    private static final String TAG = OrderCompletePaymentState.class.getName();

    @Override
    void process(Order order) {

        final Transaction transaction = order.getTransaction();
        Logger.d(TAG, "[Billing#" + order.getLoggerSerialNumber()
                + "]" + " Waiting to Delivery - " + transaction);

        transaction.setState(Transaction.State.PaymentCompleted);

        // Logs only; these delivery steps run outside this library before finish is called.
        Logger.d(TAG, " Game must process below.");
        Logger.d(TAG,"1. Game        >>>  Game Server  - Request delivery item with Token");
        Logger.d(TAG,"2. Game Server >>>  Stamp Server - Validate item with Token");
        Logger.d(TAG,"3. Game Server                   - Delivery item");
        Logger.d(TAG,"4. Game Server >>>  Game         - Response delivery item with Token");

    }

}
