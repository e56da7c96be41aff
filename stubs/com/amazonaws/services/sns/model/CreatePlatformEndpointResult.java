/* Stand-in for the AWS SDK SNS model class of this name (the service behind it, Amazon SNS,
 * cannot be reached here; see AmazonSNSClient). */
package com.amazonaws.services.sns.model;

public class CreatePlatformEndpointResult {
    private String mEndpointArn;

    public CreatePlatformEndpointResult withEndpointArn(String arn) {
        mEndpointArn = arn;
        return this;
    }

    public String getEndpointArn() {
        return mEndpointArn;
    }
}
