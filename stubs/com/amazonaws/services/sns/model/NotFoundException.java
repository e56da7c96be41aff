/* Stand-in for the AWS SDK SNS model class of this name (the service behind it, Amazon SNS,
 * cannot be reached here; see AmazonSNSClient). */
package com.amazonaws.services.sns.model;

import com.amazonaws.AmazonServiceException;

/**
 * Extends AmazonServiceException directly; the SDK's class extends AmazonSNSException.
 */
public class NotFoundException extends AmazonServiceException {
    public NotFoundException(String message) {
        super(message);
    }
}
