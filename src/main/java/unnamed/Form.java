/*
 * Collects a form's controls, or a WML task's postfields, and turns their current state into
 * request data. pairs walks the fields in document order and builds name/value entries that encode
 * urlencodes and writeMultipart writes as multipart/form-data. selectRadio and reset change
 * control state in place, which later changes what pairs sends. The multipart boundary is kept on
 * the form once made, and readFile hands file bytes to writeMultipart through the fileData field,
 * so readFile must run just before that field is read.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * A page form, or a WML task (go, prev, refresh) with its postfields.
 */
public final class Form {
    /** Id that anchors refer to through attribute 201. */
    public int id;
    /** 1 go (or an HTML form), 2 prev, 3 refresh. */
    public int actionType = 1;
    public boolean sendReferer;
    /** 0 POST, 1 GET. */
    public int method = 1;
    public String action;
    /** HTML form: its controls in document order; WML go: its postfield elements (attribute 12 = 99). */
    public Vector fields = new Vector();
    public String enctype;
    /** Multipart boundary line, starting with "--"; made by the first writeMultipart. */
    public String boundary;

    public Form(int id) {
        this.id = id;
    }

    /**
     * An option with no value sends its text, so an option whose only content is "Red" sends
     * "Red".
     */
    public static String optionValue(OptionItem option) {
        return option.value != null ? option.value : option.text;
    }

    /** Checks the radio and clears the others of its group in this form. */
    public final void selectRadio(FormInput radio) {
        // Only radios (inputType 4) in this form whose name equals the radio's name, ignoring
        // case, are cleared, the given radio included when it is in fields; a radio with a null
        // name clears nothing but is still checked.
        for (int i = 0; i < fields.size(); i++) {
            Object o = fields.elementAt(i);
            if (o instanceof FormInput && ((FormInput) o).inputType == 4 && radio.name != null
                    && radio.name.equalsIgnoreCase(((FormInput) o).name)) {
                ((FormInput) o).checked = false;
            }
        }
        radio.checked = true;
    }

    /** Puts every control back to the value it had in the page. */
    public final void reset() {
        for (int i = 0; i < fields.size(); i++) {
            Object o = fields.elementAt(i);
            if (o instanceof FormInput) {
                FormInput input = (FormInput) o;
                if (input.inputType == 3 || input.inputType == 4) {
                    // A check box or radio starts checked when attribute 83 is present at all,
                    // whatever its value.
                    input.checked = input.getAttribute((short) 83) != null;
                } else if (input.inputType != 7 && input.inputType != 8) {
                    input.value = input.getAttribute((short) 160);
                    if (input.value == null) {
                        input.value = "";
                    }
                }
            } else if (o instanceof SelectNode) {
                SelectNode select = (SelectNode) o;
                select.selectedIndex = select.initialIndex;
                for (int j = 0; j < select.options.size(); j++) {
                    OptionItem option = (OptionItem) select.options.elementAt(j);
                    // A multiple select restores each option's own initial flag; a single select
                    // marks only the option at initialIndex.
                    option.selected = select.multiple ? option.initial : j == select.initialIndex;
                }
            }
        }
    }

    /**
     * The name/value pairs sent by the form: text values, checked boxes and radios, selected
     * options and the pressed button.
     */
    private Vector pairs(FormInput submitter) {
        Vector v = new Vector();
        for (int i = 0; i < fields.size(); i++) {
            Object o = fields.elementAt(i);
            if (o instanceof SelectNode) {
                SelectNode select = (SelectNode) o;
                String name = select.getAttribute((short) 127);
                // A select without attribute 127 adds nothing, because the null name ends the loop
                // before any option is read.
                for (int j = 0; name != null && j < select.options.size(); j++) {
                    OptionItem option = (OptionItem) select.options.elementAt(j);
                    // A single select sends only the option at selectedIndex, so an index that
                    // matches no option sends nothing.
                    if (select.multiple ? option.selected : j == select.selectedIndex) {
                        v.addElement(new String[] {name, optionValue(option)});
                    }
                }
                continue;
            }
            if (!(o instanceof FormInput)) {
                continue;
            }
            FormInput input = (FormInput) o;
            // Controls without a name, or with an empty one, are never sent.
            if (input.name == null || input.name.length() == 0) {
                continue;
            }
            String value = input.value == null ? "" : input.value;
            switch (input.inputType) {
            case 3:
            case 4:
                if (input.checked) {
                    // A checked box or radio with no attribute 160 sends the value "on".
                    v.addElement(new String[] {input.name, input.getAttribute((short) 160) == null ? "on"
                            : input.getAttribute((short) 160)});
                }
                break;
            case 7:
            case 8:
            case 9:
                // Only the button that submitted the form is sent; when its type is 36, it sends
                // the coordinates name.x=0 and name.y=0 in place of its value.
                if (input == submitter && input.type != 36) {
                    v.addElement(new String[] {input.name, value});
                } else if (input == submitter) {
                    v.addElement(new String[] {input.name + ".x", "0"});
                    v.addElement(new String[] {input.name + ".y", "0"});
                }
                break;
            default:
                // A non-null third element marks a file control (10 or 11), and writeMultipart
                // then reads the value as a file URL; encode uses only the first two elements.
                v.addElement(new String[] {input.name, value, input.inputType == 10 || input.inputType == 11 ? "" : null});
            }
        }
        return v;
    }

    /** @return the form data, urlencoded in the given charset (UTF-8 when null or unknown) */
    public final String encode(FormInput submitter, String charset) {
        Vector v = pairs(submitter);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < v.size(); i++) {
            String[] p = (String[]) v.elementAt(i);
            // The pairs [q, "a b"] and [n, "1"] encode as "q=a+b&n=1".
            if (i > 0) {
                sb.append('&');
            }
            sb.append(escape(p[0], charset)).append('=').append(escape(p[1], charset));
        }
        return sb.toString();
    }

    static String escape(String s, String charset) {
        byte[] b;
        try {
            // A null charset means UTF-8; an unknown one falls back to UTF-8 and then to the
            // platform default.
            b = s.getBytes(charset == null ? "UTF-8" : charset);
        } catch (Exception e) {
            try {
                b = s.getBytes("UTF-8");
            } catch (Exception e2) {
                b = s.getBytes();
            }
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xff;
            // Letters, digits and "-_.*" stay as they are, a space becomes '+', and any other byte
            // becomes %XX in upper-case hex, so "é" in UTF-8 gives "%C3%A9".
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.*".indexOf(c) >= 0) {
                sb.append((char) c);
            } else if (c == ' ') {
                sb.append('+');
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return sb.toString();
    }

    /**
     * Writes the form as multipart/form-data, reading chosen files from the file system.
     *
     * @return 1 written; 2 a file is over 100K; 3 a file could not be read; 5 another failure
     */
    public final int writeMultipart(HttpRequest request, ByteArrayOutputStream out, FormInput submitter) {
        if (boundary == null) {
            // The boundary is made on the first call only and is reused on later calls for this
            // form.
            boundary = "--" + Long.toString(Math.abs(new Random().nextLong()), 36) + "MttBoundary";
        }
        try {
            Vector v = pairs(submitter);
            for (int i = 0; i < v.size(); i++) {
                String[] p = (String[]) v.elementAt(i);
                out.write((boundary + "\r\nContent-Disposition: form-data; name=\"" + p[0] + "\"").getBytes("UTF-8"));
                if (p.length > 2 && p[2] != null) {
                    String file = p[1];
                    byte[] data = new byte[0];
                    // An empty file path writes a part with an empty filename and no bytes,
                    // without opening a file.
                    if (file.length() > 0) {
                        int code = readFile(file);
                        if (code != 0) {
                            // The code from readFile (2, 3 or 5) is returned as it is; the parts
                            // already written stay in out.
                            return code;
                        }
                        data = fileData;
                    }
                    out.write(("; filename=\"" + file.substring(file.lastIndexOf('/') + 1)
                            + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                    out.write(data);
                } else {
                    out.write(("\r\n\r\n" + p[1]).getBytes("UTF-8"));
                }
                out.write("\r\n".getBytes());
            }
            // The closing boundary adds "--" after the boundary.
            out.write((boundary + "--\r\n").getBytes());
            return 1;
        } catch (Exception e) {
            return 5;
        }
    }

    private byte[] fileData;

    /**
     * Returns 0 and leaves the bytes in fileData; returns 2 before reading anything when the file
     * is too large, 3 on an IOException and 5 on any other exception.
     */
    private int readFile(String url) {
        FileConnection fc = null;
        InputStream in = null;
        try {
            fc = (FileConnection) Connector.open(url, Connector.READ);
            long size = fc.fileSize();
            // 100 * 1024 = 102400, so a file of exactly 102400 bytes is still read.
            if (size > 100 * 1024) {
                return 2;
            }
            in = fc.openInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // Reads in 1024-byte chunks until read returns -1 or 0.
            while ((n = in.read(buf)) > 0) {
                bytes.write(buf, 0, n);
            }
            fileData = bytes.toByteArray();
            return 0;
        } catch (IOException e) {
            return 3;
        } catch (Exception e) {
            return 5;
        } finally {
            // The stream is closed before the connection; errors on closing are ignored, so the
            // code already chosen stands.
            try {
                if (in != null) {
                    in.close();
                }
                if (fc != null) {
                    fc.close();
                }
            } catch (IOException e) {
            }
        }
    }
}
