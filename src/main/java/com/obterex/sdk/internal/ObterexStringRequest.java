/*
 * Sends a string as the UTF-8 body of a Volley POST and bypasses Volley's response cache.
 */
package com.obterex.sdk.internal;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.nio.charset.StandardCharsets;

/**
 * A POST whose body is the given text (the newline-separated events); never cached.
 */
public class ObterexStringRequest extends StringRequest {
    private final String body;

    public ObterexStringRequest(String url, String body, Response.Listener<String> listener,
                                Response.ErrorListener errorListener) {
        super(Method.POST, url, listener, errorListener);
        this.body = body;
        setShouldCache(false);
    }

    @Override
    public String getBodyContentType() {
        // Declares UTF-8 to match the bytes getBody produces, so non-ASCII event text is decoded
        // correctly by the receiver.
        return "text/plain; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        return body.getBytes(StandardCharsets.UTF_8);
    }
}
