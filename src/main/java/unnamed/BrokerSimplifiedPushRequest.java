/*
 * Serializes a push request through tagged writes: writeTo emits a constant zero byte at tag 0,
 * then each field under its own tag, with tags 7 to 10 left unused.
 */
package unnamed;

import java.io.IOException;

public final class BrokerSimplifiedPushRequest extends JceStruct {

    public byte[] payload;
    public String appId;
    public String channelId;
    public String deviceId;
    public short pushType;
    public String extra = "";
    public String title;
    public int flags;
    public short[] codes;

    public final String getClassName() {
        return "MTT.BrokerSimplifiedPushRequest";
    }

    /**
     * Every field is written in tag order with no conditions; extra starts as an empty string, so
     * tag 6 has a value even if it is never set.
     */
    public final void writeTo(Buffer stream) throws IOException {
        stream.write((byte) 0, 0);
        stream.write(payload, 1);
        stream.write(appId, 2);
        stream.write(channelId, 3);
        stream.write(deviceId, 4);
        stream.write(pushType, 5);
        stream.write(extra, 6);
        stream.write(title, 11);
        stream.write(flags, 12);
        stream.write(codes, 13);
    }
}
