/*
 * Reads the server list bundled as an XML resource into a list of maps, one for each server
 * element, holding its country attribute and its host text. The loop moves through the events of
 * res/xml/servers.xml and keeps only start tags named server, at any depth.
 */
package who.use.my.wifi.appcompany.speedtest;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import who.use.my.wifi.appcompany.R;

public class FeedXmlUtil {

    /**
     * This returns the bundled server list from res/xml/servers.xml, one map a server with its
     * "country" and "host".
     */
    public static ArrayList<Object> feed(Context context) {
        ArrayList<Object> servers = new ArrayList<>();
        XmlResourceParser parser = context.getResources().getXml(R.xml.servers);
        try {
            // next() advances before each check, so the loop ends as soon as END_DOCUMENT is
            // reached and never reads past it.
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("server")) {
                    HashMap<String, String> server = new HashMap<>();
                    server.put("country", parser.getAttributeValue(null, "country"));
                    // The host attribute holds a string resource reference, so the host text comes
                    // from the string table rather than from the XML.
                    server.put("host", context.getString(parser.getAttributeResourceValue(null, "host", 0)));
                    servers.add(server);
                }
            }
        } catch (XmlPullParserException | IOException e) {
            // A parse or read error ends the loop early, so the method returns the servers read up
            // to that point.
            e.printStackTrace();
        } finally {
            parser.close();
        }
        return servers;
    }
}
