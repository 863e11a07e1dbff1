package unnamed;

/**
 * An entry of a select menu that cannot be chosen (an optgroup label or a disabled option).
 */
public final class DisabledNode extends OptionItem {
}
