/* Stand-in for the AWS SDK SNS model class of this name (the service behind it, Amazon SNS,
 * cannot be reached here; see AmazonSNSClient). */
package com.amazonaws.services.sns.model;

import java.util.List;

public class ListSubscriptionsByTopicResult {
    private List<Subscription> mSubscriptions;

    public ListSubscriptionsByTopicResult withSubscriptions(List<Subscription> subscriptions) {
        mSubscriptions = subscriptions;
        return this;
    }

    /**
     * Null until set here; the SDK answers an empty list.
     */
    public List<Subscription> getSubscriptions() {
        return mSubscriptions;
    }
}
