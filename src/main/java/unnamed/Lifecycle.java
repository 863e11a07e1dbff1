package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.rms.RecordStore;

/**
 * Run-time figures of this session: start time (init) and the "Traffic & Storage" notice
 * (exit), which lists the time since start and the size of each record store.
 */
public class Lifecycle {
	private static long startTime;

	public static void init() {
		// Must run before showTraffic, or the elapsed time is counted from the epoch.
		startTime = System.currentTimeMillis();
	}

	public static void showTraffic(AppController host) {
		StringBuffer sb = new StringBuffer();
		sb.append(ListPanel.getMessage(113)).append((System.currentTimeMillis() - startTime) / 1000).append(" s\n");
		String[] names = RecordStore.listRecordStores();
		// listRecordStores gives null when there are no stores. A store that fails to open is left
		// out of the notice.
		for (int i = 0; names != null && i < names.length; i++) {
			try {
				RecordStore rs = RecordStore.openRecordStore(names[i], false);
				sb.append(names[i]).append(": ").append(rs.getSize()).append(" B\n");
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
		Alert a = new Alert(ListPanel.getMessage(117), sb.toString(), null, AlertType.INFO);
		a.setTimeout(Alert.FOREVER);
		host.showAlert(a);
	}
}
