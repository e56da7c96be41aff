/* Stand-in for the AWS SDK SNS model class of this name (the service behind it, Amazon SNS,
 * cannot be reached here; see AmazonSNSClient). */
package com.amazonaws.services.sns.model;

public class ListSubscriptionsByTopicRequest {
    private final String mTopicArn;

    public ListSubscriptionsByTopicRequest(String topicArn) {
        mTopicArn = topicArn;
    }

    public String getTopicArn() {
        return mTopicArn;
    }
}
