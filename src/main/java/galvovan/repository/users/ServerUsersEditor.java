package galvovan.repository.users;

/** The editor of a server's users, groups and repository access. */
public class ServerUsersEditor {

    private final ServerUsersModel model;

    public ServerUsersEditor(ServerUsersModel model) {
        this.model = model;
    }

    public ServerUsersModel getModel() {
        return model;
    }
}
