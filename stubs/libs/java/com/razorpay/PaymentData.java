// Stand-in for Razorpay PaymentData: the payment id and signature of a checkout.
package com.razorpay;

public class PaymentData {
    private final String paymentId;
    private final String signature;

    public PaymentData(String paymentId, String signature) {
        this.paymentId = paymentId;
        this.signature = signature;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getSignature() {
        return signature;
    }
}
