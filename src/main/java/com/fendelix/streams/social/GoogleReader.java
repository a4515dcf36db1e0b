/*
 * Fetches a Google Reader subscription list over an OAuth-signed HTTPS request and returns its
 * "subscriptions" JSON array. The no-argument getSubscriptions builds the GET, signs it with the
 * consumer set up in the constructor, reads the response body as a string and passes it to the
 * string overload for parsing. Both return null when signing or parsing fails, while I/O errors
 * from the request propagate to the caller.
 */
package com.fendelix.streams.social;

import com.fendelix.streams.util.IOUtil;

import java.io.IOException;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleReader {
    private CommonsHttpOAuthConsumer consumer;
    private DefaultHttpClient client = new DefaultHttpClient();

    public GoogleReader(String consumerKey, String consumerSecret, String token,
            String tokenSecret) {
        consumer = new CommonsHttpOAuthConsumer(consumerKey, consumerSecret);
        // The access token is attached once here, so each later sign call carries it.
        consumer.setTokenWithSecret(token, tokenSecret);
    }

    public JSONArray getSubscriptions(String data) {
        JSONArray array = null;
        try {
            JSONObject obj = new JSONObject(data);

            array = obj.getJSONArray("subscriptions");
        } catch (JSONException e) {
        }

        return array;
    }

    public JSONArray getSubscriptions() throws IOException {
        JSONArray result;
        try {
            HttpGet get = new HttpGet(
                    "https://www.google.com/reader/api/0/subscription/list?client=TPT&output=json");

            consumer.sign(get);
            HttpResponse res = client.execute(get);
            String body = IOUtil.toString(res.getEntity().getContent());
            result = getSubscriptions(body);
        } catch (OAuthException e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }
}
