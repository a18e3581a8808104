/*
 * Variant of the accessor dialog for permission groups. Passing MTPermissionGroup.class makes the
 * parent read each repository's permission groups to pre-tick rows, and the two overrides replace
 * the store calls run on OK.
 */
package galvovan.repository.users;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import se.pelrabex.extensions.store.MTGroup;
import se.pelrabex.extensions.store.MTPermissionGroup;
import se.pelrabex.extensions.store.MTRepository;

public class AddPermGroupsDialog extends AddAccessorsDialog {

    private final ServerUsersModel model;
    /**
     * Typed view of the same list that the parent holds as a raw list.
     */
    private final List<MTPermissionGroup> groups;

    /**
     * @param model        the user store model
     * @param groups     the permission groups to add to the selected repositories
     * @param repositories a task to perform to obtain the repositories
     */
    public AddPermGroupsDialog(ServerUsersModel model, List<MTPermissionGroup> groups, Future<List<MTRepository>> repositories) {
        super(model, MTPermissionGroup.class, groups, repositories);
        this.model = model;
        this.groups = groups;

    }

    @Override
    protected CompletableFuture<Void> saveToRepos(Set<MTRepository> repositories) {
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        // The permission groups are copied into a List<MTGroup>, and that one list is passed for
        // every ticked repository.
        List<MTGroup> permGroups = new ArrayList<>(groups);
        for (MTRepository repository : repositories) {
            futures.add(model.addPermissionGroups(repository, permGroups));
        }
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new));
    }

    @Override
    protected CompletableFuture<Void> removeRepos(Set<MTRepository> repositories) {
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (MTRepository repository : repositories) {
            List<MTPermissionGroup> toRemove = new ArrayList<>();
            for (MTPermissionGroup group : groups) {
                // Each group is turned into the repository's own permission-group object before
                // removal.
                toRemove.add(repository.createPermissionGroup(group));
            }
            // A repository gets no remove call when there are no groups.
            if (!toRemove.isEmpty()) {
                futures.add(model.removePermGroups(repository, toRemove));
            }
        }
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new));
    }
}
