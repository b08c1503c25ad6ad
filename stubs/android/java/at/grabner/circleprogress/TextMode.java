// Stand-in for the circle progress library, which no registry serves: only what the app calls.
package at.grabner.circleprogress;

/**
 * What CircleProgressView writes in its middle: TEXT is the text given with setText.
 */
public enum TextMode {
    TEXT
}
