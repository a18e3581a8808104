/*
 * Shows one swimlane symbol type from a SwimlaneSettingsModel as a grid: a bold title with a
 * remove button, one row per related symbol type with its edge type, direction and remove button,
 * and a last row of combo boxes for adding a relation. The panel listens to the model and rebuilds
 * all rows when a relation of its own swimlane is added or removed. Its buttons only call the
 * model, so an edit shows only once the model fires the matching event. In read-only mode every
 * button and combo box is hidden.
 */
package se.pelrabex.mt.gui;

import galvovan.RepositoryConfigurationDudemeister;
import galvovan.language.Babel;

import java.awt.Color;
import java.awt.Font;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.function.Function;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.ExtensionsHelperImpl;
import se.pelrabex.extensions.store.SwimlaneRelationDirection;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolType;

/** One swimlane of a SwimlaneSettingsModel: its relations, and the controls that change them through the model. */
public class SwimlaneSettingPanel extends JPanel implements SwimlaneSettingsListener
{
  private final static ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();
  private final static Color ODD_COLOR = new Color( 0xEEF2F7 );

  /**
   * The value addRelation hands to the model for a new relation: related symbol type, edge type
   * and direction.
   */
  public record RelationEntry( SymbolType symbolType , EdgeType edgeType , SwimlaneRelationDirection direction )
  {
  }

  private final SymbolType swimlaneType;
  private final SwimlaneSettingsModel model;
  private final JComboBox<SymbolType> symbolComboBox;
  private final JComboBox<EdgeType> edgeComboBox;
  private final JComboBox<SwimlaneRelationDirection> directionComboBox;
  /**
   * Starts from the repository configuration; in this class only setReadOnly changes it, and only
   * to true.
   */
  private boolean readOnly = !RepositoryConfigurationDudemeister.instance().isSwimlaneSettingsEditable();

  public SwimlaneSettingPanel( SymbolType swimlaneType , SwimlaneSettingsModel model )
  {
    // Four columns (related type, edge type, direction, button), so each four adds make one row;
    // push before the last column moves the buttons to the right, and hidemode 2 gives hidden
    // controls zero size and no gaps.
    super( new MigLayout( "insets 8 12 8 12 , wrap 4 , hidemode 2" , "[][][]push[right]" ) );

    this.swimlaneType = swimlaneType;
    this.model = model;

    // The combo boxes are built once and re-added on every rebuild, so a user's selections survive
    // the rebuilds that model events cause.
    var helper = new ExtensionsHelperImpl( ExtensionFramework.getContext() );
    symbolComboBox = createComboBox( helper.getSymbolTypes() , SymbolType::getName );
    edgeComboBox = createComboBox( helper.getEdgeTypes() , EdgeType::getName );
    directionComboBox = createComboBox( List.of( SwimlaneRelationDirection.values() ) , SwimlaneSettingPanel::getDirectionName );

    // Registered before the first build; swimlaneRemoved unregisters it when its own swimlane is
    // removed.
    model.addSwimlaneSettingsListener( this );

    createRows();
  }

  public SymbolType getSwimlaneType()
  {
    return swimlaneType;
  }

  public void setReadOnly()
  {
    // editingControl reads readOnly only when a control is added, so the rows must be rebuilt for
    // the controls to be hidden.
    readOnly = true;
    createRows();
  }

  public void setEvenColor()
  {
    setBackground( Color.WHITE );
  }

  public void setOddColor()
  {
    setBackground( ODD_COLOR );
  }

  @Override
  public void swimlaneAdded( SwimlaneSettingsEvent evt )
  {
  }

  @Override
  public void swimlaneRemoved( SwimlaneSettingsEvent evt )
  {
    // Only unregisters from the model; the panel does not take itself out of its parent.
    if ( swimlaneType.equals( evt.getSwimlaneSetting().getKey() ) )
    {
      model.removeSwimlaneSettingsListener( this );
    }
  }

  @Override
  public void swimlaneRelationAdded( SwimlaneSettingsEvent evt )
  {
    // Events for other swimlanes are ignored; only relations from this swimlane change these rows.
    if ( swimlaneType.equals( evt.getFrom() ) )
    {
      createRows();
    }
  }

  @Override
  public void swimlaneRelationRemoved( SwimlaneSettingsEvent evt )
  {
    if ( swimlaneType.equals( evt.getFrom() ) )
    {
      createRows();
    }
  }

  private void createRows()
  {
    // Rebuilds from scratch: title row, one row per relation in the model's map for this swimlane,
    // then the add row. It requires getSettings() to hold an entry for swimlaneType.
    removeAll();

    var title = new JLabel( swimlaneType.getName() , new _DrawableIcon( swimlaneType , 24 ) , JLabel.LEADING );
    title.setFont( title.getFont().deriveFont( Font.BOLD ) );
    add( title , "span , split 2" );
    // The span and split 2 above share one full-width cell between the title and this button, and
    // gapleft push pins the button to the right edge.
    add( createButton( "SwimlaneSettingPanel.removeSwimlane" , () -> model.removeSwimlane( swimlaneType ) ) , "gapleft push" );

    for ( var relation : model.getSettings().get( swimlaneType ).entrySet() )
    {
      add( new JLabel( relation.getKey().getName() , new _DrawableIcon( relation.getKey() , 16 ) , JLabel.LEADING ) , "gapleft 32" );
      add( new JLabel( relation.getValue().edgeType().getName() ) );
      add( new JLabel( getDirectionName( relation.getValue().direction() ) ) );
      // Each remove button keeps the key of its own row's relation and removes only that relation.
      add( createButton( "SwimlaneSettingPanel.removeRelation" , () -> model.removeSwimlaneRelation( swimlaneType , relation.getKey() ) ) );
    }

    // removeAll has already detached the combo boxes, so adding them again places them in the new
    // last row.
    add( editingControl( symbolComboBox ) , "gapleft 32" );
    add( editingControl( edgeComboBox ) );
    add( editingControl( directionComboBox ) );
    add( createButton( "Add_relation" , this::addRelation ) );

    // Needed because the rows change after the panel may already have been laid out and shown.
    revalidate();
    repaint();
  }

  private void addRelation()
  {
    // If the type is already in use, the user gets an information message and the model is not
    // called. Otherwise the model receives a RelationEntry built from the three current
    // selections, and the new row appears when its relation-added event reaches createRows.
    var symbolType = (SymbolType)symbolComboBox.getSelectedItem();

    if ( isInUse( symbolType ) )
    {
      JOptionPane.showMessageDialog(
          this ,
          langBundle.getString( "object_type_already_used_as_a_swimlane_or_in_a_relation_in_another_swimlane" ) ,
          langBundle.getString( "Object_type_in_use" ) ,
          JOptionPane.INFORMATION_MESSAGE
      );
      return;
    }

    model.addSwimlaneRelation( swimlaneType , new RelationEntry( symbolType , (EdgeType)edgeComboBox.getSelectedItem() , (SwimlaneRelationDirection)directionComboBox.getSelectedItem() ) );
  }

  /** A swimlane, or in the relations of another swimlane. */
  private boolean isInUse( SymbolType type )
  {
    // A type that is a swimlane anywhere is in use; the model checks this by the type's ID.
    if ( model.isSwimlane( type.getID() ) )
    {
      return true;
    }

    for ( var setting : model.getSettings().entrySet() )
    {
      // This swimlane's own relations are skipped. Example: with swimlane A relating X and
      // swimlane B relating Y, A's panel rejects Y but not X.
      if ( !setting.getKey().equals( swimlaneType ) && setting.getValue().containsKey( type ) )
      {
        return true;
      }
    }

    return false;
  }

  private JButton createButton( String key , Runnable action )
  {
    // Every button passes through editingControl, so read-only panels hide the remove and add
    // buttons as well.
    var button = new JButton( langBundle.getString( key ) );
    button.addActionListener( evt -> action.run() );
    return editingControl( button );
  }

  private <T extends JComponent> T editingControl( T component )
  {
    // Visibility is fixed when the control is added; a later change to readOnly needs a rebuild.
    component.setVisible( !readOnly );
    return component;
  }

  private static String getDirectionName( SwimlaneRelationDirection direction )
  {
    // The key is SwimlaneSettingPanel. plus the constant's name; if the key is missing, getString
    // throws MissingResourceException.
    return langBundle.getString( "SwimlaneSettingPanel." + direction.name() );
  }

  private static <T> JComboBox<T> createComboBox( List<T> items , Function<T,String> name )
  {
    var comboBox = new JComboBox<>( new Vector<>( items ) );
    var renderer = new DefaultListCellRenderer();
    // The renderer is given the item's name instead of the item, so the list shows names rather
    // than toString; a null value, as with no selection, renders as empty text.
    comboBox.setRenderer( ( list , value , index , selected , focused ) -> renderer.getListCellRendererComponent( list , value == null ? null : name.apply( value ) , index , selected , focused ) );
    return comboBox;
  }
}
