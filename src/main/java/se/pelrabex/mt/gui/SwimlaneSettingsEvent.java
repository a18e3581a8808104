/*
 * An AWT event describing one change to the swimlane settings. It carries either a whole swimlane
 * entry (the swimlane's symbol type with its relation map) for add and remove, or the parts of a
 * single relation (from, edge, to, direction) for relation add and remove. Each public constructor
 * fixes the event id and leaves the fields it does not use as null, and the private constructor
 * assigns them all.
 */
package se.pelrabex.mt.gui;

import java.awt.AWTEvent;
import java.util.Map;

import se.pelrabex.extensions.store.EdgeTypeWithDirection;
import se.pelrabex.extensions.store.SwimlaneRelationDirection;
import se.pelrabex.extensions.type.EdgeType;
import se.pelrabex.extensions.type.SymbolType;

public class SwimlaneSettingsEvent extends AWTEvent 
{
  /**
   * Values passed as the AWTEvent id, so receivers tell the four kinds of change apart through
   * getID.
   */
  public final static int SWIMLANE_ADDED = 0;
  public final static int SWIMLANE_REMOVED = 1;
  public final static int SWIMLANE_RELATION_ADDED = 2;
  public final static int SWIMLANE_RELATION_REMOVED = 3;

  private final Map.Entry<SymbolType,Map<SymbolType,EdgeTypeWithDirection>> swimlaneSetting;
  private final SymbolType from;
  private final SymbolType to;
  private final EdgeType edge;
  private final SwimlaneRelationDirection direction;

  /**
   * Used for SWIMLANE_ADDED and SWIMLANE_REMOVED; from, to, edge and direction stay null.
   */
  public SwimlaneSettingsEvent( Object source, int id , Map.Entry<SymbolType,Map<SymbolType,EdgeTypeWithDirection>> swimlaneSetting )
  {
    this( source , id , swimlaneSetting , null , null , null , null );
  }

  /**
   * Always SWIMLANE_RELATION_ADDED; to is the relation entry's target symbol type and
   * swimlaneSetting stays null.
   */
  public SwimlaneSettingsEvent( Object source , SymbolType from , SwimlaneSettingPanel.RelationEntry relationEntry )
  {
    this( source , SwimlaneSettingsEvent.SWIMLANE_RELATION_ADDED , null , from , relationEntry.edgeType() , relationEntry.symbolType() , relationEntry.direction() );
  }

  /**
   * Always SWIMLANE_RELATION_REMOVED; edge and direction stay null because only the endpoints
   * identify the removed relation.
   */
  public SwimlaneSettingsEvent( Object source , SymbolType from , SymbolType to )
  {
    this( source , SwimlaneSettingsEvent.SWIMLANE_RELATION_REMOVED , null , from , null , to , null );
  }

  /**
   * The parameter order puts edge before to, unlike the field order, so callers must pass them in
   * this order.
   */
  private SwimlaneSettingsEvent( Object source , int id , Map.Entry<SymbolType,Map<SymbolType,EdgeTypeWithDirection>> setting , SymbolType from , EdgeType edge , SymbolType to , SwimlaneRelationDirection direction )
  {
    super( source , id );

    this.swimlaneSetting = setting;
    this.from = from;
    this.to = to;
    this.edge = edge;
    this.direction = direction;
  }

  public EdgeType getEdge()
  {
    return edge;
  }

  public SymbolType getTo()
  {
    return to;
  }

  public SymbolType getFrom()
  {
    return from;
  }

  public Map.Entry<SymbolType,Map<SymbolType,EdgeTypeWithDirection>> getSwimlaneSetting()
  {
    return swimlaneSetting;
  }
}
