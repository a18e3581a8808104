package se.pelrabex.mt.ui.list;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.Icon;

import se.pelrabex.extensions.store.ModelReference;

/** Builds a {@link UIDashboardEditableList}; the element painter and the comparator are required, the rest optional. */
public class UIDashboardEditableListBuilder<T> {

    final List<T> elements;
    Function<T, String> painter;
    Function<T, String> tooltip;
    Function<T, Icon> icon;
    Function<T, Icon> rightIcon;
    Comparator<T> comparator;
    Consumer<T> onAction;
    Function<T, CompletableFuture<Boolean>> remove;
    String actionText;

    private UIDashboardEditableListBuilder(List<T> elements) {
        this.elements = elements;
    }

    public static <T extends ModelReference> UIDashboardEditableListBuilder<T> listOf(List<T> elements) {
        return new UIDashboardEditableListBuilder<>(elements);
    }

    public UIDashboardEditableListBuilder<T> setElementPainter(Function<T, String> painter) {
        this.painter = painter;
        return this;
    }

    public UIDashboardEditableListBuilder<T> setTooltipFunction(Function<T, String> tooltip) {
        this.tooltip = tooltip;
        return this;
    }

    public UIDashboardEditableListBuilder<T> setIconFunction(Function<T, Icon> icon) {
        this.icon = icon;
        return this;
    }

    /** The icon shown at the right of a row; the function may return null for none. */
    public UIDashboardEditableListBuilder<T> setRightIconFunction(Function<T, Icon> icon) {
        this.rightIcon = icon;
        return this;
    }

    public UIDashboardEditableListBuilder<T> setComparator(Comparator<T> comparator) {
        this.comparator = comparator;
        return this;
    }

    /** Run when a row is clicked. */
    public UIDashboardEditableListBuilder<T> setOnActionFunction(Consumer<T> onAction) {
        this.onAction = onAction;
        return this;
    }

    /** Gives every row a remove control; the row goes when the returned future completes with true. */
    public UIDashboardEditableListBuilder<T> setRemoveFunction(Function<T, CompletableFuture<Boolean>> remove) {
        this.remove = remove;
        return this;
    }

    /** The action label shown on the row under the mouse, for example "Open in Approve". */
    public UIDashboardEditableListBuilder<T> setLblActionText(String text) {
        this.actionText = text;
        return this;
    }

    public UIDashboardEditableList<T> build() {
        return new UIDashboardEditableList<>(this);
    }
}
