/*
 * Both public methods encode their params into one byte body and hand it, with its content type,
 * to post. post opens an HttpURLConnection, sends the body with a fixed length, and reads the
 * whole reply into HttpResponseData. The public methods catch any IOException from encoding,
 * connecting or reading and return null, so a non-null result means the server answered, whatever
 * the status. The connection is disconnected in a finally block on every path.
 */
package com.calravia.smp.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Posts to the backend and returns its answer, or null when the server can't be reached.
 * Calls are synchronous: callers run them on their own threads.
 */
public class HttpUtility {

    private static final String CHARSET = "UTF-8";
    /**
     * Separates the multipart parts; by the multipart rules, the string must not occur inside any
     * part's content.
     */
    private static final String BOUNDARY = "----SmpFormBoundary7MA4YWxkTrZu0gW";

    /** Posts the params as a url-encoded form. The list and any value may be null. */
    public HttpResponseData sendPostData(String url, List<NameValuePair> params) {
        StringBuilder form = new StringBuilder();
        try {
            if (params != null) {
                for (NameValuePair param : params) {
                    // '&' goes only between pairs, so one param gives "a=1" and none gives an
                    // empty body.
                    if (form.length() > 0) {
                        form.append('&');
                    }
                    // Form encoding turns spaces into '+', so "a b" becomes "a+b"; every name is
                    // followed by '=', so a null value yields "name=" with nothing after it.
                    form.append(URLEncoder.encode(param.getName(), CHARSET)).append('=');
                    if (param.getValue() != null) {
                        form.append(URLEncoder.encode(param.getValue(), CHARSET));
                    }
                }
            }
            return post(url, "application/x-www-form-urlencoded; charset=UTF-8", form.toString().getBytes(CHARSET));
        } catch (IOException e) {
            return null;
        }
    }

    /** Posts the params and, when given, a JPEG image as the "photo" part of a multipart form. */
    public HttpResponseData sendPostDataWithImage(String url, List<NameValuePair> params, byte[] image) {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (params != null) {
                for (NameValuePair param : params) {
                    // Each field becomes one part: a delimiter line, a disposition header, a blank
                    // line, the value and a CRLF. Names and values are written unencoded, and a
                    // null value is sent as empty.
                    body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + param.getName()
                            + "\"\r\n\r\n" + (param.getValue() == null ? "" : param.getValue()) + "\r\n").getBytes(CHARSET));
                }
            }
            if (image != null) {
                // The image becomes a part named photo with file name photo.jpg and type
                // image/jpeg, and its bytes are written as given.
                body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"photo.jpg\""
                        + "\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(CHARSET));
                body.write(image);
                body.write("\r\n".getBytes(CHARSET));
            }
            // The closing delimiter ends with "--"; with neither params nor an image it is the
            // only line in the body.
            body.write(("--" + BOUNDARY + "--\r\n").getBytes(CHARSET));
            return post(url, "multipart/form-data; boundary=" + BOUNDARY, body.toByteArray());
        } catch (IOException e) {
            return null;
        }
    }

    private HttpResponseData post(String url, String contentType, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Allows 15 s to connect and 30 s for each blocking read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", contentType);
            // Fixed-length streaming sends the body without the connection buffering it first, and
            // requires that exactly body.length bytes are written.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();
            int statusCode = connection.getResponseCode();
            // For status 400 and above, getInputStream throws, so the error stream is read
            // instead; it can be null when there is no body, which leaves the content empty.
            InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    content.write(buffer, 0, n);
                }
                in.close();
            }
            // The reply is decoded as UTF-8 whatever charset the response declares.
            return new HttpResponseData(statusCode, content.toString(CHARSET));
        } finally {
            connection.disconnect();
        }
    }
}
