/*
 * A Swing panel that shows one SwimlaneSettingPanel row per swimlane of a model it creates itself,
 * above a drop-down button that offers the symbol types that may still become swimlanes. It
 * listens to that model. Swimlane add and remove events add or drop a row, recolor the rows
 * alternately and rebuild the button's menu. Relation events only rebuild the menu, because
 * relations change which types are offered. The constructor builds the components, then registers
 * as a listener, then creates rows for the settings already present.
 */
package se.pelrabex.mt.gui;

import galvovan.RepositoryConfigurationDudemeister;
import galvovan.language.Babel;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.VerticalLayout;

import se.pelrabex.extender.ExtensionFramework;
import se.pelrabex.extender.ExtensionsHelperImpl;
import se.pelrabex.extensions.store.EdgeTypeWithDirection;
import se.pelrabex.extensions.type.ModelType;
import se.pelrabex.extensions.type.SymbolType;
import se.pelrabex.extensions.type.rule.ModelingRules;
import se.pelrabex.mt.ui.buttons.UIDropDownButton;

public class SwimlanesPanel extends JPanel implements SwimlaneSettingsListener
{
  /**
   * Resolved once when the class loads, so every instance uses the same language bundle.
   */
  private final static ResourceBundle langBundle = Babel.getInstance().getLanguageBundle();

  private final SwimlaneSettingsModel model;
  private final ExtensionsHelperImpl helper = new ExtensionsHelperImpl( ExtensionFramework.getContext() );

  public SwimlanesPanel()
  {
    // The model must exist before init, because createAddButton fills the menu through
    // getViableTypes, which reads the model.
    model = new SwimlaneSettingsModel();

    init();

    model.addSwimlaneSettingsListener( this );

    createPanels();
  }

  public Map<SymbolType,Map<SymbolType,EdgeTypeWithDirection>> getSwimlaneSettings()
  {
    return model.getSettings();
  }

  /**
   * Hides the add button and switches each row currently in settingsPanel to read-only.
   */
  public void setReadOnly()
  {
    newButton.setVisible( false );

    for ( Component c : settingsPanel.getComponents() )
    {
      if ( c instanceof SwimlaneSettingPanel )
      {
        ( (SwimlaneSettingPanel)c ).setReadOnly();
      }
    }
  }

  @Override
  public void swimlaneAdded( SwimlaneSettingsEvent evt )
  {
    // The new row is appended last, matching the model's insertion order.
    settingsPanel.add( createPanel( evt.getSwimlaneSetting().getKey() , model ) );
    settingsPanel.revalidate();

    updatePanelColors();

    // Deferred so the scroll runs after the revalidated layout has grown the scrollbar maximum to
    // include the new row.
    SwingUtilities.invokeLater( new Runnable()
    {
      @Override
      public void run()
      {
        scrollPane.getVerticalScrollBar().setValue( scrollPane.getVerticalScrollBar().getMaximum() );
      }
    } );

    updateNewButton( (UIDropDownButton)newButton );
  }

  @Override
  public void swimlaneRemoved( SwimlaneSettingsEvent evt )
  {
    // The row is found by equality of its swimlane type. If none matches, nothing is removed, but
    // the rows are still recolored and the menu rebuilt.
    Component toRemove = null;

    for( Component c : settingsPanel.getComponents() )
    {
      if ( c instanceof SwimlaneSettingPanel )
      {
        final var candidate = (SwimlaneSettingPanel) c;
        if ( evt.getSwimlaneSetting().getKey().equals( candidate.getSwimlaneType() ) )
        {
          toRemove = c;
          break;
        }
      }
    }

    if ( toRemove != null )
    {
      settingsPanel.remove( toRemove );
    }

    settingsPanel.revalidate();
    updatePanelColors();
    settingsPanel.repaint();

    updateNewButton( (UIDropDownButton)newButton );
  }

  @Override
  public void swimlaneRelationAdded( SwimlaneSettingsEvent evt )
  {
    // A new relation target must no longer be offered as a swimlane, so the menu is rebuilt.
    updateNewButton( (UIDropDownButton)newButton );
  }

  @Override
  public void swimlaneRelationRemoved( SwimlaneSettingsEvent evt )
  {
    updateNewButton( (UIDropDownButton)newButton );
  }

  /**
   * Clears the button and adds one action per viable type; each action captures its type and calls
   * addSwimlane, with a 16-pixel icon of the type.
   */
  private void updateNewButton( UIDropDownButton button )
  {
    button.clear();

    for( SymbolType type : getViableTypes() )
    {
      Action a = new AbstractAction( type.getName() )
      {
        @Override
        public void actionPerformed( ActionEvent evt )
        {
          addSwimlane( type );
        }
      };

      a.putValue( Action.SMALL_ICON , new _DrawableIcon( type , 16 ) );
      button.addAction( a );
    }
  }

  /**
   * index counts only SwimlaneSettingPanel children, so other components do not break the
   * alternation: the first, third and later odd-numbered rows get the even color.
   */
  private void updatePanelColors()
  {
    int index = 0;

    for ( int i = 0 ; i < settingsPanel.getComponentCount() ; i++ )
    {
      Component c = settingsPanel.getComponent( i );
      if ( c instanceof SwimlaneSettingPanel )
      {
        SwimlaneSettingPanel p = (SwimlaneSettingPanel)c;
        if ( index % 2 == 0 )
        {
          p.setEvenColor();
        }
        else
        {
          p.setOddColor();
        }
        index++;
      }
    }
  }

  private void init()
  {
    initComponents();

    settingsPanel.setLayout( new VerticalLayout() );
    settingsPanel.setBackground( Color.WHITE );

    // One scroll step moves 20 pixels and one block moves 100.
    scrollPane.getVerticalScrollBar().setUnitIncrement( 20 );
    scrollPane.getVerticalScrollBar().setBlockIncrement( 100 );

    // Hides the add button when the repository configuration does not allow the swimlane settings
    // to be edited.
    if ( !RepositoryConfigurationDudemeister.instance().isSwimlaneSettingsEditable() )
    {
      newButton.setVisible( false );
    }
  }

  /**
   * A type is offered only if its ID is not TEXT or WEB_COMPONENT, no ModelingRules service that
   * applies to the SWIMLANE_MODEL type rejects it, it is not already a swimlane, and it is not a
   * relation target in any swimlane. For example, a type listed as a relation of swimlane A is
   * left out, which mirrors the check in model.addSwimlane.
   */
  private List<SymbolType> getViableTypes()
  {
    List<SymbolType> result = new ArrayList<>();

    List<ModelingRules> modelingRules = ExtensionFramework.getServices( ModelingRules.class );
    ModelType swimlaneModelType = helper.getModelType( "SWIMLANE_MODEL" );

    for( SymbolType type : helper.getSymbolTypes() )
    {
      if ( type.getID().equals( "TEXT" ) || type.getID().equals( "WEB_COMPONENT" ) )
      {
        continue;
      }

      boolean ok = true;

      // Every applicable rule set is consulted, and a single rejection is enough to exclude the
      // type.
      for ( ModelingRules rules : modelingRules )
      {
        if ( rules.applyTo( swimlaneModelType ) )
        {
          if ( !rules.acceptSymbol( swimlaneModelType , type ).isOk() )
          {
            ok = false;
          }
        }
      }

      if ( !ok )
      {
        continue;
      }

      //Can't be added twice...
      if ( model.isSwimlane( type.getID() ) )
      {
        continue;
      }

      if ( isAnyRelation( type ) )
      {
        continue;
      }

      result.add( type );
    }

    return result;
  }

  private boolean isAnyRelation( SymbolType type )
  {
    // Checks only relation targets (the inner map keys) across all swimlanes.
    for ( Map<SymbolType,EdgeTypeWithDirection> relations : model.getSettings().values() )
    {
      if ( relations.containsKey( type ) )
      {
        return true;
      }
    }

    return false;
  }

  private JButton createAddButton()
  {
    // This label is replaced by the Add_Swimlane text in initComponents.
    UIDropDownButton button = new UIDropDownButton( langBundle.getString( "Add_relation" ) );

    updateNewButton( button );

    return button;
  }

  /**
   * On success the model's SWIMLANE_ADDED event adds the row. On refusal an information dialog
   * explains that the type is already in use.
   */
  private void addSwimlane( SymbolType type )
  {
    if ( !model.addSwimlane( type ) )
    {
      JOptionPane.showMessageDialog(
          this ,
          langBundle.getString( "object_type_already_used_as_a_swimlane_or_in_a_relation_in_another_swimlane" ) ,
          langBundle.getString( "Object_type_in_use" ) ,
          JOptionPane.INFORMATION_MESSAGE
      );
    }
  }

  /**
   * Rows are built in the model's order by index, and getSwimlaneAt walks from the start on each
   * call.
   */
  private void createPanels()
  {
    settingsPanel.removeAll();

    for ( int i = 0 ; i < model.getRowCount() ; i++ )
    {
      Map.Entry<SymbolType,Map<SymbolType,EdgeTypeWithDirection>> s = model.getSwimlaneAt( i );
      settingsPanel.add( createPanel( s.getKey() , model ) );
    }

    settingsPanel.revalidate();
    updatePanelColors();
  }

  private SwimlaneSettingPanel createPanel( SymbolType swimlaneType , SwimlaneSettingsModel model )
  {
    return new SwimlaneSettingPanel( swimlaneType , model );
  }

  private void initComponents()
  {
    // Created first, because createAddButton already needs the model.
    newButton = createAddButton();
    scrollPane = new JScrollPane();
    settingsPanel = new JPanel();

    newButton.setText( langBundle.getString( "Add_Swimlane" ) );

    scrollPane.setViewportView( settingsPanel );

    var layout = new GroupLayout( this );
    this.setLayout( layout );

    // The button and the scroll pane share one leading-aligned column. The scroll pane prefers 515
    // by 256 pixels and can grow to Short.MAX_VALUE in both directions.
    layout.setHorizontalGroup( layout.createParallelGroup( GroupLayout.Alignment.LEADING )
        .addGroup( layout.createSequentialGroup()
            .addContainerGap()
            .addGroup( layout.createParallelGroup( GroupLayout.Alignment.LEADING )
                .addComponent( newButton )
                .addComponent( scrollPane , GroupLayout.DEFAULT_SIZE , 515 , Short.MAX_VALUE ) )
            .addContainerGap() ) );

    layout.setVerticalGroup( layout.createParallelGroup( GroupLayout.Alignment.LEADING )
        .addGroup( layout.createSequentialGroup()
            .addContainerGap()
            .addComponent( newButton )
            .addPreferredGap( LayoutStyle.ComponentPlacement.RELATED )
            .addComponent( scrollPane , GroupLayout.DEFAULT_SIZE , 256 , Short.MAX_VALUE )
            .addContainerGap() ) );
  }

  // Variables declaration - do not modify
  private JButton newButton;
  private JScrollPane scrollPane;
  private JPanel settingsPanel;
  // End of variables declaration
}
