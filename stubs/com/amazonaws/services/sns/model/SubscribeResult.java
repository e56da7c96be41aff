/* Stand-in for the AWS SDK SNS model class of this name (the service behind it, Amazon SNS,
 * cannot be reached here; see AmazonSNSClient). */
package com.amazonaws.services.sns.model;

public class SubscribeResult {
    private String mSubscriptionArn;

    public SubscribeResult withSubscriptionArn(String arn) {
        mSubscriptionArn = arn;
        return this;
    }

    public String getSubscriptionArn() {
        return mSubscriptionArn;
    }
}
