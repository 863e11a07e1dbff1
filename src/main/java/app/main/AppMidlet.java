/*
 * Defers all startup until the host calls markReady. The next startApp then runs a one-time
 * version check against a three-byte record in the "rmsver" store, migrating old record stores
 * when the stored version differs from Settings.version, and only then creates and starts the
 * BrowserController2. Because controller stays null until that point, pauseApp and destroyApp test
 * it before use. Startup clears pendingStart, so later startApp calls after a pause do not repeat
 * the check or build a second controller.
 */
package app.main;

import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import unnamed.AppController;
import unnamed.BrowserController2;
import unnamed.Readiness;
import unnamed.RecordStore2;
import unnamed.Settings;
import unnamed.StringUtils;
import unnamed.UrlCodec;

public class AppMidlet extends MIDlet implements Readiness {
	
	public void markReady() {
		pendingStart = true;
	}

	/**
	 * True once the system is ready and startup is still pending
	 */
	boolean pendingStart;

	BrowserController2 controller;

	/**
	 * With no controller, startup never ran, so only the shared record store singleton needs
	 * closing.
	 */
	protected void destroyApp(boolean b) {
		if(controller!=null)
			controller.shutdown();
		else
			RecordStore2.instance().close();
	}

	protected void pauseApp() {
		if (controller != null) {
			controller.host.pause();
		}
	}

	public void startApp() {
		if (pendingStart)
			checkVersion();
	}

	private void checkVersion() {
		RecordStore verstore=null;
		final String rmsver = "rmsver";
		final String oldDatabase = "D1", oldHistory = "C1", compactRMS = "db0";
		final String systemVersion = Settings.version;
		// version string is three two-digit parts
		byte[] srcversion = new byte[3];
		// Each two-character slice becomes one byte, so a version string "220105" gives the bytes
		// 22, 1 and 5.
		srcversion[0] = Byte.parseByte(systemVersion.substring(0, 2));
        srcversion[1] = Byte.parseByte(systemVersion.substring(2, 4));
        srcversion[2] = Byte.parseByte(systemVersion.substring(4, 6));
		try {
			verstore = RecordStore2.openStore(rmsver, true);
			// An empty version store is taken as a fresh install: the upgrading flag is set and
			// the current version is stored as record 1.
			if (verstore.getNumRecords() == 0) {
				RecordStore2.setUpgrading(true);
				verstore.addRecord(srcversion, 0, srcversion.length);
			} else {
				byte[] oldversion = verstore.getRecord(1);
				// Packs the three bytes into one 24-bit number, so 22, 1, 5 becomes 0x160105; only
				// equality is tested.
				int oldv = oldversion[0] & 0xff;
				oldv <<= 8;
				oldv += (oldversion[1] & 0xff);
				oldv <<= 8;
				oldv += (oldversion[2] & 0xff);
				int newv = srcversion[0] & 0xff;
				newv <<= 8;
				newv += (srcversion[1] & 0xff);
				newv <<= 8;
				newv += (srcversion[2] & 0xff);
				if(oldv!=newv){
					RecordStore2.upgrading=true;
					// ========================================================
					// -------- compact database below..................
					if (oldversion[0] < 22) {
						try {
							RecordStore dstdb = RecordStore2.openStore(oldHistory,
									false);
							dstdb = RecordStore2.copyRecords(dstdb,
									oldHistory, compactRMS);
							if(dstdb!=null)
								RecordStore2.closeStore(dstdb);
						} catch (Exception t) {}
					}
					// Each old record is a kind byte, a four-byte length and a payload; a record
					// whose length is not its total size minus 5 is skipped. Kinds 2 and 5 go to
					// the cache store, kind 1 to the bookmarks, and others are dropped. The old
					// store is deleted even if reading stopped early.
					if (oldversion[0] < 21) {
						RecordStore db = null;
						try {
							db = RecordStore2.openStore(oldDatabase, false);
							RecordEnumeration res = db.enumerateRecords(null,
									null, false);
							while (res.hasNextElement()) {
								int recordId = res.nextRecordId();
								byte[] data = db.getRecord(recordId);
								if (data == null)
									continue;
								DataInputStream stream = StringUtils
										.toStream(data);
								byte recordSO = stream.readByte();
								int mark = stream.readInt();
								if (mark != data.length - 5)
									continue;
								byte[] record = new byte[mark];
								stream.read(record);
								switch (recordSO) {
								case 2:
								case 5:
									RecordStore2.cacheStore().applyRecord(recordSO, record, true);
									continue;
								case 1:
									RecordStore2.bookmarkStore().applyRecord(recordSO, record, true);
									continue;
								}
							}
						} catch (Exception t) {}
						RecordStore2.closeStore(db);
						RecordStore2.deleteStore(oldDatabase);
					}
					// ========================================================
					RecordStore2.setUpgrading(false);
					// Any throwable above reaches the catch, which deletes the version store, so
					// the next start finds it empty and takes the fresh-install branch.
					verstore.setRecord(1, srcversion, 0, srcversion.length);
				}
			}
			RecordStore2.closeStore(verstore);
		} catch (Throwable e) {
			RecordStore2.closeStore(verstore);
			RecordStore2.deleteStore(rmsver);
		}
		pendingStart = false;

		final AppController manager = AppController.instance();
		// Only here does controller become non-null.
		controller = new BrowserController2(manager.create(this));
		controller.startup();
	}

	UrlCodec hub;
	
	public AppMidlet(){
		if (hub == null) {
			hub = new UrlCodec(this);
		}
	}
	
	public void onIdle(){
		
	}
}
