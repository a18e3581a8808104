/*
 * Parses the major and minor numbers from a dotted version string and keeps the text unchanged for
 * toString.
 */
package se.pelrabex.mt.tools;

/** A version such as 4.2.0: major, minor and the rest. */
public class Version {

    private final String text;
    private final int major;
    private final int minor;

    public Version(String text) {
        this.text = text;
        String[] parts = text.split("\\.");
        major = Integer.parseInt(parts[0]);
        // The minor number drops everything from its first non-digit, so 4.2-beta gives 2. A
        // missing minor gives 0. A minor starting with a non-digit, or any non-digit in the major,
        // throws NumberFormatException.
        minor = parts.length > 1 ? Integer.parseInt(parts[1].replaceAll("\\D.*", "")) : 0;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    @Override
    public String toString() {
        return text;
    }
}
