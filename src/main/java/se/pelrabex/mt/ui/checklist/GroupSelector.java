package se.pelrabex.mt.ui.checklist;

import java.util.List;

/** A check list of groups, to put in a MultiSelector. */
public class GroupSelector<ID, T> extends Checklist {

    public GroupSelector(UIChecklistDataSource<ID, T> data, UIChecklistItemViewer<T> viewer) {
        super(List.of(new Source<>(data, viewer)));
    }
}
