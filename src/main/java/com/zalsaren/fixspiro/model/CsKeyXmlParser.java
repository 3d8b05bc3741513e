package com.zalsaren.fixspiro.model;

import android.os.Environment;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the CS key database: a "cskeys" document of "build" elements (attribute id), each holding
 * "key" elements with name, id, offset and length.
 */
public class CsKeyXmlParser {

    /**
     * A key database on external storage. When it exists it is read instead of the bundled one.
     */
    public static final String CSKEY_XML_FILE = Environment.getExternalStorageDirectory().getAbsolutePath() + "/cskey_db.xml";

    /**
     * Returns the keys of the given build id, or an empty list when the build is not in the stream.
     */
    public List<CskeyItem> parse(InputStream in, int buildId) throws XmlPullParserException, IOException {
        ArrayList<CskeyItem> keys = new ArrayList<CskeyItem>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        boolean inBuild = false;
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                if (parser.getName().equals("build")) {
                    inBuild = Integer.parseInt(parser.getAttributeValue(null, "id")) == buildId;
                } else if (inBuild && parser.getName().equals("key")) {
                    keys.add(new CskeyItem(parser.getAttributeValue(null, "name"),
                            Integer.parseInt(parser.getAttributeValue(null, "id")),
                            Integer.parseInt(parser.getAttributeValue(null, "offset")),
                            Integer.parseInt(parser.getAttributeValue(null, "length"))));
                }
            } else if (event == XmlPullParser.END_TAG && parser.getName().equals("build")) {
                inBuild = false;
            }
            event = parser.next();
        }
        return keys;
    }
}
