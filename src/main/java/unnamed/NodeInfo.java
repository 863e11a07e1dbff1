package unnamed;

/**
 * What the menus read about a focusable element.
 */
public final class NodeInfo {
    /** 1 link, 2 image, 3 other control, 4 text field, 5 password field, 6 textarea or file field. */
    public byte type;
    /** Box in view coordinates (y relative to the top of the view). */
    public int x, y, width, height;
    /** Link target, null if none. */
    public String href;
    /** Image source, null if none. */
    public String src;
    /** Link text, image alternative text or field value. */
    public String text;
    /** Cached size of the image in bytes, 0 if unknown. */
    public long size;

    /**
     * A new object is built per call. y gets scrollTop added, so the box is in view coordinates.
     */
    public static NodeInfo of(HtmlDocument doc, WmlElement e) {
        NodeInfo info = new NodeInfo();
        info.x = e.x;
        info.y = e.y + doc.scrollTop;
        info.width = e.width;
        info.height = e.height;
        info.href = e.getAttribute((short) 110);
        // In documents of docType 1 the variables in href are substituted before the address is
        // resolved against the referer.
        if (info.href != null && e.tree != null && e.tree.docType == 1) {
            info.href = HtmlDocument.resolveVariables(doc.controls, info.href, true);
        }
        if (info.href != null) {
            info.href = ResourceCache.resolve(info.href, HtmlDocument.refererOf(doc));
        }
        info.text = e.getAttribute((short) 155);
        // This is the default. An input whose inputType is not 0, 1 or 10 and above also stays 3.
        info.type = 3;
        if (e.type == 36) {
            info.type = 2;
            info.src = e.getAttribute((short) 148);
            if (info.src != null) {
                info.src = ResourceCache.resolve(info.src, HtmlDocument.refererOf(doc));
                info.size = Palette.sizeOf(info.src);
            }
            // For images the alt text replaces the text attribute read above.
            info.text = e.getAttribute(ContentParser.A_ALT);
        } else if (e instanceof FormInput) {
            FormInput input = (FormInput) e;
            // For inputs the text is the current value, not the attribute.
            info.text = input.value;
            if (input.inputType == 0) {
                info.type = 4;
            } else if (input.inputType == 1) {
                info.type = 5;
            } else if (input.inputType >= 10) {
                info.type = 6;
            }
        } else if (e.type == 3 || e.type == 49) {
            info.type = 1;
        }
        return info;
    }
}
