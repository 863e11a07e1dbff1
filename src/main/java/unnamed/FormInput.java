package unnamed;

/**
 * A form control: text field, password, hidden value, check box, radio, button, image button,
 * file or textarea. inputType: 0 text, 1 password, 2 hidden, 3 check box, 4 radio, 7 submit,
 * 8 reset, 9 plain button, 10 file, 11 media file, 12 textarea.
 */
public final class FormInput extends WmlElement {
    public String value;
    public int inputType;
    public boolean checked;
    /** The form the control belongs to, null if none. */
    public Form form;
    public String name;
    /** Edited inline (numeric formats). */
    public boolean editing;
    public int cursor;
    /** WML input format, e.g. "*N", null if none. */
    public String format;

    public FormInput(int type, int inputType) {
        super(type);
        this.inputType = inputType;
    }

    /**
     * Sets the value when it fits the format; it is cut to the maximum length.
     *
     * @return true when the value was cut to the maximum length (ProgressPage.pasteText's notice)
     */
    public final boolean setValue(String text) {
        if (text == null) {
            text = "";
        }
        // A text that does not fit leaves value unchanged and also returns false.
        if (format != null && !fits(format, text)) {
            return false;
        }
        int max = getIntAttribute((short) 123);
        // Attribute 123 is the maximum, 0 or less meaning no limit: max 4 cuts "12345" to "1234"
        // and returns true.
        boolean cut = max > 0 && text.length() > max;
        if (cut) {
            text = text.substring(0, max);
        }
        value = text;
        return cut;
    }

    /** WML format check: A a N X x M m, optionally "*f" or "nf" for the last code, "\c" literal. */
    static boolean fits(String format, String text) {
        int t = 0;
        for (int i = 0; i < format.length(); i++) {
            char f = format.charAt(i);
            int count = 1;
            // A count covers the next code and matches as many characters as it can, up to count,
            // zero allowed.
            if (f == '*' || (f >= '1' && f <= '9')) {
                count = f == '*' ? Integer.MAX_VALUE : f - '0';
                if (++i >= format.length()) {
                    // A count with no code after it accepts whatever text remains.
                    return true;
                }
                f = format.charAt(i);
                for (int n = 0; n < count && t < text.length() && fitsCode(f, text.charAt(t)); n++) {
                    t++;
                }
                continue;
            }
            if (t >= text.length()) {
                return false;
            }
            if (f == '\\') {
                if (++i >= format.length() || text.charAt(t) != format.charAt(i)) {
                    return false;
                }
            } else if (!fitsCode(f, text.charAt(t))) {
                return false;
            }
            t++;
        }
        // Leftover text fails: "NN" takes "12" but neither "1" nor "123".
        return t == text.length();
    }

    private static boolean fitsCode(char f, char c) {
        boolean digit = c >= '0' && c <= '9';
        // A rejects digits and ASCII lowercase, X also takes digits; a and x mirror this with
        // uppercase; other codes take any character.
        switch (f) {
        case 'N': case 'n':
            return digit;
        case 'A': case 'X':
            return !digit && !(c >= 'a' && c <= 'z') || f == 'X' && digit;
        case 'a': case 'x':
            return !digit && !(c >= 'A' && c <= 'Z') || f == 'x' && digit;
        default:
            return true;
        }
    }
}
