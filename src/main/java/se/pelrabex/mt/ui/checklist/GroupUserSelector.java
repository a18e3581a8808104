package se.pelrabex.mt.ui.checklist;

import java.util.List;

/** One check list of groups followed by users, to put in a MultiSelector. */
public class GroupUserSelector<ID, G, U> extends Checklist {

    public GroupUserSelector(UIChecklistDataSource<ID, G> groupData, UIChecklistItemViewer<G> groupViewer,
            UIChecklistDataSource<ID, U> userData, UIChecklistItemViewer<U> userViewer) {
        super(List.of(new Source<>(groupData, groupViewer), new Source<>(userData, userViewer)));
    }
}
