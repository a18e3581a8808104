package se.pelrabex.mt.tools;

import java.net.MalformedURLException;
import java.net.URL;

public class URLS {

    /** A URL for a string known to be well formed, such as an {@code icon:} URL. */
    public static URL createURL(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException(ex);
        }
    }
}
