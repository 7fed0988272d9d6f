/*
 * A mutable pair of a label and an integer index.
 */
package app.core;

public class Option {
    public String label;
    public int index;
}
