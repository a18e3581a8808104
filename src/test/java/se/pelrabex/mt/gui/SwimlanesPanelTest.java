/*
 * Tests the swimlane settings model and SwimlanesPanel against symbol and edge types from an
 * extension framework started once for the class. The model test turns listener callbacks into
 * short strings and compares their order. The panel tests click popup items and buttons found by
 * walking the visible component tree, then check the rows, the drop-down offers and the labels.
 * The last test expects no editing controls, first on a panel set read-only and then on one built
 * from a configuration that is not editable.
 */
package se.pelrabex.mt.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import galvovan.RepositoryConfigurationDudemeister;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.ExtensionsHelperImpl;
import se.pelrabex.extensions.store.SwimlaneRelationDirection;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.mt.store.LocalConnection;
import se.pelrabex.mt.store.MTStoreImpl;
import se.pelrabex.mt.ui.buttons.UIDropDownButton;

class SwimlanesPanelTest
{
  @TempDir
  static Path home;

  static ExtensionsHelperImpl helper;

  @BeforeAll
  static void start()
  {
    // Set before the framework starts, so whatever the framework reads from this property resolves
    // inside the temporary directory.
    System.setProperty( "galvovan.home" , home.toString() );
    ExtensionFramework.start();
    // Built only once the framework is running; type() and the relation test take their symbol and
    // edge types from it.
    helper = new ExtensionsHelperImpl( ExtensionFramework.getContext() );
  }

  @AfterEach
  void defaultConfiguration()
  {
    // Re-initialised with a fresh MTStoreImpl after every test, so the non-editable configuration
    // installed by the read-only test does not reach later tests.
    RepositoryConfigurationDudemeister.init( new MTStoreImpl() );
  }

  @Test
  void modelRefusesTypesInUseAndFiresItsEvents()
  {
    var model = new SwimlaneSettingsModel();
    var events = new ArrayList<String>();
    // Each callback records a short code: +ID or -ID for a swimlane, +FROM>TO or -FROM>TO for a
    // relation, so the event order can be compared as one list.
    model.addSwimlaneSettingsListener( new SwimlaneSettingsListener()
    {
      public void swimlaneAdded( SwimlaneSettingsEvent evt ) { events.add( "+" + evt.getSwimlaneSetting().getKey().getID() ); }
      public void swimlaneRemoved( SwimlaneSettingsEvent evt ) { events.add( "-" + evt.getSwimlaneSetting().getKey().getID() ); }
      public void swimlaneRelationAdded( SwimlaneSettingsEvent evt ) { events.add( "+" + evt.getFrom().getID() + ">" + evt.getTo().getID() ); }
      public void swimlaneRelationRemoved( SwimlaneSettingsEvent evt ) { events.add( "-" + evt.getFrom().getID() + ">" + evt.getTo().getID() ); }
    } );

    // ROLE and TASK are already present in the starting configuration, where ROLE even has a
    // relation to TASK that is removed below, so both adds return false and fire nothing.
    assertFalse( model.addSwimlane( type( "ROLE" ) ) );
    assertFalse( model.addSwimlane( type( "TASK" ) ) );
    assertTrue( model.addSwimlane( type( "SYSTEM" ) ) );
    model.addSwimlaneRelation( type( "SYSTEM" ) , new SwimlaneSettingPanel.RelationEntry( type( "DOCUMENT" ) , helper.getEdgeTypes().get( 0 ) , SwimlaneRelationDirection.TO_SWIMLANE ) );
    model.removeSwimlaneRelation( type( "ROLE" ) , type( "TASK" ) );
    model.removeSwimlane( type( "ROLE" ) );

    assertEquals( List.of( "+SYSTEM" , "+SYSTEM>DOCUMENT" , "-ROLE>TASK" , "-ROLE" ) , events );
  }

  @Test
  void rowsAndDropDownFollowTheModel()
  {
    var panel = new SwimlanesPanel();
    // Only types not yet used as a swimlane or relation target are offered, by display name.
    assertEquals( List.of( "Document" , "System" ) , offered( panel ) );

    ( (JMenuItem)popup( panel ).getComponent( 1 ) ).doClick();
    var rows = visible( panel , SwimlaneSettingPanel.class );
    assertEquals( List.of( type( "ROLE" ) , type( "SYSTEM" ) ) , rows.stream().map( SwimlaneSettingPanel::getSwimlaneType ).toList() );
    assertNotEquals( rows.get( 0 ).getBackground() , rows.get( 1 ).getBackground() );
    assertEquals( List.of( "Document" ) , offered( panel ) );

    var role = rows.get( 0 );
    visible( role , JComboBox.class ).get( 0 ).setSelectedItem( type( "DOCUMENT" ) );
    buttons( role , "Add relation" ).get( 0 ).doClick();
    // Once DOCUMENT is a relation target it leaves the drop-down, which is then empty.
    assertEquals( List.of() , offered( panel ) );
    assertEquals( List.of( type( "TASK" ) , type( "DOCUMENT" ) ) , List.copyOf( panel.getSwimlaneSettings().get( type( "ROLE" ) ).keySet() ) );
    // Index 1 is the second Remove button in tree order, the one for the DOCUMENT relation added
    // last; removing it offers Document again.
    buttons( role , "Remove" ).get( 1 ).doClick();
    assertEquals( List.of( "Document" ) , offered( panel ) );
    assertEquals( List.of( "Role" , "Task" , "Association" , "From swimlane" ) , visible( role , JLabel.class ).stream().map( JLabel::getText ).toList() );

    buttons( rows.get( 1 ) , "Remove swimlane" ).get( 0 ).doClick();
    assertEquals( List.of( role ) , visible( panel , SwimlaneSettingPanel.class ) );
  }

  @Test
  void readOnlyAndNotEditableConfigurationsHideTheEditingControls()
  {
    var panel = new SwimlanesPanel();
    panel.setReadOnly();
    assertEquals( List.of() , editingControls( panel ) );

    var local = new LocalConnection( "jdbc:h2:mem:swimlanes;DB_CLOSE_DELAY=-1" );
    var store = new MTStoreImpl();
    store.setDataSourceConnection( local.connectTo( local.getMTServer().createRepository( "Fixed" , "<configuration><swimlanes editable=\"false\"><swimlane symbol=\"ROLE\"/></swimlanes></configuration>" ) ) );
    RepositoryConfigurationDudemeister.init( store );
    panel = new SwimlanesPanel();
    assertEquals( 1 , visible( panel , SwimlaneSettingPanel.class ).size() );
    assertEquals( List.of() , editingControls( panel ) );
    local.close();
  }

  private static SymbolType type( String id )
  {
    // Throws NoSuchElementException when no loaded symbol type has this ID.
    return helper.getSymbolTypes().stream().filter( type -> type.getID().equals( id ) ).findFirst().get();
  }

  private static JPopupMenu popup( SwimlanesPanel panel )
  {
    return visible( panel , UIDropDownButton.class ).get( 0 ).getComponentPopupMenu();
  }

  private static List<String> offered( SwimlanesPanel panel )
  {
    return Stream.of( popup( panel ).getComponents() ).map( item -> ( (JMenuItem)item ).getText() ).toList();
  }

  private static List<AbstractButton> buttons( Container root , String text )
  {
    return visible( root , AbstractButton.class ).stream().filter( button -> text.equals( button.getText() ) ).toList();
  }

  private static List<Component> editingControls( Container root )
  {
    // Buttons with empty text are not counted, so buttons without text may stay visible and the
    // check still passes.
    return visible( root , Component.class ).stream().filter( c -> c instanceof JComboBox || c instanceof AbstractButton button && !button.getText().isEmpty() ).toList();
  }

  /**
   * Depth-first, parent before children; an invisible component hides its whole subtree, and root
   * itself is never tested.
   */
  private static <T> List<T> visible( Container root , Class<T> type )
  {
    var result = new ArrayList<T>();
    for ( var c : root.getComponents() )
    {
      if ( c.isVisible() && type.isInstance( c ) )
      {
        result.add( type.cast( c ) );
      }
      if ( c.isVisible() && c instanceof Container container )
      {
        result.addAll( visible( container , type ) );
      }
    }
    return result;
  }
}
