/* Stand-in for the AWS SDK SNS model class of this name (the service behind it, Amazon SNS,
 * cannot be reached here; see AmazonSNSClient). */
package com.amazonaws.services.sns.model;

/**
 * Unlike the SDK class, no CustomUserData or Attributes can be set.
 */
public class CreatePlatformEndpointRequest {
    private String mPlatformApplicationArn;
    private String mToken;

    public CreatePlatformEndpointRequest withPlatformApplicationArn(String arn) {
        mPlatformApplicationArn = arn;
        return this;
    }

    public CreatePlatformEndpointRequest withToken(String token) {
        mToken = token;
        return this;
    }

    public String getPlatformApplicationArn() {
        return mPlatformApplicationArn;
    }

    public String getToken() {
        return mToken;
    }
}
