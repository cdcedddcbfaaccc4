package com.zalvomex.insidechat.aws;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.garrilin.streannott.application.AppController;
import com.zalvomex.insidechat.R;

/**
 * The chat's SNS client: static credentials, us-east-1, endpoint from the sns_endpoint setting
 * unless setEndpoint replaced it.
 */
public class AWSController {

    private static final String ACCESS_KEY = "YOUR_AWS_ACCESS_KEY";
    private static final String SECRET_KEY = "YOUR_AWS_SECRET_KEY";

    private static String endpoint;
    private static AmazonSNSClient client;

    public static synchronized void setEndpoint(String url) {
        endpoint = url;
        client = null;
    }

    public static synchronized AmazonSNSClient getSNSClient() {
        if (client == null) {
            client = new AmazonSNSClient(new BasicAWSCredentials(ACCESS_KEY, SECRET_KEY));
            client.setRegion(Region.getRegion(Regions.US_EAST_1));
            client.setEndpoint(endpoint != null ? endpoint : AppController.getInstance().getString(R.string.sns_endpoint));
        }
        return client;
    }
}
