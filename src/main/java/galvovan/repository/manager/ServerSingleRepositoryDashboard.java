/*
 * Shows a single server repository as a dashboard of eight model-reference lists, each kept in
 * step with the source model. Each list is cleared and refilled whenever the model fires the
 * property change that belongs to it. The constructor registers those listeners and sets up the
 * new-model label, but the list fields stay null until createViews builds them. So createViews
 * must run before any listener fires and before initDashboardUI adds the lists to the layout. User
 * actions such as create, open, remove and import go through the data source, and setBusy wraps
 * each asynchronous call by locking the shell and showing the ticker until the callback arrives.
 */
package galvovan.repository.manager;

import galvovan.ApplicationProfileDudemeister;
import galvovan.ApplicationProperties;
import galvovan.RepositoryConfigurationDudemeister;
import galvovan.language.Babel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.ModelReference;
import se.pelrabex.extensions.store.WorkflowState;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.mt.tools.URLS;
import se.pelrabex.mt.ui.UISwingUtils;
import se.pelrabex.mt.ui.colors.UIColorTool;
import se.pelrabex.mt.ui.icons.UIBarsLoadIcon;
import se.pelrabex.mt.ui.laf.HiDpiIcon;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.list.UIDashboardEditableList;
import se.pelrabex.mt.ui.list.UIDashboardEditableListBuilder;
import se.pelrabex.mt.workflow.OpenApproveInWebBrowser;

public class ServerSingleRepositoryDashboard extends Dashboard {

    /**
     * Supplies the list titles, the label text and the file-chooser strings.
     */
    private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
    private final ServerRepositorySourceModel model;
    private final ServerSingleRepositoryDataSource dataSource;

    /**
     * While setBusy(true) is in effect, this 48 by 48 load icon runs inside tickerContainer; its
     * isRunning state keeps a second busy call from locking the shell again.
     */
    private final UIBarsLoadIcon tickerIcon = new UIBarsLoadIcon(new Dimension(48, 48), 3);
    private final JLabel tickerContainer = new JLabel(tickerIcon);

    private final JLabel newDraftLabel;
    /**
     * Each list field stays null until createViews assigns it, and both the property-change
     * listeners and initDashboardUI depend on that having happened.
     */
    private UIDashboardEditableList<ModelReference> listMyModels;
    private UIDashboardEditableList<ModelReference> listSentForMaintenance;
    private UIDashboardEditableList<ModelReference> listWorkInProgress;
    private UIDashboardEditableList<ModelReference> listModeledByMe;
    private UIDashboardEditableList<ModelReference> listForReview;
    private UIDashboardEditableList<ModelReference> listForApproval;
    private UIDashboardEditableList<ModelReference> listReviewedByMe;
    private UIDashboardEditableList<ModelReference> listApprovedByMe;
    /**
     * Passed to the inherited two-argument stringifyModelReference every time an entry is painted.
     */
    private boolean showRepoNamesInDashboard = false;

    /**
     * isUrgent marks a reference once its time since the last status change is longer than this
     * window; a reference at exactly seven days is not urgent.
     */
    private final Duration urgencyThreshold = Duration.ofDays(7L);

    /**
     * Registers one listener per model property, and each listener replaces its whole list with
     * the model's current collection.
     */
    public ServerSingleRepositoryDashboard(ServerRepositorySourceModel model) {
        this.model = model;
        this.dataSource = new ServerSingleRepositoryDataSource(model);
        // Clearing the list before refilling it makes each event a full replacement, so repeated
        // events do not pile up duplicates.
        model.addPropertyChangeListener("draft", evt -> {
            listMyModels.clear();
            model.getDrafts().forEach(listMyModels::addElement);
        }
        );
        model.addPropertyChangeListener("maintenance", evt -> {
            listWorkInProgress.clear();
            model.getMaintained().forEach(listWorkInProgress::addElement);
        }
        );
        model.addPropertyChangeListener("review", evt -> {
            listForReview.clear();
            model.getReview().forEach(listForReview::addElement);
        }
        );
        model.addPropertyChangeListener("approve", evt -> {
            listForApproval.clear();
            model.getApprove().forEach(listForApproval::addElement);
        }
        );
        // The "new" property fills the sent-for-maintenance list, not a list named after new
        // models.
        model.addPropertyChangeListener("new",
            evt -> {
                listSentForMaintenance.clear();
                model.getNewModels().forEach(listSentForMaintenance::addElement);
            }
        );
        // The three "me" properties fill the three lists in the bottom rows: modeled, reviewed and
        // approved by me.
        model.addPropertyChangeListener("meMaintainer",
            evt -> {
                listModeledByMe.clear();
                model.getMeMaintainer().forEach(listModeledByMe::addElement);
            }
        );
        model.addPropertyChangeListener("meReviewer", evt ->
        {
            listReviewedByMe.clear();
            model.getMeReview().forEach(listReviewedByMe::addElement);
        }
        );
        model.addPropertyChangeListener("meApprover",
            evt -> {
                listApprovedByMe.clear();
                model.getMeApprover().forEach(listApprovedByMe::addElement);
            }
        );
        // The ticker stays hidden until setBusy(true) starts it.
        tickerContainer.setVisible(false);

        newDraftLabel = new JLabel(langBundle.getString("New_model"));
        newDraftLabel.setFont(getDashboardFont(newDraftLabel, true, 24));
        newDraftLabel.setForeground(UIColorScheme.PELRABEX_GRAY_DARK);
        // The hex values of the two scheme colours go into the icon URL as color1 and color2,
        // which tints the add icon.
        final String gray = UIColorTool.hex(UIColorScheme.PELRABEX_GRAY_DARK);
        final String orange = UIColorTool.hex(UIColorScheme.PELRABEX_ORANGE_LIGHT);
        newDraftLabel.setIcon(new HiDpiIcon(URLS.createURL(String.format("icon:o48/color1=%s&color2=%s/add.png", gray, orange))));
        newDraftLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // A click connects if needed and then either creates a model right away or offers a popup
        // with one entry per allowed type.
        newDraftLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                // Busy is set before connectAndRun because that call may first open a repository
                // connection on a background work chain.
                setBusy(true);
                dataSource.connectAndRun(null, () -> {
                    // The allowed types are read inside the runnable, after the connection step
                    // has called initConfiguration.
                    List<ModelType> modelTypes = RepositoryConfigurationDudemeister.instance().getAllowedModels();
                    // When the list holds exactly one type, the model is created with no menu; a
                    // list of two or more types, or an empty list, goes to the popup branch
                    // instead.
                    if (modelTypes.size() == 1) {
                        // Busy is cleared before createModel starts, so the ticker does not run
                        // during model creation.
                        setBusy(false);
                        dataSource.createModel(modelTypes.get(0), model::reloadDashboard);
                    } else {
                        JPopupMenu menu = new JPopupMenu();
                        // Each menu item creates a model of its type and then reloads the
                        // dashboard through model::reloadDashboard.
                        modelTypes.forEach(type -> menu.add(new AbstractAction(type.getName(), getIcon(type)) {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                dataSource.createModel(type, model::reloadDashboard);
                            }
                        }));
                        setBusy(false);
                        // The popup opens at the point of release, in coordinates relative to
                        // newDraftLabel.
                        menu.show(newDraftLabel, e.getX(), e.getY());
                    }
                });
            }
        });
    }

    /**
     * Lays out three columns of equal width, since all three share size group g1. Row 0 holds the
     * label and the ticker and has growprio 0, while rows 1 to 4 hold the lists. Columns 0 and 1
     * each stack two lists that span two rows apiece, and column 2 stacks four lists of one row
     * each, so all three columns fill the same four rows.
     */
    @Override
    public void initDashboardUI(MTStore store) {
        setLayout(new MigLayout(
            "fill, ins 5 5 5 5",
            "10[fill, sg g1]10[fill, sg g1]10[fill, sg g1]10",
            "[growprio 0]10[fill]10[fill]10[fill]10[fill]10"));

        add(newDraftLabel, "cell 0 0, grow 0");
        add(tickerContainer, "cell 1 0, grow 0, align center");

        add(listMyModels, "cell 0 1, span 1 2");
        add(listWorkInProgress, "cell 1 1, span 1 2");
        add(listForReview, "cell 2 1");
        add(listForApproval, "cell 2 2");
        add(listSentForMaintenance, "cell 0 3, span 1 2");
        add(listModeledByMe, "cell 1 3, span 1 2");
        add(listReviewedByMe, "cell 2 3");
        add(listApprovedByMe, "cell 2 4");
    }

    /**
     * Builds all eight lists with one of three colour maps and one of two orderings. Lists of own
     * or finished models sort by title. The three work-queue lists sort by urgency and show an
     * urgent marker on the right.
     */
    @Override
    public void createViews() {
        Function<UIDashboardEditableList.ColorArea, Color> turquoise = colorMapOf(
            UIColorScheme.DASHBOARD_TURQUOISE_BORDER,
            UIColorScheme.PELRABEX_BACKGROUND,
            UIColorScheme.DASHBOARD_TURQUOISE_HEADER,
            UIColorScheme.PELRABEX_SELECTION,
            Color.WHITE,
            UIColorScheme.PELRABEX_TEXT_COLOR,
            UIColorScheme.PELRABEX_GRAY_LIGHT);

        Function<UIDashboardEditableList.ColorArea, Color> orange = colorMapOf(
            UIColorScheme.DASHBOARD_ORANGE_BORDER,
            UIColorScheme.PELRABEX_BACKGROUND,
            UIColorScheme.DASHBOARD_ORANGE_HEADER,
            UIColorScheme.PELRABEX_SELECTION,
            Color.WHITE,
            UIColorScheme.PELRABEX_TEXT_COLOR,
            UIColorScheme.PELRABEX_GRAY_LIGHT);

        Function<UIDashboardEditableList.ColorArea, Color> darkTurquoise = colorMapOf(
            UIColorScheme.DASHBOARD_DARK_TURQUOISE_BORDER,
            UIColorScheme.PELRABEX_BACKGROUND,
            UIColorScheme.DASHBOARD_DARK_TURQUOISE_HEADER,
            UIColorScheme.PELRABEX_SELECTION,
            Color.WHITE,
            UIColorScheme.PELRABEX_TEXT_COLOR,
            UIColorScheme.PELRABEX_GRAY_LIGHT);

        Comparator<ModelReference> titleComparator = Comparator.comparing(ModelReference::getTitle);
        // A null time since status change counts as zero. Durations sort in ascending order, so a
        // reference changed 2 days ago comes before one changed 9 days ago.
        Comparator<ModelReference> changesComparator = Comparator.comparing(m -> m.getTimeSinceStatusChange() == null ? Duration.ZERO : m.getTimeSinceStatusChange());
        // When two references have equal durations, the title decides their order.
        Comparator<ModelReference> urgencyComparator = changesComparator.thenComparing(titleComparator);

        // This is the only list with a remove function and an Import action; it uses the turquoise
        // map and title order.
        listMyModels = UIDashboardEditableListBuilder.listOf(new ArrayList<>())
            .setRemoveFunction(this::removeModel)
            .setOnActionFunction(this::openModel)
            .setElementPainter(this::stringifyModelReference)
            .setIconFunction(m -> getWorkflowIcon(m.getWorkflowState()))
            .setComparator(titleComparator)
            .build();
        listMyModels.setColorMap(turquoise);
        listMyModels.setTitle(langBundle.getString("ServerSingleRepositoryDashboard.myModels"));
        listMyModels.addAction(this::showImportView, langBundle.getString("Import"));

        listWorkInProgress = UIDashboardEditableListBuilder.listOf(new ArrayList<>())
            .setOnActionFunction(this::openModel)
            .setElementPainter(this::stringifyModelReference)
            .setTooltipFunction(this::tooltipModelReference)
            .setComparator(urgencyComparator)
            .setIconFunction(m -> getWorkflowIcon(m.getWorkflowState()))
            .setRightIconFunction(m -> isUrgent(m) ? getUrgentIcon() : null)
            .build();
        listWorkInProgress.setTitle(langBundle.getString("ServerRepositorySourceView.underMaintenance"));
        listWorkInProgress.setColorMap(turquoise);

        // Review and approval entries open in the web browser through openApproveInBrowser, not in
        // the tool, and their action label says so.
        listForReview = UIDashboardEditableListBuilder.listOf(new ArrayList<>())
            .setOnActionFunction(this::openApproveInBrowser)
            .setElementPainter(this::stringifyModelReference)
            .setTooltipFunction(this::tooltipModelReference)
            .setComparator(urgencyComparator)
            .setIconFunction(m -> getWorkflowIcon(m.getWorkflowState()))
            .setRightIconFunction(m -> isUrgent(m) ? getUrgentIcon() : null)
            .setLblActionText(langBundle.getString("openInApprove"))
            .build();
        listForReview.setTitle(langBundle.getString("ServerSingleRepositoryDashboard.forReview"));
        listForReview.setColorMap(orange);

        listForApproval = UIDashboardEditableListBuilder.listOf(new ArrayList<>())
            .setOnActionFunction(this::openApproveInBrowser)
            .setElementPainter(this::stringifyModelReference)
            .setTooltipFunction(this::tooltipModelReference)
            .setComparator(urgencyComparator)
            .setIconFunction(m -> getWorkflowIcon(m.getWorkflowState()))
            .setRightIconFunction(m -> isUrgent(m) ? getUrgentIcon() : null)
            .setLblActionText(langBundle.getString("openInApprove"))
            .build();
        listForApproval.setTitle(langBundle.getString("ServerSingleRepositoryDashboard.forApproval"));
        listForApproval.setColorMap(orange);

        // The three "by me" lists and the sent-for-maintenance list share the dark turquoise map
        // and title order.
        listModeledByMe = UIDashboardEditableListBuilder.listOf(new ArrayList<>())
            .setElementPainter(this::stringifyModelReference)
            .setOnActionFunction(this::openModel)
            .setTooltipFunction(this::tooltipModelReference)
            .setIconFunction(m -> getWorkflowIcon(m.getWorkflowState()))
            .setComparator(titleComparator)
            .build();
        listModeledByMe.setTitle(langBundle.getString("ServerRepositorySourceView.modeledByMe"));
        listModeledByMe.setColorMap(darkTurquoise);

        listReviewedByMe = UIDashboardEditableListBuilder.listOf(new ArrayList<>())
            .setElementPainter(this::stringifyModelReference)
            .setOnActionFunction(this::openModel)
            .setTooltipFunction(this::tooltipModelReference)
            .setIconFunction(m -> getWorkflowIcon(m.getWorkflowState()))
            .setComparator(titleComparator)
            .build();
        listReviewedByMe.setTitle(langBundle.getString("ServerSingleRepositoryDashboard.reviewedByMe"));
        listReviewedByMe.setColorMap(darkTurquoise);

        listApprovedByMe = UIDashboardEditableListBuilder.listOf(new ArrayList<>())
            .setElementPainter(this::stringifyModelReference)
            .setOnActionFunction(this::openModel)
            .setTooltipFunction(this::tooltipModelReference)
            .setIconFunction(m -> getWorkflowIcon(m.getWorkflowState()))
            .setComparator(titleComparator)
            .build();
        listApprovedByMe.setTitle(langBundle.getString("ServerSingleRepositoryDashboard.approvedByMe"));
        listApprovedByMe.setColorMap(darkTurquoise);

        listSentForMaintenance = UIDashboardEditableListBuilder.listOf(new ArrayList<>())
            .setElementPainter(this::stringifyModelReference)
            .setOnActionFunction(this::openModel)
            .setComparator(titleComparator)
            .setIconFunction(m -> getWorkflowIcon(m.getWorkflowState()))
            .build();
        listSentForMaintenance.setTitle(langBundle.getString("ServerSingleRepositoryDashboard.sentForMaintenance"));
        listSentForMaintenance.setColorMap(darkTurquoise);

    }

    @Override
    public void clear() {
        listMyModels.clear();
        listSentForMaintenance.clear();
        listWorkInProgress.clear();
        listModeledByMe.clear();
        listForReview.clear();
        listForApproval.clear();
        listReviewedByMe.clear();
        listApprovedByMe.clear();
    }

    @Override
    public void repaintLists() {
        listMyModels.repaint();
        listSentForMaintenance.repaint();
        listWorkInProgress.repaint();
        listModeledByMe.repaint();
        listForReview.repaint();
        listForApproval.repaint();
        listReviewedByMe.repaint();
        listApprovedByMe.repaint();
    }

    @Override
    protected void setShowRepoNamesInDashboard(boolean showRepoNamesInDashboard) {
        this.showRepoNamesInDashboard = showRepoNamesInDashboard;
    }

    /**
     * Returns a function that maps each ColorArea to one of the seven given colours. Several areas
     * share a colour: TITLE_BG and ACTION_BG both use bright, while BORDER, SCROLL_THUMB, ADD_BG
     * and REMOVE_BG all use dark. The hover and selected row backgrounds use brightest, and
     * INPUT_BORDER uses base.
     */
    private Function<UIDashboardEditableList.ColorArea, Color> colorMapOf(
        Color dark,
        Color base,
        Color bright,
        Color brightest,
        Color titleFont,
        Color font,
        Color disabledFont
    ) {
        return area -> {
            Color color;
            switch (area) {
                case HOVER_ROW_BG:
                case SELECTED_ROW_BG: {
                    color = brightest;
                    break;
                }
                case ACTION_BG:
                case TITLE_BG: {
                    color = bright;
                    break;
                }
                case BASE_BG:
                case EVEN_ROW_BG:
                case ODD_ROW_BG:
                    color = base;
                    break;
                case ADD_BG:
                case REMOVE_BG: {
                    color = dark;
                    break;
                }
                case SCROLL_THUMB:
                case BORDER: {
                    color = dark;
                    break;
                }
                case INPUT_BORDER: {
                    color = base;
                    break;
                }
                case ACTION_FG:
                case ADD_FG:
                case TITLE_FG: {
                    color = titleFont;
                    break;
                }
                case HOVER_ROW_FG:
                case EVEN_ROW_FG:
                case ODD_ROW_FG:
                case SELECTED_ROW_FG:
                    color = font;
                    break;
                case DISABLED_TEXT_FG:
                    color = disabledFont;
                    break;
                default:
                    throw new IncompatibleClassChangeError();
            }
            return color;
        };
    }

    /**
     * With the international-font profile, the font is derived from the component's current font,
     * so its family is kept. Otherwise a Verdana spec is decoded, and the size is cut to an int,
     * so bold at 24 gives "verdana-bold-24".
     */
    private Font getDashboardFont(Component c, boolean bold, float size) {
        if (ApplicationProfileDudemeister.instance().isInternationalFont()) {
            return c.getFont().deriveFont(bold ? Font.BOLD : Font.PLAIN, size);
        } else {
            return Font.decode("verdana-" + (bold ? "bold-" : "plain-") + (int) size);
        }
    }

    /**
     * Builds a 24-pixel icon URL from the model type's ID; the new-model popup uses it.
     */
    private Icon getIcon(ModelType modelType) {
        return new HiDpiIcon(URLS.createURL("icon:model/24/" + modelType.getID()));
    }

    private String stringifyModelReference(ModelReference ref) {
        return stringifyModelReference(ref, showRepoNamesInDashboard);
    }

    /**
     * Does nothing when the store has no server.
     */
    private void openApproveInBrowser(ModelReference ref) {
        MTServer server = model.getStore().getServer();
        if (server != null) {
            OpenApproveInWebBrowser.open(ref.getRepositoryID(), ref.getID(), ref.getWorkspaceID(), server);
        }
    }

    /**
     * Busy stays on until the data source calls back; the argument of the callback is ignored.
     */
    private void openModel(ModelReference ref) {
        setBusy(true);
        dataSource.openModel(ref, uuid -> setBusy(false));
    }

    /**
     * Wraps the callback-based removeModel in a future the list can wait on. Busy is cleared
     * first, and then the future completes with the data source's removed flag.
     */
    private CompletableFuture<Boolean> removeModel(ModelReference modelReference) {
        setBusy(true);
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        dataSource.removeModel(modelReference, removed -> {
            setBusy(false);
            result.complete(removed);
        });
        return result;
    }

    /**
     * Names the repository and adds the workspace title unless the title is "Default". For
     * example, repository "Sales" with workspace "Q1" gives "Repository: Sales - Q1".
     */
    private String tooltipModelReference(ModelReference ref) {
        StringBuilder sb = new StringBuilder();
        String repo = ref.getRepositoryTitle();
        String ws = ref.getWorkspaceTitle();
        sb.append("Repository: ").append(repo);
        if (!"Default".equals(ws)) {
            sb.append(" - ").append(ws);
        }
        return sb.toString();
    }

    /**
     * Both icon colours are the scheme text colour, and the icon name comes from the workflow
     * state. If the URL is malformed, the error is logged and null is returned.
     */
    private Icon getWorkflowIcon(WorkflowState state) {
        try {
            Color color = UIColorScheme.PELRABEX_TEXT_COLOR;
            String iconColors = "color1=" + toHex(color) + "&color2=" + toHex(color);
            String url = String.format("icon:o16/%s/%s", iconColors, state.getSmallIconName());
            return new HiDpiIcon(new URL(url));
        } catch (MalformedURLException ex) {
            Logger.getLogger(ServerSingleRepositoryDashboard.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * A reference is urgent when the threshold minus its duration is negative, meaning strictly
     * more than seven days. At 8 days the result is minus 1 day, so it is urgent; at exactly 7
     * days the result is zero, so it is not.
     */
    private boolean isUrgent(ModelReference ref) {
        Duration duration = ref.getTimeSinceStatusChange();
        return duration != null && urgencyThreshold.minus(duration).isNegative();
    }

    private Icon getUrgentIcon() {
        return new HiDpiIcon(URLS.createURL("icon:o16/color1=ffffff&color2=ffffff/exclamation.png"));
    }

    /**
     * Masks off the alpha byte and left-pads the result to six hex digits, so pure blue gives
     * "ff", which is padded to "0000ff".
     */
    private String toHex(Color c) {
        String hex = Integer.toHexString(c.getRGB() & 0xFFFFFF);
        while (hex.length() < 6) {
            hex = "0" + hex;
        }
        return hex;
    }

    /**
     * Offers the saved load path as the starting folder only if it exists; otherwise it passes
     * null. Nothing is imported unless the user picks a file.
     */
    private void showImportView() {
        String loadDirPath = ApplicationProperties.getProperty("drawing-board.loadPath");
        File loadDir = null;
        if (loadDirPath != null) {
            loadDir = new File(loadDirPath);
            if (!loadDir.exists()) {
                loadDir = null;
            }
        }
        File file = UISwingUtils.selectFile(this, JFileChooser.FILES_ONLY, loadDir, langBundle.getString("ServerSingleRepositoryDashboard.chooseFile"),
            langBundle.getString("FileChooser.openButtonText"), "2c8 Modeling Tool Export", new String[]{"bmt"});
        if (file != null) {
            importDraftsFrom(file);
        }
    }

    /**
     * On success, each returned reference is added unless it is already listed. On error, busy is
     * cleared before the exception is thrown out of the callback, so the shell does not stay
     * locked.
     */
    private void importDraftsFrom(File f) {
        setBusy(true);
        dataSource.importModel(f, (refs, error) -> {
            if (error.isEmpty()) {
                refs.forEach(this::addIfNotPresent);
                setBusy(false);
            } else {
                setBusy(false);
                throw new RuntimeException("The file that you tried to import contains errors.", error.get());
            }
        });
    }

    /**
     * Checks the current elements of listMyModels by ID, so importing the same file twice does not
     * add the same references again.
     */
    private void addIfNotPresent(ModelReference reference) {
        boolean alreadyKnown = listMyModels.getElements().stream()
            .filter(existing -> existing.getID() == reference.getID())
            .peek(ref -> System.out.println(ref.getTitle()))
            .findAny().isPresent();
        if (!alreadyKnown) {
            listMyModels.addElement(reference);
        }
    }

    /**
     * Only the first busy(true) call locks the shell and starts the ticker while the ticker is not
     * running. Any busy(false) call ends the busy state, however many true calls came before it.
     * The ticker stops after 400, and the shell is unlocked only in the stop callback, once the
     * ticker is hidden.
     */
    private void setBusy(boolean busy) {
        if (busy && !tickerIcon.isRunning()) {
            model.getShell().lockUi(true);
            tickerContainer.setVisible(true);
            tickerIcon.start(new Component[]{tickerContainer});
        } else if (!busy) {
            tickerIcon.stop(400, evt -> {
                tickerContainer.setVisible(false);
                model.getShell().lockUi(false);
            });
        }
    }

}
