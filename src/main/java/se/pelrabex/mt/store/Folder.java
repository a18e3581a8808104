package se.pelrabex.mt.store;

/** A folder of repositories; parentID is null for a folder at the top. */
public record Folder(long id, String title, Long parentID) {
}
