package galvovan.repository.manager;

import galvovan.Application;
import galvovan.language.Babel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extensions.store.MTCompleteModel;
import se.pelrabex.extensions.store.MTIterator;
import se.pelrabex.extensions.store.MTLanguage;
import se.pelrabex.extensions.store.MTModelHeader;
import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.MTServer;
import se.pelrabex.extensions.store.MTStore;
import se.pelrabex.extensions.store.MTUserHeader;
import se.pelrabex.extensions.store.ModelReference;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;
import se.pelrabex.extensions.ui.Shell;
import se.pelrabex.mt.tools.concurrent.WorkChain;
import se.pelrabex.mt.tools.graphics.MTRenderingHints;
import se.pelrabex.mt.ui.animation.UIAnimation;
import se.pelrabex.mt.ui.dialog.UIPopup;
import se.pelrabex.mt.ui.internal.UIBabel;
import se.pelrabex.mt.ui.laf.UIColorScheme;
import se.pelrabex.mt.ui.layouts.UISwitchLayout;
import se.pelrabex.mt.ui.list.UIDashboardEditableList;
import se.pelrabex.mt.ui.list.UIDashboardEditableListBuilder;
import se.pelrabex.mt.workflow.Draft;
import se.pelrabex.mt.workflow.ImportDraftsPopup;
import se.pelrabex.mt.workflow.OpenApproveInWebBrowser;

public class ServerMultipleRepositoryDashboard extends Dashboard {

	/**
	 * Resolved once at construction; every title, label and message shown by the dashboard is read
	 * from this bundle.
	 */
	private final ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

	private final ServerRepositorySourceModel model;

	/**
	 * All five lists stay null until createViews runs.
	 */
	private UIDashboardEditableList<ModelReference> listDrafts;
	private UIDashboardEditableList<ModelReference> listMaintenance;
	/**
	 * Filled from both the review and the approve getters, so it holds items of both kinds.
	 */
	private UIDashboardEditableList<ModelReference> listApprove; // lista ce moras redzirat in odobrit zadevo
	private UIDashboardEditableList<ModelReference> listMeMaintainer;
	private UIDashboardEditableList<ModelReference> listMeApprover;

	// Import by code UI
	private final UIAnimation showInputAnimation;
	private final UIAnimation hideInputAnimation;
	private final JTextField tfCodeInput;
	private final JLabel lblCodeInput;
	/**
	 * Its UISwitchLayout places the label and the field side by side, and translating it slides
	 * one out of view and the other in.
	 */
	private final JPanel draftByCodePanel; // container for input or label

	/**
	 * Horizontal offset of draftByCodePanel from the last animation frame: 0 while the label
	 * shows, minus the label width while the field shows. hideCodeInput reads it to tell whether
	 * the field is out.
	 */
	private int transX = 0;

	/**
	 * Passed to stringifyModelReference each time an element is painted.
	 */
	private boolean showRepoNamesInDashboard = false;

	/**
	 * Given a repository connection, completes with the Shell that displays it; openModel waits on
	 * this future inside its work step.
	 */
	private final Function<MTRepositoryConnection, CompletableFuture<Shell>> repositoryOpener;

	public ServerMultipleRepositoryDashboard(ServerRepositorySourceModel model, 
				Function<MTRepositoryConnection, CompletableFuture<Shell>> repositoryOpener) {
		this.model = model;
		this.repositoryOpener = repositoryOpener;

		// Every listener discards its list's contents and refills it from the model getters, so an
		// event always yields a full snapshot, never a delta.
		model.addPropertyChangeListener("new", evt -> {
			listDrafts.clear();
			model.getNewModels().forEach(modelRef -> listDrafts.addElement(modelRef));
		});

		model.addPropertyChangeListener("maintenance", evt -> {
			listMaintenance.clear();
			model.getMaintained().forEach(modelRef -> listMaintenance.addElement(modelRef));
		});

		// The "review" and "approve" events both rebuild listApprove from both getters, so either
		// event gives the union of the two sets; no ID deduplication is done here.
		model.addPropertyChangeListener("review", evt -> {
			listApprove.clear();
			model.getReview().forEach(modelRef -> listApprove.addElement(modelRef));
			model.getApprove().forEach(modelRef -> listApprove.addElement(modelRef));			
		});
		
		model.addPropertyChangeListener("approve", evt -> {
			listApprove.clear();
			model.getReview().forEach(modelRef -> listApprove.addElement(modelRef));
			model.getApprove().forEach(modelRef -> listApprove.addElement(modelRef));						
		});
		
		model.addPropertyChangeListener("meMaintainer", evt -> {
			listMeMaintainer.clear();
			model.getMeMaintainer().forEach(modelRef -> listMeMaintainer.addElement(modelRef));
		});
		
		// Deduplicates by ID: references from getMeReview are put first and any getMeApprover
		// entry with the same ID replaces them, so each model is added once.
		model.addPropertyChangeListener("meReviewer", evt -> {
			listMeApprover.clear();
			Map<Long, ModelReference> meApprove = new HashMap<Long, ModelReference>();
			Stream.concat(model.getMeReview().stream(), model.getMeApprover().stream())
			.forEach(modelReference -> meApprove.put(modelReference.getID(), modelReference));			
		
			meApprove.values().forEach(modelRef -> listMeApprover.addElement(modelRef));
		});
		
		model.addPropertyChangeListener("meApprover", evt -> {
			listMeApprover.clear();
			Map<Long, ModelReference> meApprove = new HashMap<Long, ModelReference>();
			Stream.concat(model.getMeReview().stream(), model.getMeApprover().stream())
			.forEach(modelReference -> meApprove.put(modelReference.getID(), modelReference));			
		
			meApprove.values().forEach(modelRef -> listMeApprover.addElement(modelRef));
		});

		lblCodeInput = new JLabel(langBundle.getString("ServerRepositorySourceView.labelForDraftImportByCode"));
		tfCodeInput = new JTextField();
		
		// Shared by both animations so they move the same layout that holds the label and the
		// field.
		final UISwitchLayout animLayout = new UISwitchLayout();
		draftByCodePanel = new JPanel(animLayout);
		draftByCodePanel.setBackground(UIColorScheme.PELRABEX_GRAY_DARK);
		
		// Show code input when label clicked
		lblCodeInput.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseReleased(MouseEvent e) {
				showCodeInput();
			}

		});
		
		lblCodeInput.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		lblCodeInput.setForeground(Color.WHITE);
		lblCodeInput.setFont(Font.decode("Verdana-bold-12"));
		lblCodeInput.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
		
		// Becomes true only when the show animation reports done, so Enter is ignored while the
		// field is still sliding in.
		final AtomicBoolean codeInputShowing = new AtomicBoolean(false);

		// Called each frame with the current offset and whether the animation has finished.
		showInputAnimation = new UIAnimation((val, done) -> {
			transX = val;
			animLayout.translate(val, draftByCodePanel);
			draftByCodePanel.repaint();
			codeInputShowing.set(done);
		});

		// Clears the showing flag on the first frame, so Enter stops importing as soon as hiding
		// begins.
		hideInputAnimation = new UIAnimation((val, done) -> {
			transX = val;
			animLayout.translate(val, draftByCodePanel);
			draftByCodePanel.repaint();
			codeInputShowing.set(false);
		});									

		tfCodeInput.setFont(Font.decode("Verdana-bold-12"));
		
		// Hack in shadow text
		final Border outer = tfCodeInput.getBorder();
		final String shadowText = langBundle.getString("ServerRepositorySourceView.shadowTextForDraftImportByCode");
		tfCodeInput.setBorder(BorderFactory.createCompoundBorder(
			outer, 
			new Border() {
		
				@Override
				public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
					if (tfCodeInput.getText().isEmpty()) {
						Graphics2D g2 = (Graphics2D) g;
						g2.setFont(tfCodeInput.getFont());
						g2.setColor(UIColorScheme.PELRABEX_GRAY_MEDIUM);
						final int top = tfCodeInput.getInsets().top;
						g2.addRenderingHints(MTRenderingHints.getDesktopRenderingHints());
						// Baseline is the border's y, plus one pixel, plus the field's top inset,
						// plus the font's max ascent, which places the text where typed text would
						// start.
						g2.drawString(shadowText, x, ((y + 1) + top) + g.getFontMetrics().getMaxAscent() );
					}
				}

				@Override
				public Insets getBorderInsets(Component c) {
					return new Insets(0, 0, 0, 0);
				}

				@Override
				public boolean isBorderOpaque() {
					return false;
				}
			}
		));

		// Enter imports the typed code only once the field is fully shown; Escape slides the label
		// back.
		tfCodeInput.addKeyListener(new KeyAdapter() {

			@Override
			public void keyReleased(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER && codeInputShowing.get()) {
					String code = tfCodeInput.getText();
					importByCode(model, code);	
				} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					hideCodeInput();
				}
			}

		});
		
		// Leaving the field hides it, so the panel does not stay open without focus.
		tfCodeInput.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent e) {
				if (tfCodeInput.isVisible()) {
					hideCodeInput();
				}				
			}
			
		});
		
		draftByCodePanel.add(lblCodeInput, "true");
		draftByCodePanel.add("", tfCodeInput);
	}

	
	@Override
	public void initDashboardUI(MTStore store) {
		// Users with the ACCEPT_DRAFTS privilege get three columns with the drafts list spanning
		// two rows; everyone else gets two columns and a fixed 30 pixel row holding the
		// import-by-code panel instead of the drafts list.
		if (store.getCurrentUser().hasServerPrivileges(
				new MTUserHeader.ServerPrivilege[]{MTUserHeader.ServerPrivilege.ACCEPT_DRAFTS})) {
			setLayout(new MigLayout(
				"fill, ins 5 5 5 5", 
				"10[fill]10[fill]10[fill]10", 
				"[fill]10[fill]10"
			));

			add(listDrafts, "cell 0 0, span 1 2");
			add(listMaintenance, "cell 1 0");
			add(listApprove, "cell 2 0");
			add(listMeMaintainer, "cell 1 1");	
			add(listMeApprover, "cell 2 1");
		} else {
			setLayout(new MigLayout(
				"fill, ins 5 5 5 5", 
				"10[fill]10[fill]10", 
				"[fill]10[fill]10[30!]10"
			));
			
			add(listMaintenance, "cell 0 0");
			add(listApprove, "cell 1 0");
			add(listMeMaintainer, "cell 0 1");	
			add(listMeApprover, "cell 1 1");
			add(draftByCodePanel, "cell 0 2, span 2 0, h 30!");
		}
	}

	@Override
	public void createViews() {
		// Create Drafts list		
		listDrafts = UIDashboardEditableListBuilder
			.listOf(new ArrayList<ModelReference>())
			.setElementPainter(this::stringifyModelReference)
			.setOnActionFunction(this::importModel)
			.setComparator(Comparator.comparing(ModelReference::getTitle))
			.build();

		listDrafts.setTitle(langBundle.getString("ServerRepositorySourceView.dashboardNew"));

		listDrafts.setActionText(langBundle.getString("ServerRepositorySourceView.dashboardNewAction"));
		
		// Colors 
		listDrafts.setColorMap(colorMapOf (UIColorScheme.DASHBOARD_ORANGE_BORDER,
				UIColorScheme.PELRABEX_BACKGROUND,
				UIColorScheme.DASHBOARD_ORANGE_HEADER,
				UIColorScheme.PELRABEX_SELECTION,
				Color.WHITE,
				UIColorScheme.PELRABEX_TEXT_COLOR,
				UIColorScheme.PELRABEX_GRAY_LIGHT));
		
		listMaintenance = UIDashboardEditableListBuilder
		.listOf(new ArrayList<ModelReference>())
		.setElementPainter(this::stringifyModelReference)		
		.setComparator(Comparator.comparing(ModelReference::getTitle))
		.setOnActionFunction(this::openModel)
		.build();

		listMaintenance.setTitle(langBundle.getString("ServerRepositorySourceView.underMaintenance"));

		listMaintenance.setColorMap(colorMapOf (UIColorScheme.DASHBOARD_TURQUOISE_BORDER,
				UIColorScheme.PELRABEX_BACKGROUND,
				UIColorScheme.DASHBOARD_TURQUOISE_HEADER,
				UIColorScheme.PELRABEX_SELECTION,
				Color.WHITE,
				UIColorScheme.PELRABEX_TEXT_COLOR,
				UIColorScheme.PELRABEX_GRAY_LIGHT));

		listApprove = UIDashboardEditableListBuilder
		.listOf(new ArrayList<ModelReference>())
		.setElementPainter(this::stringifyModelReference)
		.setComparator(Comparator.comparing(ModelReference::getTitle))
		.setLblActionText(UIBabel.getInstance().getString("UIDashboardEditableList.openInApprove")) 
		.setOnActionFunction(this::openApproveInBrowser)
		.build();
		
		listApprove.setTitle(langBundle.getString("ServerRepositorySourceView.forMeToApprove"));

		listApprove.setColorMap(colorMapOf (UIColorScheme.DASHBOARD_ORANGE_BORDER,
				UIColorScheme.PELRABEX_BACKGROUND,
				UIColorScheme.DASHBOARD_ORANGE_HEADER,
				UIColorScheme.PELRABEX_SELECTION,
				Color.WHITE,
				UIColorScheme.PELRABEX_TEXT_COLOR,
				UIColorScheme.PELRABEX_GRAY_LIGHT));
		
		listMeMaintainer = UIDashboardEditableListBuilder
		.listOf(new ArrayList<ModelReference>())
		.setElementPainter(this::stringifyModelReference)		
		.setComparator(Comparator.comparing(ModelReference::getTitle))
		.setOnActionFunction(this::openModel)
		.build();

		listMeMaintainer.setTitle(langBundle.getString("ServerRepositorySourceView.modeledByMe"));

		listMeMaintainer.setColorMap(colorMapOf (UIColorScheme.DASHBOARD_DARK_TURQUOISE_BORDER,
				UIColorScheme.PELRABEX_BACKGROUND,
				UIColorScheme.DASHBOARD_DARK_TURQUOISE_HEADER,
				UIColorScheme.PELRABEX_SELECTION,
				Color.WHITE,
				UIColorScheme.PELRABEX_TEXT_COLOR,
				UIColorScheme.PELRABEX_GRAY_LIGHT));
		
		listMeApprover = UIDashboardEditableListBuilder
		.listOf(new ArrayList<ModelReference>())
		.setElementPainter(this::stringifyModelReference)		
		.setComparator(Comparator.comparing(ModelReference::getTitle))
		.setOnActionFunction(this::openModel)
		.build();

		listMeApprover.setTitle(langBundle.getString("ServerRepositorySourceView.approvedByMe"));

		listMeApprover.setColorMap(colorMapOf (UIColorScheme.DASHBOARD_DARK_TURQUOISE_BORDER,
				UIColorScheme.PELRABEX_BACKGROUND,
				UIColorScheme.DASHBOARD_DARK_TURQUOISE_HEADER,
				UIColorScheme.PELRABEX_SELECTION,
				Color.WHITE,
				UIColorScheme.PELRABEX_TEXT_COLOR,
				UIColorScheme.PELRABEX_GRAY_LIGHT));
		
		
	}

	@Override
	public void clear() {
		// Empties the lists on screen only; the model's collections are not touched.
		listDrafts.clear();
		listMaintenance.clear();
		listApprove.clear();
		listMeMaintainer.clear();
		listMeApprover.clear();
	}

	@Override
	public void repaintLists() {
		listMeApprover.repaint();
		listMeMaintainer.repaint();
		listApprove.repaint();
		listMaintenance.repaint();
		listDrafts.repaint();
	}
	
	private void showCodeInput() {
		// Clearing the text makes the placeholder reappear each time the field is opened.
		tfCodeInput.setText("");	
		// Slides from 0 to minus the label width over 250 time units; for a label 120 pixels wide
		// the panel moves from 0 to -120, pushing the label out and bringing the field in.
		showInputAnimation.start(0, -lblCodeInput.getWidth(), 250);
		tfCodeInput.requestFocusInWindow();
	}
	
	private void hideCodeInput() {
		// Hides only when no show animation is running and the panel has moved, so a focus loss or
		// Escape mid-slide or with the label already showing starts nothing.
		if (!showInputAnimation.isRunning() && transX != 0)	{
			hideInputAnimation.start(-lblCodeInput.getWidth(), 0, 250);	
		}		
	}
	
	/**
	 * Marks the shell busy, then in the work step opens a connection to the server's lite
	 * repository, looks the draft up by code and closes the connection in finally even if the
	 * lookup throws. The result step clears the busy flag before anything else, so it is reset on
	 * both success and failure.
	 */
	private void importByCode(ServerRepositorySourceModel model, String code) {
		Application.getShell().get().setBusy(true);
		
		WorkChain.<Draft>start()
		.make(() -> {
			MTStore store = model.getStore();
			MTRepository liteRepo = store.getServer().findLiteRepository();
			final MTRepositoryConnection conn = model.connectTo(liteRepo);
		
			conn.open();
			try {
				final MTCompleteModel m = store.getServer().findDraft(code);
				final MTLanguage lang = store.getCurrentLanguage();
				
				Draft draft = null;
				// A missing draft and a missing current language both yield null, which the result
				// step shows as an invalid-code error.
				if (m != null && lang != null) {
					draft = new Draft(m, lang);				
				}
				
				return draft;
			} finally {
				conn.close();
			}
		})
		.send((draft, err) -> {
			Application.getShell().get().setBusy(false);
			
			if (err.isPresent()) {
				// Busy is already cleared here, but the field stays open because hideCodeInput is
				// not reached.
				throw new RuntimeException(err.get());
			}
			
			if (draft == null) {
				UIPopup errorPopup  = new UIPopup(true, false, true) {
					
					@Override
					protected void onConfirm() {
						
					}
					
					protected void onCancel() {
					}
					
					protected void onHide() {
					}
				};

				final JLabel	lblErrorTitle = new JLabel(langBundle.getString("ServerRepositorySourceView.erroneousDraftImportCode.title"));
				JTextArea	taErrorMessage = new JTextArea(langBundle.getString("ServerRepositorySourceView.erroneousDraftImportCode.message"));
				lblErrorTitle.setFont(Font.decode("Verdana-bold-12"));
				taErrorMessage.setFont(Font.decode("Verdana-plain-12"));
				taErrorMessage.setEditable(false);
				taErrorMessage.setColumns(20);
				taErrorMessage.setLineWrap(true);
				taErrorMessage.setWrapStyleWord(true);

				final JPanel errorPane = new JPanel(new BorderLayout());
				errorPane.add(lblErrorTitle, BorderLayout.NORTH);
				errorPane.add(taErrorMessage, BorderLayout.CENTER);
				errorPopup.add(errorPane);
				
				errorPopup.pack();
				// Centres the popup horizontally over the field and places its top at half the
				// field's height.
				errorPopup.show(
					tfCodeInput,
					(tfCodeInput.getWidth() / 2) - (errorPopup.getWidth() / 2),
					tfCodeInput.getHeight() / 2);
			} else {

			
				// On confirm the popup's callback looks in listDrafts for an element with the
				// draft's ID; if none matches, no list changes.
				ImportDraftsPopup draftUI = new ImportDraftsPopup(getParentFrame(), draft,
					(maintainer, reviewer, approver) -> 
					listDrafts.getElements().stream()
					.filter(ref -> (draft.getId() == ref.getID()))
					.findAny()
					.ifPresent(ref -> moveModelFromDraftToMaintenance(ref, maintainer, reviewer, approver))
				);			
	
				draftUI.setLocationRelativeTo(getParentFrame());
			
				draftUI.setVisible(true);
			}
		
			// Runs after both the error popup and the import popup, sliding the label back.
			hideCodeInput();
		}).done();
	}
	
	@Override
	protected void setShowRepoNamesInDashboard(boolean showRepoNamesInDashboard) {
		this.showRepoNamesInDashboard = showRepoNamesInDashboard;
	}


	JFrame getParentFrame() {
		// Used as the owner and centring reference for the import popups.
		return (JFrame) SwingUtilities.getWindowAncestor(this);
	}

	/**
	 * Maps every list colour area onto one of seven colours, e.g. hover and selected rows use
	 * brightest, title and action backgrounds use bright, borders, scroll thumb and add/remove
	 * backgrounds use dark.
	 */
	private Function<UIDashboardEditableList.ColorArea, Color> colorMapOf(Color dark, Color base, Color bright, Color brightest, Color titleFont, Color font, Color disabledFont) {
		return area -> {
			Color color;
			switch (area) {
			case HOVER_ROW_BG:
			case SELECTED_ROW_BG:
				color = brightest;
				break;
			case ACTION_BG:
			case TITLE_BG:
				color = bright;
				break;
			case BASE_BG:
			case EVEN_ROW_BG:
			case ODD_ROW_BG:
				color = base;
				break;
			case ADD_BG:
			case REMOVE_BG:
				color = dark;
				break;
			case SCROLL_THUMB:
			case BORDER:
				color = dark;
				break;
			case INPUT_BORDER:
				color = base;
				break;
			case ACTION_FG:
			case ADD_FG:
			case TITLE_FG:
				color = titleFont;
				break;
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
				// Reached only for an area constant that no case above handles.
				throw new IncompatibleClassChangeError();
			} 
			return color;
		};
	}
	
	private String stringifyModelReference(ModelReference ref) {
		// Reads the flag at paint time, so a change shows up the next time the list is repainted.
		return stringifyModelReference(ref, showRepoNamesInDashboard);
	}

	/**
	 * Action of the drafts list; confirming the popup moves the reference out of the drafts list.
	 */
	private void importModel(ModelReference ref) {
		final JFrame parent = getParentFrame(); 
		ImportDraftsPopup ui = new ImportDraftsPopup(parent, ref,
			(maintainer, reviewer, approver) -> moveModelFromDraftToMaintenance(ref, maintainer, reviewer, approver)
		);
		
		ui.setLocationRelativeTo(parent);
		ui.setVisible(true);
	}

	private void moveModelFromDraftToMaintenance(ModelReference ref, 
			Optional<Set<MTUserHeader>> maintainer,
			Optional<Set<MTUserHeader>> reviewer, 
			Optional<Set<MTUserHeader>> approver) {
		// Updates the lists locally instead of waiting for the model to fire change events.
		listDrafts.removeElement(ref);
		final MTUserHeader currentUser = model.getStore().getCurrentUser();

		// Only add to maintenance if current user is maintainer
		maintainer.ifPresent(m -> {
			// Added to both maintenance lists only when the current user is among the chosen
			// maintainers; an absent or non-matching set leaves them unchanged.
			if (m.contains(currentUser)) {
				listMaintenance.addElement(ref);
				listMeMaintainer.addElement(ref);
			}
		});
		
		// Reviewer is checked before approver, so a user named in both sets is added to
		// listMeApprover once.
		if (reviewer.isPresent() && reviewer.get().contains(currentUser)) {
			listMeApprover.addElement(ref);
		} else if (approver.isPresent() && approver.get().contains(currentUser)) {			
			listMeApprover.addElement(ref);
		}
	}

	private void openApproveInBrowser(ModelReference ref) {
		final MTServer server = model.getStore().getServer();
		// Without a server no page is opened and nothing is reported.
		if (server != null) {
			OpenApproveInWebBrowser.open(ref.getRepositoryID(), 
				ref.getID(), ref.getWorkspaceID(), server);
		}
	}
	
	private void openModel(ModelReference ref) {
		// Finds the repository connection whose ID matches the reference; if none matches, nothing
		// happens and the shell is never marked busy. Otherwise the work step points the
		// connection at the reference's workspace, waits for the opened Shell and queries the
		// current workspace for the model's header.
		final long repoID = ref.getRepositoryID();
		model.getAllRepositories().stream()
		.filter(repo -> repoID == repo.getRepositoryID())
		.findAny()
		.ifPresent(repo -> {
			Application.getShell().get().setBusy(true);
			
			WorkChain.<Runnable>start()
			.make(() -> {
				repo.setWorkspaceID(ref.getWorkspaceID());
				Shell shell = repositoryOpener.apply(repo).get();
				
				MTIterator<MTModelHeader> it = this.model.getStore().getCurrentWorkspace()
						.createQuery().models().select(Arrays.asList(ref.getID()))
						.execute().getHeaderIterator(MTModelHeader.class);
				
				// This local model hides the field, which is why the query above goes through
				// this.model.
				final MTModelHeader model = it.hasNext() ? it.next() : null;
				
				// Returns the open call as a Runnable so shell.open runs in the result step, after
				// the busy flag is cleared; with no header found it does nothing.
				return () -> { if (model != null) shell.open(model); };				
			})
			.send((runner, err) -> {
				Application.getShell().get().setBusy(false);
				
				if (err.isPresent()) {
					throw new RuntimeException(err.get());
				}
				
				runner.run();
			})
			.done();			
		});
	}

}
