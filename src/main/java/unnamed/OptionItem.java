package unnamed;

/**
 * One option of a select menu.
 */
public class OptionItem {
    /** Label shown in the menu. */
    public String text;
    /**
     * Value of the option, kept apart from the text shown in the menu.
     */
    public String value;
    /** Selected state of a multiple select; marked is the state while its menu is open. */
    public boolean selected, marked;
    /** Selected in the page as loaded (for Form.reset). */
    boolean initial;
    /** Script node of an onpick handler, 0 = none. */
    public int scriptNode;
    /** WML onpick target. */
    public String href;
}
