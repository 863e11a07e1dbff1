package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileStore {

    // ================================================

    private static int nextId = 0;
    /**
     * Hashtable with an initial capacity of 4.
     */
    private static Hashtable handles = new Hashtable(
                                           4);

    // ================================================

    private static FileHandle getHandle(int fileId) {
        // -1 is the id openFileMode returns on failure, so it maps straight to null without a
        // table lookup.
        if (fileId == -1)
            return null;

        return (FileHandle)handles.get(String.valueOf(fileId));
    }

    // return < 0 on error
    public static long availableSize(int fileId) {
        FileHandle handle = getHandle(fileId);

        if (handle == null)
            return -1;

        // Reports the free space the connection's file system has left, not the file's size.
        return handle.connection.availableSize();
    }

    // ================================================

    public static boolean deleteFile(int fileId) {
        boolean ret = false;
        FileHandle handle = getHandle(fileId);

        if (handle != null) {
            // If delete or close throws, the method returns false and the handle stays registered.
            try {
                // delete the file
                handle.connection.delete();

                // free handle
                handle.close();
                handles.remove(String.valueOf(fileId));

                // all done
                ret = true;
            }
            catch (Exception eg) {
                return false;
            }
        }

        return ret;
    }

    // ================================================

    public static int openFile(String filename, String folder) {
        return openFileMode(filename, folder, Connector.READ_WRITE);
    }

    // ================================================

    public static int openFileMode(
        String filename, String folder, int mode
    ) {
        int ret = -1;
        String currentUrl = null;
        String url = toFileUrl(filename, folder);
        boolean uniqueFile = false;

        // Both parts empty is rejected; an empty name with a folder opens the folder itself.
        if (filename.length() == 0 && folder.length() == 0) {
            return -1;
        }

        currentUrl = url;

        // check if the URL is not already open
        if (handles.size() < 4) {
            Enumeration list = handles.elements();
            FileHandle handle;

            uniqueFile = true;
            while (list.hasMoreElements()) {
                handle = (FileHandle)list.nextElement();

                if (handle.path.equals(currentUrl)) {
                    uniqueFile = false;
                    break;
                }
            }
        }

        // uniqueFile becomes true only after a scan, which runs only when fewer than four handles
        // exist, so a fifth open fails the same way a duplicate URL does.
        if (!uniqueFile) {
            return -1;
        }

        url = toFileUrl(filename, folder);
        FileConnection connection = null;
        try {
            connection = (FileConnection)Connector.open(url, mode);

            // A missing target is created, as a directory when the name is empty and as a file
            // otherwise; any exception closes the partial connection and the method returns -1.
            if (!connection.exists()) {
                if (filename == null || filename.equals("")) {
                    connection.mkdir();
                } else {
                    connection.create();
                }
            }
        } catch (Exception e) {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception de) {
                }
            }
            connection = null;
        }

        if (connection != null) {
            // The counter is incremented first, so ids start at 1 and are never reused.
            nextId++;
            FileHandle handle = new FileHandle(nextId, url, connection);
            handles.put(String.valueOf(handle.id), handle);
            ret = handle.id;
        }

        return ret;
    }

    // ================================================

    public static DataInputStream openInput(int fileId) {
        FileHandle handle = getHandle(fileId);

        return handle != null ? handle.openInput() : null;
    }

    // ================================================

    public static DataOutputStream openOutput(int fileId) {
        FileHandle handle = getHandle(fileId);

        return handle != null ? handle.openOutput(0L) : null;
    }

    // ================================================

    public static long fileSize(int fileId) {
        FileHandle handle = getHandle(fileId);

        if (handle != null)
            try {
                return handle.connection.fileSize();
            }
            catch (IOException eg) {
                return -1;
            }

        return -1;
    }

    // ================================================

    public static void closeHandle(int fileId) {
        // Any exception is swallowed; if close throws, the handle is left in the table.
        try {
            FileHandle handle = getHandle(fileId);

            if (handle != null) {
                handle.close();
                handles.remove(String.valueOf(fileId));
            }
        } catch (Exception ege) {
        }
    }

    // ================================================

    public static Enumeration listFiles(String path, boolean allFiles) {
        Enumeration contents = null;
        // An empty path lists the file-system roots instead of a folder.
        if (path.equals("")) {
            return FileSystemRegistry.listRoots();
        }

        FileConnection connection = null;
        String url = toFileUrl("", path);
        try {
            connection = (FileConnection)Connector.open(url, Connector.READ);
            // Passing true includes hidden entries; the enumeration is taken before the connection
            // closes.
            contents = connection.list("*", true);
            connection.close();
            connection = null;
        } catch (Exception e) {
            contents = null;
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException de) {
                }
            }
        }

        return contents;
    }

    // ================================================

    public static String toFileUrl(String name, String folder) {
        String url = (folder + name);

        if (!url.startsWith("file:///")) {
            url = "file:///" + url;
        }

        return url;
    }

    // ================================================

    public static String uniqueName(String filename, String savePath) {
        String fileName[] = StringUtils.splitNameExt(filename);
        String name = fileName[0];
        String ext = fileName[1];
        boolean appendUnderscore = false;

        // on platform 1, .jar and .jad names keep their extension behind an underscore
        if (Settings.getPlatform() == 1) {
            if (("jar".equalsIgnoreCase(ext) || "jad".equalsIgnoreCase(ext))) {
                appendUnderscore = true;
                // Dots in the base name also become underscores, so the whole name stays free of
                // dots.
                name = name.replace('.', '_');
                filename = name + "_" + ext;
            }
        }

        Enumeration list = listFiles(savePath, true);
        if (list != null) {
            Vector contents = new Vector();
            while (list.hasMoreElements()) {
                contents.addElement((String)list.nextElement());
            }

            int num = 1;
            StringBuffer buffer = new StringBuffer(100);

            // Each clash builds name(n) plus the extension, with n counting up, and resets i to -1
            // so the new name is checked against every entry again; with "a.txt" and "a(1).txt"
            // present, "a.txt" becomes "a(1).txt", then "a(2).txt", and case is ignored in the
            // comparison.
            for (int i = 0; i < contents.size(); i++) {
                if (filename.equalsIgnoreCase
                        ((String)contents.elementAt(i))) {
                    buffer.setLength(0);
                    buffer
                    .append(name)
                    .append('(')
                    .append(num++)
                    .append(')');

                    if (ext != null && ext.length() != 0) {
                        if (appendUnderscore) {
                            buffer.append('_');
                        } else {
                            buffer.append('.');
                        }
                        buffer.append(ext);
                    }

                    filename = buffer.toString();
                    i = -1;
                }
            }
        }

        return filename;
    }
}
