/* Stand-in for the AWS SDK SNS model class of this name (the service behind it, Amazon SNS,
 * cannot be reached here; see AmazonSNSClient). */
package com.amazonaws.services.sns.model;

import java.util.Map;

public class SetEndpointAttributesRequest {
    private String mEndpointArn;
    private Map<String, String> mAttributes;

    public SetEndpointAttributesRequest withEndpointArn(String arn) {
        mEndpointArn = arn;
        return this;
    }

    public SetEndpointAttributesRequest withAttributes(Map<String, String> attributes) {
        mAttributes = attributes;
        return this;
    }

    public String getEndpointArn() {
        return mEndpointArn;
    }

    public Map<String, String> getAttributes() {
        return mAttributes;
    }
}
