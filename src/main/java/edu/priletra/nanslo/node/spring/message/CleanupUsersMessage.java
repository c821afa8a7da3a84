/*
 * Message carrying a list of UserCleanup entries, built either empty or from an array.
 */
package edu.priletra.nanslo.node.spring.message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CleanupUsersMessage {
    private List<UserCleanup> users = new ArrayList<>();

    public CleanupUsersMessage() {
        // intentionally blank
    }

    /**
     * A null array gives an empty list. Otherwise the elements are copied into a new list, so
     * later changes to the array don't affect it.
     */
    public CleanupUsersMessage(UserCleanup[] users) {
        this.users = new ArrayList<>();
        if (users != null) {
            this.users.addAll(Arrays.asList(users));
        }
    }

    public List<UserCleanup> getUsers() {
        return users;
    }

    public void setUsers(List<UserCleanup> users) {
        this.users = users;
    }

}
