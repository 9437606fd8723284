/*
 * Builds a multipart/form-data body by hand for a Volley request and decodes the text of the
 * answer. getBody asks getByteData for the parts and frames each one between boundary lines. That
 * method returns an empty map by default, so a caller overrides it to supply the files.
 * parseNetworkResponse decodes the answer using the charset from the response headers, and
 * deliverResponse hands the text to the listener.
 */
package it.bravalor.fit_sicim;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

// A multipart/form-data POST: each entry of getByteData() is sent as a file part named by its key;
// the answer's text goes to the listener.
public class VolleyMultipartRequest extends Request<String> {

    /**
     * The boundary is fixed once per request from the creation time in milliseconds. The same
     * value must appear in getBodyContentType and in every delimiter written by getBody.
     */
    private final String boundary = "volley-" + System.currentTimeMillis();
    private final Response.Listener<String> mListener;

    public VolleyMultipartRequest(int method, String url, Response.Listener<String> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    /**
     * With this default, getBody writes only the closing delimiter "--boundary--".
     */
    protected Map<String, DataPart> getByteData() {
        return new HashMap<>();
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + boundary;
    }

    /**
     * For each entry, the body gets an opening delimiter, headers that carry the key as the field
     * name and the DataPart's file name, a blank line, the raw bytes, and a CRLF. A final
     * delimiter ending in "--" closes the body. Entries come out in the map's iteration order.
     */
    @Override
    public byte[] getBody() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            for (Map.Entry<String, DataPart> part : getByteData().entrySet()) {
                bos.write(("--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"" + part.getKey() + "\"; filename=\"" + part.getValue().getFileName() + "\"\r\n"
                        + "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                bos.write(part.getValue().getContent());
                bos.write("\r\n".getBytes("UTF-8"));
            }
            bos.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bos.toByteArray();
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String testo;
        try {
            // When the headers name no charset, Volley's parseCharset falls back to ISO-8859-1.
            testo = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            // This fallback uses the platform's default charset.
            testo = new String(response.data);
        }
        return Response.success(testo, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        mListener.onResponse(response);
    }

    /**
     * Holds a file name and the content array it was given; the content is stored without copying.
     */
    public static class DataPart {
        private final String fileName;
        private final byte[] content;

        public DataPart(String fileName, byte[] content) {
            this.fileName = fileName;
            this.content = content;
        }

        public String getFileName() {
            return fileName;
        }

        public byte[] getContent() {
            return content;
        }
    }
}
