package galvovan.repository.users;

import java.util.Objects;

import se.pelrabex.extensions.store.MTAccessGroup;
import se.pelrabex.extensions.store.MTUser;

/**
 * A user or an access group that has access to a repository. Two accessors are equal when they are of
 * the same kind with the same ID (user ID, group UUID). They sort groups first, then users, each by
 * name (group title, user full name) ignoring case, then by ID.
 */
public class RepoAccessor implements Comparable<RepoAccessor> {

    private final MTUser user;
    private final MTAccessGroup group;

    public RepoAccessor(MTUser user) {
        this.user = user;
        this.group = null;
    }

    public RepoAccessor(MTAccessGroup group) {
        this.user = null;
        this.group = group;
    }

    public boolean isUser() {
        return user != null;
    }

    public boolean isGroup() {
        return group != null;
    }

    public MTUser getUser() {
        return user;
    }

    public MTAccessGroup getGroup() {
        return group;
    }

    private String getName() {
        return isUser() ? user.getFullName() : group.getTitle();
    }

    private String getID() {
        return isUser() ? user.getUserId() : group.getUUID();
    }

    @Override
    public int compareTo(RepoAccessor o) {
        if (isGroup() != o.isGroup()) {
            return isGroup() ? -1 : 1;
        }
        int byName = getName().compareToIgnoreCase(o.getName());
        return byName != 0 ? byName : getID().compareTo(o.getID());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RepoAccessor other && isUser() == other.isUser() && getID().equals(other.getID());
    }

    @Override
    public int hashCode() {
        return Objects.hash(isUser(), getID());
    }
}
