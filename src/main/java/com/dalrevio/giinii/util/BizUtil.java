package com.dalrevio.giinii.util;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Xml;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Camera address and reply parsing.
 */
public class BizUtil {

    /**
     * Default SharedPreferences key of the camera address.
     */
    private static final String KEY_CAMERA_IP = "camera_ip";

    /**
     * The camera's own address on its Wi-Fi.
     */
    private static final String DEFAULT_CAMERA_IP = "192.72.1.1";

    /**
     * The camera address (host, optionally with ":port") every URL is built from. An empty value
     * means no camera is set.
     */
    public static String getCameraIp(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_CAMERA_IP, DEFAULT_CAMERA_IP);
    }

    /**
     * Turns XML into JSON text. The root element is a key of the outer object. An element is an
     * object whose attributes are string keys and whose child elements are keys; repeated children
     * become an array. An element with only text (or nothing) is that text as a string; text beside
     * attributes or children goes under "content". Text is trimmed and all values stay strings.
     * A missing body or a reply that is not XML gives "{}", so the callers' lookups throw the
     * JSONException they catch.
     */
    public static String xml2JSON(String xml) {
        JSONObject root = new JSONObject();
        // One entry per open element: its object and the text read inside it so far.
        Deque<JSONObject> objects = new ArrayDeque<JSONObject>();
        Deque<StringBuilder> texts = new ArrayDeque<StringBuilder>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    JSONObject object = new JSONObject();
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        object.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    objects.push(object);
                    texts.push(new StringBuilder());
                } else if (event == XmlPullParser.TEXT && !texts.isEmpty()) {
                    texts.peek().append(parser.getText());
                } else if (event == XmlPullParser.END_TAG) {
                    JSONObject object = objects.pop();
                    String text = texts.pop().toString().trim();
                    Object value;
                    if (object.length() == 0) {
                        value = text;
                    } else {
                        if (text.length() > 0) {
                            object.accumulate("content", text);
                        }
                        value = object;
                    }
                    // accumulate turns a second child of the same name into an array.
                    JSONObject parent = objects.isEmpty() ? root : objects.peek();
                    parent.accumulate(parser.getName(), value);
                }
                event = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "{}";
        }
        return root.toString();
    }
}
