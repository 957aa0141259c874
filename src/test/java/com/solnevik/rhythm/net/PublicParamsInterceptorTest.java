/*
 * Checks PublicParamsInterceptor through a real OkHttp client that never touches the network. Each
 * case compares parameters as sorted lists, so the order in which the interceptor appends them
 * does not matter.
 */
package com.solnevik.rhythm.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.solnevik.rhythm.utils.DeviceUtil;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Test;

public class PublicParamsInterceptorTest {
    private final List<Request> sent = new ArrayList<>();
    /** The interceptor as Rest installs it, then a last one that keeps what would go out and answers 200. */
    private final OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new PublicParamsInterceptor())
            .addInterceptor(chain -> {
                sent.add(chain.request());
                return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                        .body(ResponseBody.create(null, "")).build();
            }).build();

    private Request send(Request r) throws Exception {
        // The response is closed at once because only the request matters.
        client.newCall(r).execute().close();
        // Returns the request as the last interceptor saw it, after PublicParamsInterceptor had
        // changed it.
        return sent.get(sent.size() - 1);
    }

    /** The common parameters join every GET query and form POST; JSON and multipart bodies go as they are. */
    @Test
    public void commonParamsOnGetAndFormOnly() throws Exception {
        // The Mac value is computed here from DeviceUtil rather than written out, because it
        // depends on the machine running the test.
        String common = "Cid=Solnevik_Android&Av=1.1.1&Mac=" + DeviceUtil.getWifiMacAddress()
                + "&Did=devicesID&Chn=渠道号&Cc=CN&Lang=zh";
        HttpUrl get = send(new Request.Builder().url("http://127.0.0.1/api/Template/GetTemplate?Type=Tiktok").build()).url();
        assertEquals("Tiktok", get.queryParameter("Type"));
        assertEquals(sorted("Type=Tiktok&" + common), sorted(get.query()));

        FormBody form = (FormBody) send(new Request.Builder().url("http://127.0.0.1/api/x")
                .post(new FormBody.Builder().add("Description", "hi").build()).build()).body();
        StringBuilder fields = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            fields.append(i == 0 ? "" : "&").append(form.name(i)).append('=').append(form.value(i));
        }
        // Description=hi is 14 characters, so this checks that the original field stays first,
        // ahead of the added ones.
        assertEquals("Description=hi", fields.substring(0, 14));
        assertEquals(sorted("Description=hi&" + common), sorted(fields.toString()));

        RequestBody json = RequestBody.create(MediaType.get("application/json"), "{\"Description\":\"hi\"}");
        Request jsonSent = send(new Request.Builder().url("http://127.0.0.1/api/Feedback/AddFeedback").post(json).build());
        // assertSame proves the JSON body object itself was forwarded, not a rebuilt copy, and the
        // next line checks that the URL gained no query.
        assertSame(json, jsonSent.body());
        assertEquals(null, jsonSent.url().query());

        RequestBody multipart = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("a", "b").build();
        assertSame(multipart, send(new Request.Builder().url("http://127.0.0.1/api/x").post(multipart).build()).body());
    }

    private static List<String> sorted(String query) {
        // Splitting on & and sorting in natural order makes two queries equal when they hold the
        // same pairs in any order.
        List<String> parts = new ArrayList<>(List.of(query.split("&")));
        parts.sort(null);
        return parts;
    }
}
