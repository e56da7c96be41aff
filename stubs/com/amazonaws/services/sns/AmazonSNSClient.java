/* Stand-in for the AWS SDK's Amazon SNS client (the client works only against Amazon's push
 * service, a server that pushes to devices, which cannot be had here): an in-memory SNS shared
 * by every client of the process, keeping platform endpoints, topics and subscriptions and
 * answering as SNS does (new ARNs, NotFoundException for unknown endpoints, topics and
 * subscriptions, InvalidParameterException for a token already registered with different
 * attributes). Topics are known by region and name. */
package com.amazonaws.services.sns;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.CreateTopicRequest;
import com.amazonaws.services.sns.model.DeleteEndpointRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesResult;
import com.amazonaws.services.sns.model.InvalidParameterException;
import com.amazonaws.services.sns.model.ListSubscriptionsByTopicRequest;
import com.amazonaws.services.sns.model.ListSubscriptionsByTopicResult;
import com.amazonaws.services.sns.model.NotFoundException;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.amazonaws.services.sns.model.SubscribeResult;
import com.amazonaws.services.sns.model.Subscription;
import com.amazonaws.services.sns.model.UnsubscribeRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AmazonSNSClient {
    private static final Object sLock = new Object();
    private static final Map<String, Map<String, String>> sEndpoints = new LinkedHashMap<>();
    private static final HashSet<String> sTopics = new HashSet<>();
    private static final Map<String, Subscription> sSubscriptions = new LinkedHashMap<>();
    private String mRegion = "us-east-1";

    /**
     * The credentials are ignored, while the SDK client signs each request with them; this one
     * sends nothing over the network.
     */
    public AmazonSNSClient(AWSCredentialsProvider credentialsProvider) {
    }

    public void setRegion(Region region) {
        mRegion = region.getName();
    }

    private static Map<String, String> endpoint(String arn) {
        Map<String, String> attributes = sEndpoints.get(arn);
        if (attributes == null) {
            throw new NotFoundException("Endpoint does not exist");
        }
        return attributes;
    }

    /** "region:name" of a topic ARN (arn:aws:sns:region:account:name), or null. */
    private static String topicKey(String topicArn) {
        String[] p = topicArn.split(":");
        return p.length == 6 && topicArn.startsWith("arn:aws:sns:") ? p[3] + ":" + p[5] : null;
    }

    private static String knownTopic(String topicArn) {
        String key = topicKey(topicArn);
        if (!sTopics.contains(key)) {
            throw new NotFoundException("Topic does not exist");
        }
        return key;
    }

    public CreatePlatformEndpointResult createPlatformEndpoint(CreatePlatformEndpointRequest request) {
        String[] p = String.valueOf(request.getPlatformApplicationArn()).split(":", 6);
        if (p.length < 6 || !p[5].startsWith("app/") || p[5].split("/").length != 3) {
            throw new InvalidParameterException("Invalid parameter: PlatformApplicationArn");
        }
        String token = request.getToken();
        synchronized (sLock) {
            String prefix = "arn:aws:sns:" + mRegion + ":" + p[4] + ":endpoint/" + p[5].substring(4) + "/";
            for (Map.Entry<String, Map<String, String>> e : sEndpoints.entrySet()) {
                if (e.getKey().startsWith(prefix) && token.equals(e.getValue().get("Token"))) {
                    // The request carries no CustomUserData, so any stored one differs.
                    if (e.getValue().get("CustomUserData") != null) {
                        throw new InvalidParameterException("Invalid parameter: Token Reason: Endpoint " + e.getKey()
                                + " already exists with the same token, but different attributes.");
                    }
                    return new CreatePlatformEndpointResult().withEndpointArn(e.getKey());
                }
            }
            String arn = prefix + UUID.randomUUID();
            Map<String, String> attributes = new HashMap<>();
            attributes.put("Token", token);
            attributes.put("Enabled", "true");
            sEndpoints.put(arn, attributes);
            return new CreatePlatformEndpointResult().withEndpointArn(arn);
        }
    }

    public GetEndpointAttributesResult getEndpointAttributes(GetEndpointAttributesRequest request) {
        synchronized (sLock) {
            return new GetEndpointAttributesResult().withAttributes(new HashMap<>(endpoint(request.getEndpointArn())));
        }
    }

    /**
     * Like deleteEndpoint and unsubscribe, this returns nothing, whereas the SDK returns a result
     * object from each of these calls.
     */
    public void setEndpointAttributes(SetEndpointAttributesRequest request) {
        synchronized (sLock) {
            endpoint(request.getEndpointArn()).putAll(request.getAttributes());
        }
    }

    public void deleteEndpoint(DeleteEndpointRequest request) {
        synchronized (sLock) {
            sEndpoints.remove(request.getEndpointArn());
        }
    }

    /**
     * Returns nothing, whereas the SDK returns a CreateTopicResult that holds the topic's ARN.
     */
    public void createTopic(CreateTopicRequest request) {
        synchronized (sLock) {
            sTopics.add(mRegion + ":" + request.getName());
        }
    }

    /** Subscribing the same endpoint to a topic again gives the existing subscription. */
    public SubscribeResult subscribe(SubscribeRequest request) {
        synchronized (sLock) {
            String key = knownTopic(request.getTopicArn());
            for (Subscription s : sSubscriptions.values()) {
                if (key.equals(topicKey(s.getTopicArn())) && s.getProtocol().equals(request.getProtocol())
                        && s.getEndpoint().equals(request.getEndpoint())) {
                    return new SubscribeResult().withSubscriptionArn(s.getSubscriptionArn());
                }
            }
            String arn = request.getTopicArn() + ":" + UUID.randomUUID();
            sSubscriptions.put(arn, new Subscription(arn, request.getTopicArn(), request.getProtocol(), request.getEndpoint()));
            return new SubscribeResult().withSubscriptionArn(arn);
        }
    }

    public void unsubscribe(UnsubscribeRequest request) {
        synchronized (sLock) {
            if (sSubscriptions.remove(request.getSubscriptionArn()) == null) {
                throw new NotFoundException("Subscription does not exist");
            }
        }
    }

    public ListSubscriptionsByTopicResult listSubscriptionsByTopic(ListSubscriptionsByTopicRequest request) {
        synchronized (sLock) {
            String key = knownTopic(request.getTopicArn());
            // All matches come back in one list with no next token, whereas SNS returns
            // subscriptions in pages of at most 100 per call.
            List<Subscription> list = new ArrayList<>();
            for (Subscription s : sSubscriptions.values()) {
                if (key.equals(topicKey(s.getTopicArn()))) {
                    list.add(s);
                }
            }
            return new ListSubscriptionsByTopicResult().withSubscriptions(list);
        }
    }
}
