package com.telredor.iheart.iheart;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/**
 * Talks to the iHeart server: every call is a form-encoded POST answered by a JSON object.
 */
public class ServerUtils {

    /**
     * Posts params to url and returns the answer as a JSONObject; null when the server cannot be
     * reached, answers with an error status or answers with something that is not JSON. Callers
     * treat null as "server not available".
     */
    public static JSONObject PostToUrl(String url, Map<String, String> params) {
        HttpURLConnection connection = null;
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                // A key and its value are URL-encoded, so a value holding '&' or '=' stays one
                // field; a null value goes out empty, key=null giving "key=".
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
            }
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(url).openConnection();
            // A slow or silent server gives null after 10 s to connect or 20 s per read, not a
            // hang.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The length is set in bytes, so Content-Length matches the UTF-8 body even with
            // non-ASCII characters.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            // Any status other than 200, even another 2xx, gives null.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(answer);
            }
            return new JSONObject(answer.toString("UTF-8"));
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
