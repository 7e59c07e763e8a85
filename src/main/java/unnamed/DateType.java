package unnamed;

/** What a DateScrollerDialog picks. */
public enum DateType {
    /** A first and a last day. */
    DATE_RANGE
}
