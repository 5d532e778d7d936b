/*
 * Walks the pull events and acts only on start tags: each layout tag adds a new LayoutParamsSet
 * with its padding and margin turned from dp into pixels, and each item tag adds a cell to the set
 * opened last. Tags with other names, such as the root, are passed over.
 */
package kx.photo.editor.effect.grid;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a layouts file with Android's XmlPullParser:
 * <pre>
 * &lt;layouts&gt;
 *     &lt;layout padding="4dp" margin="2dp"&gt;
 *         &lt;item left="0" top="0" right="0.5" bottom="1" /&gt;
 *         ...
 *     &lt;/layout&gt;
 *     ...
 * &lt;/layouts&gt;
 * </pre>
 * The item edges are fractions of the padded area.
 */
public class PullLayoutXMLParser implements LayoutXMLParser {

    @Override
    public List<LayoutParamsSet> parse(InputStream is, float density) throws Exception {
        List<LayoutParamsSet> sets = new ArrayList<LayoutParamsSet>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(is, "UTF-8");
        LayoutParamsSet current = null;
        for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT;
                type = parser.next()) {
            // End tags and text are skipped, so nesting is not checked; an item belongs to
            // whichever layout tag came before it.
            if (type != XmlPullParser.START_TAG) {
                continue;
            }
            if ("layout".equals(parser.getName())) {
                current = new LayoutParamsSet(toPixels(parser, "padding", density),
                        toPixels(parser, "margin", density));
                sets.add(current);
            } else if ("item".equals(parser.getName())) {
                current.addItemParam(new FixedItemParam(fraction(parser, "left"),
                        fraction(parser, "top"), fraction(parser, "right"),
                        fraction(parser, "bottom")));
            }
        }
        // The stream is closed once the whole document has been read, so the caller must not use
        // it afterwards.
        is.close();
        return sets;
    }

    private static int toPixels(XmlPullParser parser, String name, float density) {
        // Drops the dp unit before parsing: padding="4dp" at density 2 gives 8 pixels, and "1.5dp"
        // at density 1.5 gives 2.25, rounded to 2.
        String dp = parser.getAttributeValue(null, name).replace("dp", "");
        return Math.round(Float.parseFloat(dp) * density);
    }

    private static float fraction(XmlPullParser parser, String name) {
        return Float.parseFloat(parser.getAttributeValue(null, name));
    }
}
