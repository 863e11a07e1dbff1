/*
 * Runs the exchange with the lite sync service. send builds a LoginRequest whose requestType flags
 * pick what is asked for, encrypts it with Settings.keyB, wraps it as the "getLite" call of a
 * WupPacket and queues a POST to setting "9". The transport reports back to onMessage or
 * onFailure, which read the same requestType field, so only the latest request is tracked. Flag 1
 * stores keys, user name, clock offset and credentials; flag 4 stores links, blob and pair data;
 * flag 2 is an update check; flag 8 passes resource data on. loginState goes to 1 on startSync, 2
 * on success and 0 on a failed full sync.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

public final class LiteSync implements Listener {
  /**
   * Token from the last update-check reply with status 1 or 2. It becomes null after status 0,
   * after an error on a manual check, or on clearToken.
   */
  public String token;
  /**
   * True only after a status 2 reply; cleared by each successful update-check reply.
   */
  public boolean pending;
  /**
   * Flags of the request last sent, combining 1, 2, 4 and 8; startSync uses 15 and checkForUpdate
   * uses 2.
   */
  private int requestType;
  private Chooser transport;
  private AppController canvas;
  private BrowserController2 alerts;
  private byte mode = Settings.defaultMode;
  private RecordStore2 store = RecordStore2.instance();
  public static LiteSync instance;
  
  public LiteSync(AppController controller, Chooser linker, BrowserController2 manager)
  {
    canvas = controller;
    transport = linker;
    alerts = manager;

    // Registers under id 2 so the transport passes replies for these requests to this object.
    linker.register((byte)2, this);
  }

  private void handleResponse(int code, LiteResponse response)
  {
    // Does nothing unless the reply decoded with return code 0.
    if ((code != 0) || (response == null)) return;
    byte[] encoded;
    String str;

    Settings.setKey(response.key);
    str = StringUtils.decodeString(response.userName, 0, response.userName.length);
    if ((str != null) && (str.length() != 0)) {
      Settings.setUserName(str);
      store.writeChars(65540, str.toCharArray());
    }

    long millis;
    // serverTime is in seconds, and the offset is local minus server time in milliseconds. For
    // example, local 1,000,005,000 ms against server 1,000,000 s gives 5000.
    long serverTime = response.serverTime;
    millis = serverTime * 1000L;
    Settings.timeOffset = (System.currentTimeMillis() - millis);

    store.writeLong(524307, Settings.timeOffset);
    Settings.put("9", response.requestUrl);
    Settings.put("10", response.settingTen);

    store.flush();
    // The help link opens only while the stored flag reads 0; the flag is then set to 1 so the
    // link does not show again.
    if (0 == store.readInt(524308)) {
      alerts.openLink(0, new StringBuffer().append(ListPanel.getMessage(40)).append(ListPanel.getMessage(318)).toString(), Defaults.helpUrl);

      store.writeInt(524308, 1);
    }

    // Each credential slot is replaced only when the reply carries non-empty bytes; send checks
    // these same slots to decide whether to send derived keys.
    if ((response.credential0 != null) && (response.credential0.length > 0)) {
      encoded = response.credential0;
      Settings.credentials[0] = encoded;
      store.writeBytes(524303, encoded, true);
    }
    if ((response.credential1 != null) && (response.credential1.length > 0)) {
      encoded = response.credential1;
      Settings.credentials[1] = encoded;
      store.writeBytes(524304, encoded, true);
    }
    if ((response.credential2 != null) && (response.credential2.length > 0)) {
      encoded = response.credential2;
      Settings.credentials[2] = encoded;
      store.writeBytes(524305, encoded, true); return;
    } }

  private void handleUserData(int code, LiteResponse response)
  {
    if ((code != 0) || (response == null))
      return;
    byte[] encoded;
    // The user credential is stored only when the reply's user key is present and differs from the
    // current one, and the credential has data.
    if ((response.userKey != null) && (!response.userKey.equals(Settings.userKey)) && 
      (response.userCredential != null) && (response.userCredential.length > 0)) {
      encoded = response.userCredential;
      Settings.storeCredential(mode, encoded, response.userKey);
      alerts.setContent(encoded);
    }
    LiteResponse response1 = response;
    if ((response1.linkUrls != null) && (response1.linkUrls.size() > 0)) {
      String[] names = new String[response1.linkUrls.size()];
      String[] urls = new String[names.length];
      for (int i = 0; i < names.length; i++) {
        // linkNames is read with the indices of linkUrls, so it must hold at least as many items.
        names[i] = ((String)response1.linkNames.elementAt(i));
        urls[i] = ((String)response1.linkUrls.elementAt(i));
        String url;
        if (!urls[i].startsWith(url = "http://") && !urls[i].startsWith("https://"))
          urls[i] = new StringBuffer().append(url).append(urls[i]).toString();
      }
      Settings.setList("0", names, urls);
      Settings.commit();
      // Link, blob and pair versions are saved so fillRequest reports them in the next request.
      store.writeInt(524294, response1.linkVersion);
    }
    if ((response.blobList != null) && (response.blobList.size() > 0)) {
      boolean success;
      // The blob version and settings change only when putList reports that the list was stored.
      if (success = store.putList(524296, response.blobList)) {
        store.writeInt(524295, response.blobVersion);
        Settings.setBlob(response.blobList);
      }
    }
    if ((response.pairId != -1) && (response.pairData != null)) {
      store.writeInt(524297, response.pairVersion);
      store.writeInt(524319, response.pairStamp);
      Settings.setPair(response.pairId, response.pairData);
    }
    store.flush();
  }

  public final void onMessage(HttpRequest response) {
    byte[] encoded;
    if (((encoded = response.getBody()) == null) || (encoded.length < 4))
      return;
    try {
      int length;
      byte[] buffer;
      WupPacket packet;
      Integer returnCode;
      LiteResponse decoded;
      int manualCheck = 0;

      // The first 4 bytes give the packet length from the start of the body, so that many bytes
      // are copied and any extra bytes are dropped.
      buffer = new byte[length = StringUtils.readInt(encoded, 0)];
      System.arraycopy(encoded, 0, buffer, 0, length);
      (packet = new WupPacket()).decode(buffer);
      int code = -1;
      decoded = null;
      // Any return code other than 0 leaves code at -1 and decoded null. The handlers below then
      // skip, and the update-check branch shows an error.
      if (((returnCode = (Integer)packet.get(new Integer(-1), "")) != null) && (returnCode.intValue() == 0))
      {
        code = returnCode.intValue();
        decoded = (LiteResponse)packet.get(new LiteResponse(), "stLiteRsp");
        Settings.loginState = 2;
      }
      if ((requestType & 0x1) == 1) handleResponse(code, decoded);
      if ((requestType & 0x4) == 4) handleUserData(code, decoded);
      if ((requestType & 0x2) == 2) {
        if ((code == 0) && (decoded != null)) {
          // A manual check is a request with only flag 2 set, as checkForUpdate sends; only a
          // manual check shows "no update" and errors to the user.
          if (requestType == 2) { manualCheck = 1;
          }
          pending = false;
          // Status 3 becomes 1 on a manual check and 0 otherwise.
          if (3 == decoded.updateStatus)
            if (manualCheck != 0)
              decoded.updateStatus = 1;
            else {
              decoded.updateStatus = 0;
            }
          // Status 0 clears the token, 1 keeps it with a prompt, and 2 also sets pending. Any
          // other value shows an error only on a manual check.
          if (decoded.updateStatus == 0) {
            token = null;
            if (manualCheck != 0) {
              alerts.showPrompt(ListPanel.getMessage(156), 1, BrowserController2.modeStart);

            }

          }
          else if (decoded.updateStatus == 1) {
            token = decoded.token;
            alerts.showPrompt(decoded.message, 1, BrowserController2.modeFavorite); } else if (decoded.updateStatus == 2) {
            pending = true;
            token = decoded.token;
            alerts.showPrompt(decoded.message, 1, BrowserController2.modeSearch);
          }
          else
            if (manualCheck != 0) showError();
          canvas.repaint();
        } else { showError(); }
      }
      int dataLength;
      if ((requestType & 0x8) == 8) {
        dataLength = (decoded != null && decoded.resourceData != null) ? decoded.resourceData.length : 0;

        if (dataLength > 0) {
          int screenArea = canvas.getWidth() * canvas.getHeight();
          int storeSize = store.size();
          long totalMemory = Runtime.getRuntime().totalMemory();
          // only keep the data when there is room for it on this device
          boolean fits;
          // The data must be smaller than store.size() minus 30720, and total memory must be at
          // least 819200 or the device high-end. Screens up to 76800 pixels then take up to 20480
          // bytes, and larger ones up to 30720. For example, 240 by 400 is 96000 pixels, so 25000
          // bytes fits.
          if (storeSize - 30720 > dataLength && (totalMemory >= 819200L || StringUtils.isHighEndDevice())) {
            if (screenArea <= 76800 && dataLength <= 20480)
              fits = true;
            else if (screenArea > 76800 && dataLength <= 30720)
              fits = true;
            else
              fits = false;
          } else {
            fits = false;
          }
          // Called for any non-empty resource data, with the result of the size check passed as
          // fits.
          Settings.applyResponse(decoded, fits);
        }
      }
      canvas.repaint();
    } catch (Exception localException) { showError(); }
  }

  /**
   * When netType differs from Settings.secondaryMode, the saved user key is dropped and an empty
   * key is sent. An exception leaves the request partly filled with no notice.
   */
  private void fillRequest(LoginRequest request, byte netType)
  {
    try
    {
      mode = netType;
      if (netType != Settings.secondaryMode)
      {
        Settings.userKey = null;
        store.remove(524290);
      }

      request.clientKind = 3;
      // Example: width 240 and density 120 give 2 * (239 / 120) = 2.
      request.screenScale = ((byte)(2 * ((Settings.screenWidth - 1) / Settings.getDensity())));

      if ((Settings.userKey != null) && (Settings.userKey.length() > 0))
        request.userKey = Settings.userKey;
      else {
        request.userKey = "";
      }
      request.screenWidth = Settings.screenWidth;
      request.screenHeight = Settings.screenHeight;
      request.density = Settings.getDensity();
      request.language = Settings.language;
      request.modeSetting = Settings.getModeSetting(Settings.defaultMode);
      request.clientLevel = 5;
      request.clientFlag = 1;

      // A stored -1 is sent as version 0, as are the two versions below.
      request.linkVersion = store.readInt(524294);
      if (-1 == request.linkVersion) {
        request.linkVersion = 0;
      }
      request.blobVersion = store.readInt(524295);
      if (-1 == request.blobVersion) {
        request.blobVersion = 0;
      }
      request.pairVersion = store.readInt(524297);
      if (request.pairVersion == -1) {
        request.pairVersion = 0;
      }
      // There are 21 feature flags; indices 0, 6 to 11 and 20 are set, and the rest stay 0.
      request.features = new byte[21];
      request.features[0] = 1;
      for (int i = 6; i <= 11; i++) {
        request.features[i] = 1;
      }
      request.features[20] = 1;
      request.pairStamp = store.readInt(524319);
    }
    catch (Exception localException)
    {
    }
  }

  /**
   * requestType is set first so the reply is read with the same flags. Failures while building,
   * encrypting or encoding are swallowed, and nothing is queued when encodeRequest returns null.
   */
  public void send(int requestType, byte netType)
  {
    mode = netType;
    try {
      this.requestType = requestType;
      LoginRequest request;
      (request = new LoginRequest()).requestType = requestType;
      request.deviceId = Settings.getDeviceId();
      request.clientVersion = Settings.clientVersion;
      request.model = Settings.getModel();
      request.network = Settings.getNetwork();
      request.sessionKey = Settings.sessionKey;
      request.networkType = Settings.networkType;

      if ((requestType & 0x1) == 1)
        try {
          int i;
          Random random = new Random();
          // Puts a random byte after each key part, so raw is twice as long: keyParts[i] goes to
          // index 2i and a random byte to 2i + 1.
          byte[] raw = new byte[Settings.keyParts.length << 1];
          for (i = 0; i < Settings.keyParts.length; i++) {
            raw[(i << 1)] = Settings.keyParts[i];
            raw[((i << 1) + 1)] = ((byte)Math.abs(random.nextInt()));
          }
          Crypto cipher = new Crypto();
          request.encryptedKey = cipher.encrypt(raw, Settings.keyA);
          request.keyIndex = 0;
          byte[] credential;
          // A derived key is sent only for a slot that has no stored credential yet;
          // handleResponse fills those slots.
          if ((credential = store.readBytes(524303)) == null || credential.length == 0)
          {
            request.derivedKey0 = Settings.deriveKey((byte)0, (byte)2, Settings.language);
          }
          if ((credential = store.readBytes(524304)) == null || credential.length == 0)
          {
            request.derivedKey1 = Settings.deriveKey((byte)1, (byte)2, Settings.language);
          }
          if ((credential = store.readBytes(524305)) == null || credential.length == 0)
          {
            request.derivedKey2 = Settings.deriveKey((byte)2, (byte)2, Settings.language);
          }
        } catch (Exception ignored) {
        }
      if ((requestType & 0x4) == 4) {
        fillRequest(request, netType);
      }
      if ((requestType & 0x8) == 8) {
        try {
          LiteResponse lastResponse;
          // Sends the id and version of the last cached reply's resource, if there is one.
          if ((lastResponse = Settings.getCachedResponse()) != null) {
            request.resourceId = lastResponse.resourceId;
            request.resourceVersion = lastResponse.resourceVersion;
          }
        } catch (Exception localException1) {
        }
      }
      Buffer buffer = new Buffer();
      request.writeTo(buffer);
      byte[] data = buffer.toByteArray();
      Crypto cryptoTool = new Crypto();
      byte[] encrypted = cryptoTool.encrypt(data, Settings.keyB);

      // The encrypted bytes become parameter "cb" of function "getLite" on servant "lite", with
      // the current time in seconds as request id.
      byte[] payload = encodeRequest("getLite", StringUtils.nowSeconds(), "lite", "cb", encrypted);
      if ((payload != null) && (payload.length > 0)) {
        String requestId = String.valueOf(StringUtils.nowSeconds());
        HttpRequest req = new HttpRequest(100, Settings.getSetting("9"), payload);
        req.method = "POST";
        req.timeout = 5;
        req.setHeader("Content-Type", "text/xml");
        req.keepAlive = true;
        req.secure = true;
        req.requestId = requestId;
        if (transport != null) {
          transport.enqueue(req);
        }
      }
    }
    catch (Exception localException2)
    {
    }
  }

  public final void checkForUpdate() {
    send(2, Settings.defaultMode);
  }

  /**
   * Returns null if packing fails, which send treats as nothing to send.
   */
  private static byte[] encodeRequest(String funcName, int requestId, String servantName, String paramName, Object value)
  {
    try
    {
      WupPacket packet = new WupPacket();
      packet.setFuncName(funcName);
      packet.setRequestId(requestId);
      packet.setServantName(servantName);
      packet.put(paramName, value);

      return packet.encode();
    } catch (Exception ignored) {
    }
    return null;
  }

  /**
   * Shows the failure prompt and clears the token only for a manual update check, that is,
   * requestType exactly 2.
   */
  private void showError()
  {
    if (requestType == 2) {
      alerts.showPrompt(ListPanel.getMessage(157), 3, BrowserController2.modeStart);


      canvas.repaint();
      token = null;
    }
  }

  public final void clearToken() {
    token = null;
  }

  public final void onHeaders(int code, HttpRequest response, Vector headers)
  {
  }

  /**
   * A failed full sync (15) sets loginState back to 0, and a failed manual check shows the error
   * prompt; other failures change nothing.
   */
  public final void onFailure(int code, HttpRequest response, String message)
  {
    if (requestType == 15) {
      Settings.loginState = 0;
      return;
    }
    if (requestType == 2)
      showError();
  }

  /**
   * Asks for all four parts at once; loginState stays 1 until a successful reply sets 2 or a
   * failure resets it to 0.
   */
  public final void startSync()
  {
    Settings.loginState = 1;
    send(15, Settings.defaultMode);
  }
}
