/*
 * Helpers for URL-encoded query strings and HTTP bodies. They parse a query into a map, build one
 * back from a map either sorted by key or in map order, sort entries by key, and read a whole
 * stream as UTF-8 text.
 */
package com.zenbenex.cbline.talk_engine;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpUtils {

    /**
     * Splits on & and then =, and decodes each part. "a=1&b" gives {a:"1", b:""}; "x=1=2" keeps
     * only "1" for x; a repeated key keeps its last value. A null or empty query yields an empty
     * map.
     */
    public static Map<String, String> queryToMap(String query) {
        Map<String, String> map = new HashMap<>();
        if (!TextUtils.isEmpty(query)) {
            String[] vars = query.split("&");
            for (String var : vars) {
                String[] pair = var.split("=");
                String key = "";
                String value = "";

                try {
                    if (pair.length > 0) {
                        key = URLDecoder.decode(pair[0], "utf-8");
                    }
                    if (pair.length > 1) {
                        value = URLDecoder.decode(pair[1], "utf-8");
                    }
                    map.put(key, value);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return map;
    }

    /**
     * Keys are ordered by String.compareTo, so uppercase sorts before lowercase. For example,
     * {b:"2", a:"x y"} becomes "a=x+y&b=2".
     */
    public static String createSortedName(Map<String, String> params) {
        List<Map.Entry<String, String>> paramList = sortParams(params);
        List<String> encodeParams = new ArrayList<>();
        try {
            for (Map.Entry<String, String> entry : paramList) {
                encodeParams.add(URLEncoder.encode(entry.getKey(), "utf-8") + "=" + URLEncoder.encode(entry.getValue(), "utf-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return TextUtils.join("&", encodeParams);
    }


    /**
     * The order follows the map's iteration order, which is unspecified for a HashMap.
     */
    public static String createName(Map<String, String> values) {
        List<String> encodeParams = new ArrayList<>();
        try {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                encodeParams.add(URLEncoder.encode(entry.getKey(), "utf-8") + "=" + URLEncoder.encode(entry.getValue(), "utf-8"));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return TextUtils.join("&", encodeParams);
    }

    public static List<Map.Entry<String, String>> sortParams(Map<String, String> params) {
        List<Map.Entry<String, String>> paramlist = new ArrayList<>(params.entrySet());
        Collections.sort(paramlist, new Comparator<Map.Entry<String, String>>() {
            @Override
            public int compare(Map.Entry<String, String> entry1, Map.Entry<String, String> entry2) {
                return entry1.getKey().compareTo(entry2.getKey());
            }
        });
        return paramlist;
    }

    /**
     * Reads until end of stream and decodes everything at once, so a multibyte character split
     * across two 1024-byte reads still decodes correctly. The stream is not closed here.
     */
    public static String readString(InputStream inputStream) throws IOException {
        ByteArrayOutputStream rawBuffer = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];

        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            rawBuffer.write(buffer, 0, read);
        }

        return rawBuffer.toString("UTF-8");
    }
}
