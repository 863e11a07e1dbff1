/*
 * Carries one sync request under the wire type name that getClassName gives. writeTo puts each of
 * the 29 fields under its own tag, 0 to 28, in declaration order. Moving or adding a field changes
 * what the service reads unless its tag is kept.
 */
package unnamed;

import java.io.IOException;

/**
 * The sync request "cb" of LiteSync: the request bits, client and device facts, the key material
 * (bit 1), the screen, mode and list versions (bit 4) and the cached resource (bit 8).
 */
public final class LoginRequest extends JceStruct {
	/**
	 * Fields never set keep their Java defaults, 0 or null, when writeTo runs.
	 */
	public int requestType;
	public String deviceId;
	public String clientVersion;
	public String model;
	public String network;
	public String sessionKey;
	public byte networkType;
	public byte[] encryptedKey;
	public byte keyIndex;
	public byte[] derivedKey0;
	public byte[] derivedKey1;
	public byte[] derivedKey2;
	public byte clientKind;
	public byte screenScale;
	public String userKey;
	public int screenWidth;
	public int screenHeight;
	public int density;
	public String language;
	public byte modeSetting;
	public byte clientLevel;
	public byte clientFlag;
	public int linkVersion;
	public int blobVersion;
	public int pairVersion;
	public byte[] features;
	public int pairStamp;
	public int resourceId;
	public int resourceVersion;

	public final String getClassName() {
		return "MTT.LiteReq";
	}

	/**
	 * Nothing here overrides readFrom, so decoding into this struct runs the empty base method and
	 * leaves every field as it was.
	 */
	public final void writeTo(Buffer buf) throws IOException {
		buf.write(requestType, 0);
		buf.write(deviceId, 1);
		buf.write(clientVersion, 2);
		buf.write(model, 3);
		buf.write(network, 4);
		buf.write(sessionKey, 5);
		buf.write(networkType, 6);
		buf.write(encryptedKey, 7);
		buf.write(keyIndex, 8);
		buf.write(derivedKey0, 9);
		buf.write(derivedKey1, 10);
		buf.write(derivedKey2, 11);
		buf.write(clientKind, 12);
		buf.write(screenScale, 13);
		buf.write(userKey, 14);
		buf.write(screenWidth, 15);
		buf.write(screenHeight, 16);
		buf.write(density, 17);
		buf.write(language, 18);
		buf.write(modeSetting, 19);
		buf.write(clientLevel, 20);
		buf.write(clientFlag, 21);
		buf.write(linkVersion, 22);
		buf.write(blobVersion, 23);
		buf.write(pairVersion, 24);
		buf.write(features, 25);
		buf.write(pairStamp, 26);
		buf.write(resourceId, 27);
		buf.write(resourceVersion, 28);
	}
}
