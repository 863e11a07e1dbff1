/*
 * Serializes a request structure into a Buffer through tagged writes, keeping it small by leaving
 * out fields that still hold their default values. The constructor sets those defaults and writeTo
 * compares against the same numbers, so the two must change together. The mode field selects an
 * optional block: tags 41 to 44 for mode 1, tags 50 to 58 for mode 2, and neither for other modes,
 * with tag 59 closing every message.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class BrokerSimplifiedRequest extends JceStruct {

    public byte mode;
    public byte[] sessionKey;
    public String userId;
    public String model;
    public String manufacturer;
    public short screenWidth;
    public String language;
    public short screenHeight;
    public short density;
    public byte networkType;
    public byte carrier;
    public byte[] signature;
    public byte compression;
    public short sequence;
    public String queryText;
    public String referer;
    public String charset;
    public byte pageType;
    public byte resultLimit;
    public short timeout;
    public Vector items;
    public int offset;
    public int limit;
    public byte flagsByte;
    public byte[] extraBytes;
    public byte subMode;
    public int subValue;
    public int[] subIds;
    public byte[][] subBlobs;
    public String detailTitle;
    public String detailUrl;
    public String detailSummary;
    public String detailSource;
    public byte detailFlag;
    public int detailStart;
    public int detailEnd;
    public int detailCount;
    public byte trailFlag;
    public byte finalFlag;
    public String tail;
    public int tailCount;

    /**
     * Strings and arrays start empty here; pageType 1, resultLimit 3 and timeout 50 are the values
     * writeTo skips, so a newly built request sends none of tags 24 to 26.
     */
    public BrokerSimplifiedRequest() {
        this.mode = 0;
        this.sessionKey = new byte[0];
        this.userId = "";
        this.model = "";
        this.manufacturer = "";
        this.language = "";
        this.signature = new byte[0];
        this.compression = 0;
        this.queryText = "";
        this.referer = "";
        this.charset = "";
        this.pageType = 1;
        this.resultLimit = 3;
        this.timeout = 50;
        this.extraBytes = new byte[0];
        this.trailFlag = 0;
        this.finalFlag = 1;
    }

    public final String getClassName() {
        return "MTT.BrokerSimplifiedRequest";
    }

    public final void writeTo(Buffer stream) throws IOException {
        // Tag 0 is written only for a nonzero mode, so a reader sees mode 0 as the tag being
        // absent.
        if (mode != 0) {
            stream.write(mode, 0);
        }

        stream.write(sessionKey, 1);
        stream.write(userId, 2);
        stream.write(model, 3);
        stream.write(manufacturer, 4);
        stream.write(screenWidth, 5);
        stream.write(language, 6);

        // Only sent when the screen differs from the default 240x320
        if (screenHeight != 240 || density != 320) {
            stream.write(screenHeight, 10);
            stream.write(density, 11);
        }

        // A zero network type is left out in the same way.
        if (networkType != 0) {
            stream.write(networkType, 12);
        }

        stream.write(carrier, 13);
        stream.write(signature, 14);
        stream.write(compression, 15);
        stream.write(sequence, 20);
        stream.write(queryText, 21);
        stream.write(referer, 22);

        // The charset is skipped when it equals utf-8 in any letter case; the empty default is not
        // utf-8, so it is written unless it is changed.
        if (!"utf-8".equalsIgnoreCase(charset)) {
            stream.write(charset, 23);
        }

        if (pageType != 1) {
            stream.write(pageType, 24);
        }

        if (resultLimit != 3) {
            stream.write(resultLimit, 25);
        }

        if (timeout != 50) {
            stream.write(timeout, 26);
        }

        stream.write(items, 27);
        // Offset and limit are sent as a pair, and only when offset is positive; with offset 0 or
        // below, any limit that was set is not sent.
        if (offset > 0) {
            stream.write(offset, 29);
            stream.write(limit, 30);
        }

        stream.write(flagsByte, 31);
        stream.write(extraBytes, 40);

        // Mode 1 appends the sub fields and ends with the blob matrix at tag 44.
        if (mode == 1) {
            stream.write(subMode, 41);
            stream.write(subValue, 42);
            stream.write(subIds, 43);
            byte[][] matrix = subBlobs;
            int index = 44;
            Buffer stream2 = stream;
            byte[][] matrix1 = matrix;
            stream.write(matrix1, 44);
        } else if (mode == 2) {
            stream.write(detailTitle, 50);
            stream.write(detailUrl, 51);
            stream.write(detailSummary, 52);
            stream.write(detailSource, 53);
            stream.write(detailFlag, 54);
            stream.write(detailStart, 55);
            stream.write(detailEnd, 56);
            stream.write(detailCount, 57);
            stream.write(trailFlag, 58);
        }

        // Written for every mode, after any optional block.
        stream.write(finalFlag, 59);
    }
}
