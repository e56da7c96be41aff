/* Stand-in for the AWS SDK SNS model class of this name (the SNS SDK is not served here; see
 * AmazonSNSClient). */
package com.amazonaws.services.sns.model;

import java.util.Map;

public class GetEndpointAttributesResult {
    private Map<String, String> mAttributes;

    public GetEndpointAttributesResult withAttributes(Map<String, String> attributes) {
        mAttributes = attributes;
        return this;
    }

    public Map<String, String> getAttributes() {
        return mAttributes;
    }
}
