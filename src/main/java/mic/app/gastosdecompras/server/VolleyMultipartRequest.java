/*
 * getBody() builds the whole body in one in-memory buffer: every text part first, then every file
 * part, then the closing delimiter. getBodyContentType() advertises the same boundary string that
 * separates those parts, so the header and the body agree. The response skips any parsing:
 * parseNetworkResponse only attaches cache headers, and deliverResponse passes it to the listener.
 */
package mic.app.gastosdecompras.server;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Posts multipart/form-data: the text fields of getParams() and the file parts of getByteData().
 * The listener receives the raw response.
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {

    /**
     * Set once per instance from the current time in milliseconds. Both the content-type header
     * and every delimiter in the body read this one field, so they always match.
     */
    private final String boundary = "apiclient-" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> listener;

    public VolleyMultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    /**
     * The default returns null, which getBody treats as having no file parts. A subclass overrides
     * it with a map from form field name to DataPart.
     */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Map<String, String> params = getParams();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Each text part is a delimiter line, a Content-Disposition header naming the
                // field, a blank line, the value, and CRLF. For key "a" and value "x" that is
                // --boundary, the header, an empty line, then x.
                write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                        + entry.getKey() + "\"\r\n\r\n" + entry.getValue() + "\r\n");
            }
        }
        Map<String, DataPart> data = getByteData();
        if (data != null) {
            for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                DataPart part = entry.getValue();
                write(body, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                        + "\"; filename=\"" + part.getFileName() + "\"\r\nContent-Type: " + part.getType() + "\r\n\r\n");
                // The raw bytes are written directly rather than through write(), so binary
                // content never goes through a UTF-8 string conversion.
                body.write(part.getContent(), 0, part.getContent().length);
                write(body, "\r\n");
            }
        }
        // The boundary followed by two dashes ends the body. It is written even when both maps are
        // null, which leaves a body holding only this terminator.
        write(body, "--" + boundary + "--\r\n");
        return body.toByteArray();
    }

    private void write(ByteArrayOutputStream body, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        body.write(bytes, 0, bytes.length);
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
    }

    public static class DataPart {
        private final String fileName;
        private final byte[] content;
        private final String type;

        public DataPart(String fileName, byte[] content, String type) {
            this.fileName = fileName;
            this.content = content;
            this.type = type;
        }

        public String getFileName() {
            return fileName;
        }

        public byte[] getContent() {
            return content;
        }

        public String getType() {
            return type;
        }
    }
}
