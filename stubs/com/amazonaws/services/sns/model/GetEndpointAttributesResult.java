/* Stand-in for the AWS SDK SNS model class of this name (the service behind it, Amazon SNS,
 * cannot be reached here; see AmazonSNSClient). */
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
