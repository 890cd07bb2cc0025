/*
 * Enum of four states: ALWAYS, UNKNOWN, MAYBE and NEVER, in that ordinal order.
 */
package app.state;

public enum Tristate
{
    ALWAYS, UNKNOWN, MAYBE, NEVER;
}
