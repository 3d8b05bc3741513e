/*
 * Holds two integer settings, an upgrade behaviour and a confirmation method, and fills them from
 * an XML file or stream. Either load overload builds a SAX reader, turns off external entities and
 * attaches a ConfigXMLHandler. Because that handler is an inner class, it writes straight into
 * this object's fields as each matching item is seen. Settings the XML does not name keep their
 * previous values, which start at the Unknown constants.
 */
package com.zalsaren.fixspiro.model;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class UserKeyConfiguration {

    // Upgrade behaviour, read from the "userkey0" item
    public final static int UpgradeMethodUnknown = 0;
    public final static int UpgradeMethod1 = 1;
    public final static int UpgradeMethod2 = 2;
    public final static int UpgradeMethod3 = 3;
    public final static int UpgradeMethod4 = 4;

    private int mUpgradeBehaviour = UpgradeMethodUnknown;

    // Confirmation method, read from the "userkey1" item
    public final static int ConfirmationMethodUnknown = 0;
    public final static int ConfirmationMethod1 = 1;
    public final static int ConfirmationMethod2 = 2;
    public final static int ConfirmationMethod3 = 3;
    public final static int ConfirmationMethod4 = 4;

    private int mConfirmationMethod = ConfirmationMethodUnknown;

    public UserKeyConfiguration() {
    }

    public int getUpgradeBehaviour() {
        return mUpgradeBehaviour;
    }

    public void setUpgradeBehaviour(int upgradeBehaviour) {
        this.mUpgradeBehaviour = upgradeBehaviour;
    }

    public int getConfirmationMethod() {
        return mConfirmationMethod;
    }

    public void setConfirmationMethod(int confirmationMethod) {
        this.mConfirmationMethod = confirmationMethod;
    }

    // Turns off resolution of external entities where the parser supports it
    private static void disableExternalEntities(XMLReader reader) {
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException e) {
            // parser does not recognize these features
        }
    }

    /**
     * Returns true only when the file exists and parses fully. A missing file, set-up failure,
     * malformed XML or read error gives false, and items handled before a parse error stay
     * applied.
     */
    public boolean load(String fileLocation) {
        try {
            File file = new File(fileLocation);
            if (file.exists()) {
                SAXParserFactory parserFactory = SAXParserFactory.newInstance();
                SAXParser parser = parserFactory.newSAXParser();
                XMLReader reader = parser.getXMLReader();
                disableExternalEntities(reader);

                ConfigXMLHandler configXMLHandler = new ConfigXMLHandler();
                reader.setContentHandler(configXMLHandler);

                // try-with-resources closes the file even when parse throws, before the catch
                // blocks run.
                try (InputStream fileInputStream = new FileInputStream(file)) {
                    reader.parse(new InputSource(fileInputStream));
                }
                return true;
            }
        } catch (ParserConfigurationException e) {
            Log.e("UserConfiguration", "sax parse error", e);
            return false;
        } catch (SAXException e) {
            Log.e("UserConfiguration", "sax error", e);
            return false;
        } catch (IOException e) {
            // This failure is only printed, then control falls through to the false below.
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Same parse as the file overload but on a caller-supplied stream; null returns false before
     * any parser is built.
     */
    public boolean load(InputStream configInputStream) {
        if (configInputStream == null)
            return false;

        try {
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            SAXParser parser = parserFactory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            disableExternalEntities(reader);

            ConfigXMLHandler configXMLHandler = new ConfigXMLHandler();
            reader.setContentHandler(configXMLHandler);

            reader.parse(new InputSource(configInputStream));
            return true;
        } catch (ParserConfigurationException e) {
            Log.e("UserConfiguration", "sax parse error", e);
            return false;
        } catch (SAXException e) {
            Log.e("UserConfiguration", "sax error", e);
            return false;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Elements are matched by qualified name and attributes are read by position, not by name: the
     * first is the key and the second a hexadecimal value, so attribute order in the XML matters.
     */
    public class ConfigXMLHandler extends DefaultHandler {
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            if (qName.equals("item")) {
                // Example: <item k="userkey0" v="1F"/> sets mUpgradeBehaviour to 31. An item
                // without attributes gives null and is skipped; a missing or non-hex second
                // attribute makes parseInt throw, which is caught, so the field keeps its old
                // value.
                if (attributes.getValue(0) != null && attributes.getValue(0).equalsIgnoreCase("userkey0")) {
                    try {
                        mUpgradeBehaviour = Integer.parseInt(attributes.getValue(1), 16);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Tested independently of userkey0; if several items share a key, the last one
                // that parses wins.
                if (attributes.getValue(0) != null && attributes.getValue(0).equalsIgnoreCase("userkey1")) {
                    try {
                        mConfirmationMethod = Integer.parseInt(attributes.getValue(1), 16);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);
        }
    }
}
