/* Stand-in for the AWS SDK SNS model class of this name (the service behind it, Amazon SNS,
 * cannot be reached here; see AmazonSNSClient). */
package com.amazonaws.services.sns.model;

public class GetEndpointAttributesRequest {
    private String mEndpointArn;

    public GetEndpointAttributesRequest withEndpointArn(String arn) {
        mEndpointArn = arn;
        return this;
    }

    public String getEndpointArn() {
        return mEndpointArn;
    }
}
