/* Stand-in for the AWS SDK SNS model class of this name (the SNS SDK is not served here; see
 * AmazonSNSClient). */
package com.amazonaws.services.sns.model;

public class UnsubscribeRequest {
    private final String mSubscriptionArn;

    public UnsubscribeRequest(String subscriptionArn) {
        mSubscriptionArn = subscriptionArn;
    }

    public String getSubscriptionArn() {
        return mSubscriptionArn;
    }
}
