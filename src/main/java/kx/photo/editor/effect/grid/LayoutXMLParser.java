package kx.photo.editor.effect.grid;

import java.io.InputStream;
import java.util.List;

/**
 * Reads the layouts of one assets/layouts/layout_N.xml file, in file order.
 */
public interface LayoutXMLParser {
    /**
     * @param density turns the sizes given in dp into pixels
     */
    List<LayoutParamsSet> parse(InputStream is, float density) throws Exception;
}
