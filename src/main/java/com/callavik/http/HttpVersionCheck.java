/*
 * Fetches the version-check XML from the config URL and returns a flat Vector of strings in
 * document order: each for_version's text followed by its prior attribute, then the do, number and
 * link texts. The wifi, value, content-ip and guide-ip tags are not added to the vector; their
 * text is written straight into static fields of HttpDataGetter, so the call also updates those
 * shared network settings. The handler fills the outer instance's versionVector, and that same
 * vector is what getPaserValue returns.
 */
package com.callavik.http;

import com.callavik.GlobalVariable;
import com.callavik.Log;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class HttpVersionCheck {

    /**
     * Replaced by each new VersionSAXHandler, so every getVersionInfo call starts from an empty
     * vector.
     */
    private Vector<String> versionVector = null;

    public Vector<String> getVersionInfo() {
        String _url = GlobalVariable.APP_CONFIG_URL
                + GlobalVariable.APP_VERSION_CHECK;

        VersionSAXHandler versionSAXHandler = new VersionSAXHandler();
        // Uses a 2000 ms timeout, well below DEFAULT_TIMEOUT; with WebServiceCall's single retry
        // this allows up to two attempts.
        this.versionVector = (Vector<String>) WebServiceCall.invokeWithTimeout(
                _url, versionSAXHandler, 2000);

        // By now CONTENT_IP reflects any content-ip element the file carried.
        Log.i("_url====",
                _url + "========CONTENT_IP==="
                        + HttpDataGetter.CONTENT_IP);
        return this.versionVector;

    }

    public class VersionSAXHandler extends WebServiceXMLHandler {

        /**
         * Codes 1 to 8 name the open tag and 0 means none. Unlisted tags leave flag as it is, and
         * endElement clears it, so only an unlisted tag nested directly inside a listed one
         * inherits that tag's code.
         */
        short flag = 0;
        private String old_Version;
        private String new_Version;
        private String _action;
        private String new_link;
        private String version_Prior;
        private StringBuffer text = new StringBuffer();
        private int elementStart;

        public VersionSAXHandler() {
            versionVector = new Vector<String>();
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes)
                throws SAXException {
            text.setLength(0);
            // Records where this element's entries begin, so characters can roll them back.
            elementStart = versionVector.size();
            if ("for_version".equals(localName)) {
                flag = 1;
                // SAX returns null for a missing attribute, and that null is then stored in the
                // vector.
                version_Prior = attributes.getValue("prior");
            } else if ("do".equals(localName)) {
                flag = 2;

            } else if ("number".equals(localName)) {
                flag = 3;
            } else if ("link".equals(localName)) {
                flag = 4;
            } else if ("wifi".equals(localName)) {
                flag = 5;
            } else if ("value".equals(localName)) {
                flag = 6;
            } else if ("content-ip".equals(localName)) {
                flag = 7;
            } else if ("guide-ip".equals(localName)) {
                flag = 8;
            }

        }

        @Override
        public void characters(char[] characters, int start, int length) {
            // The parser may hand one text in several calls: chData is the element's text so far,
            // and what an earlier call added to the vector for this element is taken back.
            String chData = text.append(characters, start, length).toString().trim();
            if (flag != 0) {
                // Example: "1.2" delivered as "1." then "2". The first call grows the vector from
                // 0 to 2 with "1." and prior; the second truncates it back to 0 and adds "1.2" and
                // prior.
                versionVector.setSize(elementStart);
            }
            switch (flag) {
                case 1:
                    old_Version = chData;
                    versionVector.addElement(old_Version);
                    versionVector.addElement(version_Prior);
                    break;

                case 2:
                    _action = chData;
                    versionVector.addElement(_action);
                    break;

                case 3:
                    new_Version = chData;
                    versionVector.addElement(new_Version);
                    break;

                case 4:
                    new_link = chData;
                    versionVector.addElement(new_link);
                    break;

                case 5:
                    // Cases 5 to 8 overwrite on every chunk, so the last call leaves the element's
                    // full text.
                    HttpDataGetter.NETWORK_WIFI = chData;
                    break;

                case 6:
                    HttpDataGetter.NETWORK_NONWIFI = chData;
                    break;

                case 7:
                    HttpDataGetter.CONTENT_IP = chData;
                    break;

                case 8:
                    HttpDataGetter.GUIDE_IP = chData;
                    break;

                default:
                    break;
            }

        }

        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException {
            // Stops text that follows a closing tag from being credited to that element.
            flag = 0;

        }

        @Override
        public Object getPaserValue() {
            return versionVector;
        }

    }

}
