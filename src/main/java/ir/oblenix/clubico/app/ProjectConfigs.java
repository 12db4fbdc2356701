/*
 * A singleton, built on the first getInstance call, walks the pull-parser events of the configs
 * XML until the first configs start tag, copies all of that tag's attributes into a map and stops.
 * Reads then look the map up by an AttrName constant's exact name, so only attributes spelled like
 * PACKAGE_NAME, upper case included, are ever found. A parse or IO error is printed, and whatever
 * was stored before it stays in the map.
 */
package ir.oblenix.clubico.app;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ir.oblenix.clubico.R;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads res/xml/project_configs.xml once: the attributes of its single configs element, keyed by
 * attribute name.
 */
public class ProjectConfigs {

    /**
     * Each constant names one attribute of the configs element.
     */
    public enum AttrName {
        PACKAGE_NAME, DEBUG_TAG, DEFAULT_LOG_MESSAGE, DEBUG, PREFERENCES_NAME, ANALYTIC_IDS,
        TYPEFACE, TYPEFACE_BOLD, TYPEFACE_LIGHT, TYPEFACE_MEDIUM, TYPEFACE_ULTRA_LIGHT,
        GCM_SENDER_ID, FINAL_DIRECTORY, VERSION_DIRECTORY, IMAGE_DIRECTORY, CAPTURE_DIRECTORY,
        DOWNLOAD_DIRECTORY
    }

    private static ProjectConfigs instance;
    private final HashMap<String, String> values = new HashMap<>();

    private ProjectConfigs(Context context) {
        XmlResourceParser parser = context.getResources().getXml(R.xml.project_configs);
        try {
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("configs")) {
                    for (int i = 0; i < parser.getAttributeCount(); i++)
                        values.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    break;
                }
                event = parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        } finally {
            parser.close();
        }
    }

    public static synchronized ProjectConfigs getInstance(Context context) {
        // Only the first caller's context is read; the context passed on any later call is
        // ignored.
        if (instance == null)
            instance = new ProjectConfigs(context);
        return instance;
    }

    /**
     * Returns null when the attribute is missing from the file.
     */
    public String getString(AttrName name) {
        return values.get(name.name());
    }

    public boolean getBool(AttrName name) {
        // parseBoolean gives false for a missing attribute or for any text other than "true" in
        // any letter case.
        return Boolean.parseBoolean(values.get(name.name()));
    }
}
