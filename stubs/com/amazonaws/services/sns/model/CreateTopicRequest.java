/* Stand-in for the AWS SDK SNS model class of this name (the service behind it, Amazon SNS,
 * cannot be reached here; see AmazonSNSClient). */
package com.amazonaws.services.sns.model;

public class CreateTopicRequest {
    private final String mName;

    public CreateTopicRequest(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
