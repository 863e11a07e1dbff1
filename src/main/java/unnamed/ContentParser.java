/*
 * Turns markup bytes into a flat list of WmlElement nodes, plus the forms, links, headers and
 * title of a DocumentBuffer. parse is called again with the growing byte array and resumes at
 * offset. The first call resets all state and picks the charset from the task, else from the
 * bytes; a later meta content-type can still change it. parse splits the decoded text into
 * comments, CDATA, tags (tag to startTag, endTag) and text runs (text to append). The open link,
 * form, select, option, WML task, onevent and details state lives in fields between calls, so a
 * construct split across chunks carries on where it stopped.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads WML 1.x and XHTML/HTML text into a DocumentBuffer. It is given all bytes received so far
 * at each chunk and goes on from {@link #offset} (a character offset); a tag or text run that is
 * not complete yet is left for the next call. Unknown and unclosed markup is tolerated.
 * <p>
 * Node kinds (WmlElement.type): 1 text, 2 line break, 3 link (a href), 49 WML anchor or do,
 * 8 non-visual (card, onevent, timer, hidden input), 15 check box / radio, 21 button,
 * 22 select, 23 multiple select, 30 text field (also password, textarea, file), 36 image,
 * 50 collapsible group header (details/summary).
 * Attribute 12 holds the source tag: 2 a, 93 anchor/do (a task), 95 card, 99 postfield,
 * 100 onevent, 103 timer. Script events: jsnode (200, the script node a link, button or option sends)
 * and jsid (199, the id under which a changed field's value goes with the event).
 */
public final class ContentParser {
    /**
     * Attribute keys used with WmlElement.setAttribute; on a select, A_ID briefly carries ivalue
     * until endSelect reads and clears it.
     */
    public static final short A_ALT = 8, A_TAG = 12, A_CHECKED = 83, A_HEIGHT = 107, A_HREF = 110,
            A_ID = 114, A_MAXLENGTH = 123, A_NAME = 127, A_SRC = 148, A_TEXT = 155, A_TITLE = 156,
            A_TYPE = 157, A_VALUE = 160, A_WIDTH = 162, A_ONTIMER = 184, A_ONENTERBACKWARD = 197,
            A_ONENTERFORWARD = 198, A_SCRIPT_ID = 199, A_SCRIPT = 200, A_TASK = 201, A_OPEN = 202, A_COUNT = 204;

    /** Target of a meta refresh without delay. */
    public String redirectUrl;
    /**
     * False until the first parse; setting it back to false makes the next call reset and start
     * again from offset 0.
     */
    public boolean started;
    /**
     * Character index in the decoded buffer where the next parse resumes; everything before it has
     * already become nodes.
     */
    public int offset;

    private final DownloadTask task;
    private final DocumentBuffer doc;
    private String charset;
    /**
     * True when the answer itself named a charset; then a meta content-type cannot override it.
     */
    private boolean answerCharset;

    /**
     * lineStart means nothing has been written since the last break, so a leading space is dropped
     * and blockBreak adds no empty line. pre keeps newlines as breaks, and inHead drops text.
     */
    private boolean lineStart, pre, inHead;
    /**
     * The closing tag being searched for, case-insensitively, after title, script, style or
     * textarea; everything before it is taken as raw text.
     */
    private String rawEnd;
    /**
     * lastText is the node that later text merges into. link is the open a, anchor or do; onevent
     * takes a following task; summary is the open collapsible header.
     */
    private WmlElement lastText, link, onevent, summary;
    /**
     * Text nodes made for the open link, so that a task defined later inside the link reaches all
     * of them.
     */
    private Vector linkParts;
    /**
     * Whether the open link has produced a visible node; if it has not, endLink shows its href.
     */
    private boolean linkUsed;
    /**
     * form is the open HTML form; wmlTask is the open go, prev or refresh that postfields join.
     */
    private Form form, wmlTask;
    private SelectNode select;
    private OptionItem option;
    private FormInput textarea;
    /**
     * Stack of open details elements: an entry is "open" or "" until its summary replaces it with
     * the header node.
     */
    private Vector groups;
    /**
     * nextId numbers forms and WML tasks from 1; cards counts card tags, and only the first card
     * keeps its title and event attributes.
     */
    private int nextId, cards;
    /** Set when data holds the whole answer, so text after the last tag is not held back. */
    public boolean complete;

    public ContentParser(DownloadTask task, DocumentBuffer doc, Object config) {
        this.task = task;
        this.doc = doc;
    }

    private void reset() {
        lineStart = true;
        pre = inHead = linkUsed = false;
        rawEnd = null;
        lastText = link = onevent = summary = null;
        form = wmlTask = null;
        select = null;
        option = null;
        textarea = null;
        groups = new Vector();
        nextId = 1;
        cards = 0;
        charset = null;
    }

    /** Parses what was added to data since the last call. */
    public final void parse(byte[] data) {
        // A null buffer leaves all state untouched.
        if (data == null) {
            return;
        }
        if (!started) {
            reset();
            started = true;
            offset = 0;
            answerCharset = task != null && task.charset != null;
            // The charset is chosen once per document and written back to the task.
            charset = answerCharset ? task.charset : sniff(data);
            if (task != null) {
                task.charset = charset;
            }
        }
        String s;
        try {
            // The whole buffer is decoded on each call, and offset indexes into the result. An
            // unsupported charset falls back to UTF-8, then to the platform default.
            s = new String(data, charset);
        } catch (Exception e) {
            charset = "UTF-8";
            try {
                s = new String(data, charset);
            } catch (Exception e2) {
                s = new String(data);
            }
        }
        int n = s.length();
        int pos = offset;
        while (pos < n) {
            // Inside a raw element nothing is parsed until its closing tag is seen; if that tag
            // has not arrived yet, the loop stops and waits for more data.
            if (rawEnd != null) {
                int end = indexOfIgnoreCase(s, rawEnd, pos);
                if (end < 0) {
                    break;
                }
                rawText(s.substring(pos, end));
                rawEnd = null;
                pos = end;
                continue;
            }
            char c = s.charAt(pos);
            if (c == '<' && s.startsWith("<!--", pos)) {
                int end = s.indexOf("-->", pos + 4);
                if (end < 0) {
                    break;
                }
                // Comments are dropped whole; an unterminated one waits for more data.
                pos = end + 3;
            } else if (c == '<' && s.startsWith("<![CDATA[", pos)) {
                int end = s.indexOf("]]>", pos);
                if (end < 0) {
                    break;
                }
                // CDATA content goes to text without entity decoding.
                text(s.substring(pos + 9, end));
                pos = end + 3;
            } else if (c == '<' && pos + 1 < n && (s.charAt(pos + 1) == '!' || s.charAt(pos + 1) == '?'
                    || s.charAt(pos + 1) == '/' || isLetter(s.charAt(pos + 1)))) {
                // Only < followed by !, ?, / or a letter starts a tag. Declarations and processing
                // instructions are skipped, and any other < is text.
                int end = tagEnd(s, pos + 1);
                if (end < 0) {
                    break;
                }
                if (s.charAt(pos + 1) == '/') {
                    endTag(tagName(s, pos + 2, end));
                } else if (isLetter(s.charAt(pos + 1))) {
                    tag(s, pos + 1, end);
                }
                pos = end + 1;
            } else if (c == '<' && pos + 1 >= n) {
                break;
            } else {
                // A text run ends at the next <. While no < has arrived, the run is held back
                // unless complete says no more data will come.
                int next = s.indexOf('<', pos + 1);
                if (next < 0) {
                    if (!complete) {
                        break;
                    }
                    next = n;
                }
                text(decode(s.substring(pos, next)));
                pos = next;
            }
        }
        // The unparsed rest, such as an incomplete tag, is scanned again on the next call.
        offset = pos;
    }

    /** @return the charset named by an XML prolog or a meta tag at the start, else UTF-8 */
    private static String sniff(byte[] data) {
        // Looks only at the first 1024 bytes, lower-cased as single bytes, for an encoding or
        // charset name.
        int n = Math.min(data.length, 1024);
        char[] head = new char[n];
        for (int i = 0; i < n; i++) {
            char c = (char) (data[i] & 0xff);
            head[i] = c >= 'A' && c <= 'Z' ? (char) (c + 32) : c;
        }
        String h = new String(head);
        int i = h.indexOf("encoding=");
        // encoding= counts only when a ?> comes after it; otherwise charset= is searched. Example:
        // an XML prolog with encoding="ISO-8859-1" gives ISO-8859-1.
        if (i < 0 || h.indexOf("?>") < i) {
            i = h.indexOf("charset=");
            i = i < 0 ? -1 : i + 8;
        } else {
            i += 9;
        }
        if (i > 0) {
            while (i < n && (h.charAt(i) == '"' || h.charAt(i) == '\'' || h.charAt(i) == ' ')) {
                i++;
            }
            int e = i;
            while (e < n && (isLetter(h.charAt(e)) || Character.isDigit(h.charAt(e)) || "-_:.".indexOf(h.charAt(e)) >= 0)) {
                e++;
            }
            // The name is cut from the original bytes, so its case is kept; it is accepted only if
            // the platform can decode with it.
            if (e > i) {
                String cs = new String(data, i, e - i);
                try {
                    new String(new byte[] {65}, cs);
                    return cs;
                } catch (Exception ex) {
                }
            }
        }
        return "UTF-8";
    }

    private static boolean isLetter(char c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
    }

    private static int indexOfIgnoreCase(String s, String p, int from) {
        int m = p.length();
        for (int i = from; i + m <= s.length(); i++) {
            if (s.regionMatches(true, i, p, 0, m)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds the > that closes a tag, skipping any inside quotes; -1 means the tag is incomplete
     * and parse waits. An unclosed quote therefore holds parsing until a matching quote arrives.
     */
    private static int tagEnd(String s, int i) {
        char quote = 0;
        for (; i < s.length(); i++) {
            char c = s.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '>') {
                return i;
            }
        }
        return -1;
    }

    /**
     * Lower-cased and stripped of any prefix before a colon, so wml:card and CARD both give card.
     */
    private static String tagName(String s, int i, int end) {
        int e = i;
        while (e < end && " \t\r\n/>".indexOf(s.charAt(e)) < 0) {
            e++;
        }
        String name = s.substring(i, e).toLowerCase();
        int colon = name.indexOf(':');
        return colon >= 0 ? name.substring(colon + 1) : name;
    }

    /**
     * Parses attributes into a table with lower-cased keys: quoted, unquoted or bare (a bare key
     * gets ""). A later duplicate overwrites an earlier one. Example: <input type=text checked/>
     * gives type=text and checked="", with empty true.
     */
    private void tag(String s, int i, int end) {
        String name = tagName(s, i, end);
        boolean empty = s.charAt(end - 1) == '/';
        Hashtable a = new Hashtable();
        int p = i;
        while (p < end && " \t\r\n/".indexOf(s.charAt(p)) < 0) {
            p++;
        }
        while (p < end) {
            while (p < end && " \t\r\n/".indexOf(s.charAt(p)) >= 0) {
                p++;
            }
            int k = p;
            while (p < end && " \t\r\n/=>".indexOf(s.charAt(p)) < 0) {
                p++;
            }
            // A character that cannot start a key is skipped, so the loop always advances.
            if (k == p) {
                p++;
                continue;
            }
            String key = s.substring(k, p).toLowerCase();
            String value = "";
            while (p < end && " \t\r\n".indexOf(s.charAt(p)) >= 0) {
                p++;
            }
            if (p < end && s.charAt(p) == '=') {
                p++;
                while (p < end && " \t\r\n".indexOf(s.charAt(p)) >= 0) {
                    p++;
                }
                if (p < end && (s.charAt(p) == '"' || s.charAt(p) == '\'')) {
                    int q = s.indexOf(s.charAt(p), p + 1);
                    // A quote not closed before the tag end takes the value up to the end.
                    if (q < 0 || q > end) {
                        q = end;
                    }
                    value = s.substring(p + 1, q);
                    p = q + 1;
                } else {
                    int v = p;
                    while (p < end && " \t\r\n>".indexOf(s.charAt(p)) < 0) {
                        p++;
                    }
                    value = s.substring(v, p);
                    // In <img src=a.png/> the slash is the self-closing mark, not part of the
                    // value.
                    if (value.endsWith("/") && p == end) {
                        value = value.substring(0, value.length() - 1);
                    }
                }
                value = decode(value);
            }
            a.put(key, value);
        }
        startTag(name, a, empty);
    }

    /**
     * Padded with spaces so that indexOf(" name ") matches whole names only.
     */
    private static final String BLOCKS = " p div center table tr ul ol dl dt dd blockquote h1 h2 h3 h4 h5 h6 hr li pre"
            + " address section article header footer nav fieldset caption ";

    /**
     * Dispatches on the tag name; unknown tags are ignored, and their text still shows.
     */
    private void startTag(String name, Hashtable a, boolean empty) {
        String v;
        if (name.equals("wml")) {
            doc.docType = 1;
        } else if (name.equals("head")) {
            inHead = true;
        } else if (name.equals("body")) {
            inHead = false;
        } else if (name.equals("title") || name.equals("script") || name.equals("style")) {
            if (!empty) {
                rawEnd = "</" + name;
                rawName = name;
            }
        } else if (name.equals("meta")) {
            meta((String) a.get("http-equiv"), (String) a.get("content"));
        } else if (name.equals("base")) {
            if ((v = (String) a.get("href")) != null && task != null) {
                task.baseUrl = v;
            }
        } else if (name.equals("card")) {
            inHead = false;
            blockBreak();
            WmlElement card = new WmlElement(8);
            // Only the first card gives title and event attributes; later cards become plain
            // markers carrying their id.
            if (cards++ == 0) {
                card.setAttribute(A_TAG, new Integer(95));
                card.setAttribute(A_TITLE, a.get("title"));
                card.setAttribute(A_ONTIMER, a.get("ontimer"));
                card.setAttribute(A_ONENTERFORWARD, a.get("onenterforward"));
                card.setAttribute(A_ONENTERBACKWARD, a.get("onenterbackward"));
                if (doc.title == null) {
                    setTitle((String) a.get("title"));
                }
            }
            card.setAttribute(A_ID, a.get("id"));
            add(card);
        } else if (BLOCKS.indexOf(" " + name + " ") >= 0) {
            blockBreak();
            if (name.equals("pre")) {
                pre = true;
            } else if (name.equals("hr")) {
                hardBreak();
            } else if (name.equals("li")) {
                text("- ");
            }
        } else if (name.equals("br")) {
            hardBreak();
        } else if (name.equals("td") || name.equals("th")) {
            if (!lineStart) {
                text(" ");
            }
        } else if (name.equals("a") || name.equals("anchor") || name.equals("do")) {
            // A new link closes any open one, because links here do not nest.
            endLink();
            boolean wml = !name.equals("a");
            // An a without href is only a jump target: a non-visual mark if it has a name or id,
            // otherwise nothing.
            if (!wml && a.get("href") == null) {
                if (a.get("name") != null || a.get("id") != null) {
                    WmlElement mark = new WmlElement(8);
                    mark.setAttribute(A_ID, a.get("id"));
                    mark.setAttribute(A_NAME, a.get("name"));
                    add(mark);
                }
                return;
            }
            link = new WmlElement(wml ? 49 : 3);
            link.setAttribute(A_TAG, new Integer(wml ? 93 : 2));
            link.setAttribute(A_HREF, a.get("href"));
            link.setAttribute(A_ID, a.get("id"));
            link.setAttribute(A_NAME, a.get("name"));
            link.setAttribute(A_TITLE, a.get("title"));
            link.setAttribute(A_SCRIPT, a.get("jsnode"));
            linkParts = new Vector();
            linkUsed = false;
            // A do has no body text, so its label, else its type, else OK is shown as the link
            // text.
            if (name.equals("do")) {
                v = (String) a.get("label");
                text(" " + (v != null && v.length() > 0 ? v : a.get("type") != null ? (String) a.get("type") : "OK") + " ");
            }
        } else if (name.equals("go") || name.equals("prev") || name.equals("refresh")) {
            // Tasks share the form list and its numbering: actionType 1 is go, 2 prev, 3 refresh;
            // method 0 is post, 1 anything else.
            Form f = new Form(nextId++);
            f.actionType = name.equals("go") ? 1 : name.equals("prev") ? 2 : 3;
            f.action = (String) a.get("href");
            f.method = "post".equalsIgnoreCase((String) a.get("method")) ? 0 : 1;
            f.sendReferer = "true".equalsIgnoreCase((String) a.get("sendreferer"));
            f.enctype = (String) a.get("enctype");
            doc.forms.addElement(f);
            if (f.action != null) {
                doc.links.addElement(new WmlLink(f.id, f.action));
            }
            Integer id = new Integer(f.id);
            // The task binds to an enclosing onevent first; otherwise it binds to the open link
            // and to every text node that link has produced so far.
            if (onevent != null) {
                onevent.setAttribute(A_TASK, id);
            } else if (link != null) {
                link.setAttribute(A_TASK, id);
                for (int i = 0; i < linkParts.size(); i++) {
                    ((WmlElement) linkParts.elementAt(i)).setAttribute(A_TASK, id);
                }
            }
            // A self-closing task takes no postfields.
            wmlTask = empty ? null : f;
        } else if (name.equals("postfield")) {
            if (wmlTask != null) {
                WmlElement field = new WmlElement(8);
                field.tree = doc;
                field.setAttribute(A_TAG, new Integer(99));
                field.setAttribute(A_NAME, a.get("name"));
                field.setAttribute(A_VALUE, a.get("value"));
                wmlTask.fields.addElement(field);
            }
        } else if (name.equals("onevent")) {
            onevent = new WmlElement(8);
            onevent.setAttribute(A_TAG, new Integer(100));
            onevent.setAttribute(A_TYPE, a.get("type"));
            add(onevent);
        } else if (name.equals("timer")) {
            WmlElement timer = new WmlElement(8);
            timer.setAttribute(A_TAG, new Integer(103));
            timer.setAttribute(A_NAME, a.get("name"));
            timer.setAttribute(A_VALUE, a.get("value"));
            add(timer);
        } else if (name.equals("img")) {
            WmlElement img = new WmlElement(36);
            v = (String) a.get("src");
            img.setAttribute(A_SRC, v != null ? v : a.get("localsrc"));
            img.setAttribute(A_ALT, a.get("alt"));
            img.setAttribute(A_WIDTH, a.get("width"));
            img.setAttribute(A_HEIGHT, a.get("height"));
            img.setAttribute(A_ID, a.get("id"));
            if (link != null) {
                img.setAttribute(A_HREF, link.getAttribute(A_HREF));
                img.setAttribute(A_TAG, link.getAttribute(A_TAG));
                img.setAttribute(A_SCRIPT, link.getAttribute(A_SCRIPT));
                linkUsed = true;
            }
            inline(img);
        } else if (name.equals("input")) {
            input(a);
        } else if (name.equals("textarea")) {
            textarea = control(new FormInput(30, 12), a);
            textarea.value = "";
            if (!empty) {
                rawEnd = "</textarea";
                rawName = name;
            }
        } else if (name.equals("select")) {
            // Multiple if the attribute is present and not "false" (type 23); otherwise a single
            // select (22).
            select = new SelectNode(a.get("multiple") != null && !"false".equals(a.get("multiple")) ? 23 : 22);
            select.setAttribute(A_NAME, a.get("name"));
            select.setAttribute(A_VALUE, a.get("value"));
            select.setAttribute(A_ID, a.get("ivalue"));
            select.setAttribute(A_SCRIPT_ID, a.get("jsid"));
            if (form != null) {
                form.fields.addElement(select);
            }
            inline(select);
        } else if (name.equals("option") || name.equals("optgroup")) {
            if (select != null) {
                // optgroup entries go into the option list as DisabledNode items and take no text.
                option = name.equals("option") ? new OptionItem() : new DisabledNode();
                option.value = (String) a.get("value");
                option.href = (String) a.get("onpick");
                option.initial = option.selected = a.get("selected") != null;
                option.text = (String) a.get("label");
                try {
                    // A missing or non-numeric jsnode leaves scriptNode unchanged.
                    option.scriptNode = Integer.parseInt(((String) a.get("jsnode")).trim());
                } catch (Exception e) {
                }
                select.options.addElement(option);
                if (option instanceof DisabledNode) {
                    option = null;
                }
            }
        } else if (name.equals("form")) {
            blockBreak();
            form = new Form(nextId++);
            form.action = (String) a.get("action");
            form.method = "post".equalsIgnoreCase((String) a.get("method")) ? 0 : 1;
            form.enctype = (String) a.get("enctype");
            // HTML forms send the referer; WML tasks do so only when sendreferer is "true".
            form.sendReferer = true;
            doc.forms.addElement(form);
        } else if (name.equals("details")) {
            blockBreak();
            // Placeholder for this details level; its summary replaces it with the header node.
            groups.addElement(a.get("open") != null ? "open" : "");
        } else if (name.equals("summary")) {
            blockBreak();
            summary = new WmlElement(1);
            summary.setAttribute(A_TEXT, "");
            if (groups.size() > 0 && "open".equals(groups.lastElement())) {
                summary.setAttribute(A_OPEN, "true");
            }
            add(summary);
            groups.setElementAt(summary, groups.size() - 1);
            lastText = summary;
            // Later text merges into the summary header, because lastText points at it.
            lineStart = false;
        }
    }

    /**
     * Name of the raw element being read, so rawText knows where its text goes.
     */
    private String rawName;

    /** The task reports the title (event 513) and hands it on to the History list. */
    private void setTitle(String t) {
        if (task != null) {
            task.setTitle(t);
        } else {
            doc.title = t;
        }
    }

    private void rawText(String s) {
        if (rawName.equals("title")) {
            if (doc.title == null) {
                // Only the first title is kept, with entities decoded and whitespace collapsed.
                setTitle(collapse(decode(s)).trim());
            }
        } else if (rawName.equals("textarea") && textarea != null) {
            textarea.value = decode(s);
            textarea.setAttribute(A_VALUE, textarea.value);
        }
    }

    private void meta(String name, String content) {
        if (name == null || content == null) {
            return;
        }
        int cs = content.toLowerCase().indexOf("charset=");
        // Applies only when the answer gave no charset and charset= appears after the first
        // character of content.
        if (name.equalsIgnoreCase("content-type") && cs > 0 && !answerCharset) {
            // The markup before the meta tag is ASCII, so the offset stays valid in the new charset.
            try {
                String c = content.substring(cs + 8).trim();
                new String(new byte[] {65}, c);
                charset = c;
                if (task != null) {
                    task.charset = c;
                }
            } catch (Exception e) {
            }
        }
        if (name.equalsIgnoreCase("refresh")) {
            int semi = content.indexOf(';');
            String delay = (semi < 0 ? content : content.substring(0, semi)).trim();
            String url = semi < 0 ? "" : content.substring(semi + 1).trim();
            if (url.toLowerCase().startsWith("url=")) {
                url = url.substring(4).trim();
            }
            // Only an immediate refresh (delay 0 or empty) with a URL becomes redirectUrl; other
            // meta pairs go to doc.headers. Example: "0; url=/next" gives /next.
            if (url.length() > 0 && (delay.equals("0") || delay.length() == 0)) {
                redirectUrl = url;
                return;
            }
        }
        HttpHeader header = new HttpHeader();
        header.name = name;
        header.value = content;
        doc.headers.addElement(header);
    }

    /**
     * Maps the input type to node kind and subtype: hidden 8/2, password 30/1, checkbox 15/3,
     * radio 15/4, submit 21/7, reset 21/8, button 21/9, image 36/7, file 30/10, anything else a
     * text field 30/0.
     */
    private void input(Hashtable a) {
        String type = (String) a.get("type");
        type = type == null ? "text" : type.toLowerCase();
        FormInput input;
        if (type.equals("hidden")) {
            input = new FormInput(8, 2);
        } else if (type.equals("password")) {
            input = new FormInput(30, 1);
        } else if (type.equals("checkbox") || type.equals("radio")) {
            input = new FormInput(15, type.equals("radio") ? 4 : 3);
        } else if (type.equals("submit") || type.equals("reset") || type.equals("button")) {
            input = new FormInput(21, type.equals("submit") ? 7 : type.equals("reset") ? 8 : 9);
        } else if (type.equals("image")) {
            input = new FormInput(36, 7);
            input.setAttribute(A_SRC, a.get("src"));
            input.setAttribute(A_ALT, a.get("alt"));
        } else if (type.equals("file")) {
            input = new FormInput(30, 10);
        } else {
            input = new FormInput(30, 0);
        }
        control(input, a);
        input.value = (String) a.get("value");
        // Subtypes 0 to 2 (text, password, hidden) get "" when no value is given.
        if (input.inputType <= 2 && input.value == null) {
            input.value = "";
        }
        if (a.get("checked") != null) {
            input.setAttribute(A_CHECKED, "checked");
            input.checked = true;
        }
    }

    /**
     * Copies the shared attributes, ties the control to the open form and adds it as a node.
     */
    private FormInput control(FormInput input, Hashtable a) {
        input.name = (String) a.get("name");
        input.setAttribute(A_NAME, input.name);
        input.setAttribute(A_VALUE, a.get("value"));
        input.setAttribute(A_MAXLENGTH, a.get("maxlength"));
        input.setAttribute(A_TITLE, a.get("title"));
        input.setAttribute(A_SCRIPT, a.get("jsnode"));
        input.setAttribute(A_SCRIPT_ID, a.get("jsid"));
        input.format = (String) a.get("format");
        input.form = form;
        if (form != null) {
            form.fields.addElement(input);
        }
        // A hidden input (kind 8) is added without ending the line state; visible controls are
        // inline and clear lineStart.
        if (input.type == 8) {
            add(input);
        } else {
            inline(input);
        }
        return input;
    }

    /**
     * A closing tag with no open counterpart is harmless, since each branch only clears state or
     * adds a break.
     */
    private void endTag(String name) {
        if (name.equals("a") || name.equals("anchor") || name.equals("do")) {
            endLink();
        } else if (name.equals("go") || name.equals("prev") || name.equals("refresh")) {
            wmlTask = null;
        } else if (name.equals("onevent")) {
            onevent = null;
        } else if (name.equals("form")) {
            form = null;
            blockBreak();
        } else if (name.equals("option")) {
            option = null;
        } else if (name.equals("select")) {
            endSelect();
        } else if (name.equals("head")) {
            inHead = false;
        } else if (name.equals("summary")) {
            summary = null;
            lastText = null;
            blockBreak();
        } else if (name.equals("details")) {
            if (groups.size() > 0) {
                Object o = groups.lastElement();
                groups.removeElementAt(groups.size() - 1);
                if (o instanceof WmlElement) {
                    WmlElement header = (WmlElement) o;
                    // count is the number of nodes after the header; with none, the group stays
                    // plain text. Example: a header at index 10 of 15 nodes gives count 4.
                    int count = doc.nodes.size() - doc.nodes.indexOf(header) - 1;
                    if (count > 0) {
                        header.setAttribute(A_COUNT, new Integer(count));
                        header.type = 50;
                    }
                }
            }
            blockBreak();
        } else if (name.equals("card") || name.equals("p") || BLOCKS.indexOf(" " + name + " ") >= 0) {
            blockBreak();
            if (name.equals("pre")) {
                pre = false;
            }
        }
    }

    private void endSelect() {
        if (select == null) {
            return;
        }
        // For a single select, the last option that is marked selected, sits at the 1-based ivalue
        // or equals value wins. Failing that, the first option that is not a DisabledNode is
        // chosen. Example: ivalue 2 selects index 1.
        String value = select.getAttribute(A_VALUE);
        int ivalue = select.getIntAttribute(A_ID);
        select.setAttribute(A_ID, null);
        for (int i = 0; i < select.options.size(); i++) {
            OptionItem o = (OptionItem) select.options.elementAt(i);
            // An option without label text shows its value, or "" if it has neither.
            if (o.text == null) {
                o.text = o.value == null ? "" : o.value;
            }
            if (!select.multiple && (o.selected || i == ivalue - 1 || value != null && value.equals(o.value))) {
                select.selectedIndex = i;
            }
        }
        if (select.selectedIndex < 0 && !select.multiple) {
            for (int i = 0; i < select.options.size() && select.selectedIndex < 0; i++) {
                if (!(select.options.elementAt(i) instanceof DisabledNode)) {
                    select.selectedIndex = i;
                }
            }
        }
        select.initialIndex = select.selectedIndex;
        select = null;
        option = null;
    }

    private void endLink() {
        // A link that produced no text or image shows its href, or "link" if it has none.
        if (link != null && !linkUsed) {
            String href = link.getAttribute(A_HREF);
            text(href != null ? href : "link");
        }
        link = null;
        lastText = null;
    }

    private void text(String raw) {
        // Text inside an option becomes its label, collapsed and joined to any earlier part by one
        // space.
        if (option != null) {
            raw = collapse(raw).trim();
            if (raw.length() > 0) {
                option.text = (option.text == null ? "" : option.text + " ") + raw;
            }
            return;
        }
        // Text in the head, or inside a select but outside an option, is dropped.
        if (inHead || select != null || raw.length() == 0) {
            return;
        }
        // In pre, each newline becomes a break node, and spaces are kept as written.
        if (pre) {
            int nl;
            while ((nl = raw.indexOf('\n')) >= 0) {
                append(raw.substring(0, nl));
                hardBreak();
                raw = raw.substring(nl + 1);
            }
            append(raw);
            return;
        }
        String s = collapse(raw);
        // Drops the collapsed leading space at the start of a line.
        if (lineStart && s.startsWith(" ")) {
            s = s.substring(1);
        }
        append(s);
    }

    private void append(String s) {
        if (s.length() == 0) {
            return;
        }
        // Merges into the previous text node only while it is still the last node, so text split
        // by comments or unknown tags stays in one node.
        if (lastText != null && doc.nodes.size() > 0 && doc.nodes.lastElement() == lastText) {
            lastText.setAttribute(A_TEXT, lastText.getAttribute(A_TEXT) + s);
        } else {
            WmlElement e;
            // Inside a link, each new run becomes a node of the link's kind that carries its
            // attributes.
            if (link != null) {
                e = new WmlElement(link.type);
                e.copyAttributes(link);
                linkParts.addElement(e);
                linkUsed = true;
            } else {
                e = new WmlElement(1);
            }
            e.setAttribute(A_TEXT, s);
            add(e);
            lastText = e;
        }
        lineStart = false;
    }

    private void add(WmlElement e) {
        e.tree = doc;
        doc.nodes.addElement(e);
        // Adding any node ends text merging.
        lastText = null;
    }

    private void inline(WmlElement e) {
        add(e);
        lineStart = false;
    }

    private void blockBreak() {
        if (!lineStart) {
            hardBreak();
        }
    }

    private void hardBreak() {
        add(new WmlElement(2));
        lineStart = true;
    }

    /**
     * Each run of spaces, tabs, CR or LF becomes one space; for example "a \n\t b" gives "a b".
     */
    private static String collapse(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        boolean space = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
                if (!space) {
                    sb.append(' ');
                }
                space = true;
            } else {
                sb.append(c);
                space = false;
            }
        }
        return sb.toString();
    }

    /**
     * Pairs of entity name and replacement; shy maps to nothing.
     */
    private static final String[] ENTITIES = {"amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'",
            "nbsp", "\u00a0", "copy", "\u00a9", "reg", "\u00ae", "middot", "\u00b7", "laquo", "\u00ab",
            "raquo", "\u00bb", "hellip", "\u2026", "mdash", "\u2014", "ndash", "\u2013", "shy", ""};

    /** Replaces character and entity references. */
    static String decode(String s) {
        int amp = s.indexOf('&');
        if (amp < 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer(s.length());
        int i = 0;
        while (amp >= 0) {
            sb.append(s.substring(i, amp));
            int semi = s.indexOf(';', amp);
            String rep = null;
            // A reference counts only when the ; comes within 9 characters of the & and the name
            // is not empty. Otherwise the & is kept and scanning resumes after it. Example:
            // "&#x41;" gives A, while "&foo;" stays as written.
            if (semi > amp + 1 && semi - amp < 10) {
                String name = s.substring(amp + 1, semi);
                try {
                    if (name.startsWith("#x") || name.startsWith("#X")) {
                        rep = String.valueOf((char) Integer.parseInt(name.substring(2), 16));
                    } else if (name.startsWith("#")) {
                        rep = String.valueOf((char) Integer.parseInt(name.substring(1)));
                    }
                } catch (NumberFormatException e) {
                }
                for (int k = 0; rep == null && k < ENTITIES.length; k += 2) {
                    if (ENTITIES[k].equals(name)) {
                        rep = ENTITIES[k + 1];
                    }
                }
            }
            if (rep == null) {
                sb.append('&');
                i = amp + 1;
            } else {
                sb.append(rep);
                i = semi + 1;
            }
            amp = s.indexOf('&', i);
        }
        sb.append(s.substring(i));
        return sb.toString();
    }
}
