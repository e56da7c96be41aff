/* Stand-in for the AWS SDK SNS model class of this name (the service behind it, Amazon SNS,
 * cannot be reached here; see AmazonSNSClient). */
package com.amazonaws.services.sns.model;

public class CreateTopicResult {
    private String mTopicArn;

    public CreateTopicResult withTopicArn(String arn) {
        mTopicArn = arn;
        return this;
    }

    public String getTopicArn() {
        return mTopicArn;
    }
}
