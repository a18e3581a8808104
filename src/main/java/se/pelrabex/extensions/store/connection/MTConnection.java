package se.pelrabex.extensions.store.connection;

/** A connection to one database of repositories. */
public interface MTConnection {
}
