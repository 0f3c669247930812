/*
 * Marks the transaction Failed and moves straight to OrderCompleteState, ending the order with
 * whatever error an earlier step stored.
 */
package com.callalin.platform.store.billing;

import kr.co.callalin.utility.Logger;

class OrderFailState extends OrderState {

    private static final String TAG = OrderFailState.class.getName();

    @Override
    void process(Order order) {
        final Transaction transaction = order.getTransaction();
        Logger.d(TAG, "[Billing#" + order.getLoggerSerialNumber() + "]");

        transaction.setState(Transaction.State.Failed);
        order.setOrderState(new OrderCompleteState());
    }

}
