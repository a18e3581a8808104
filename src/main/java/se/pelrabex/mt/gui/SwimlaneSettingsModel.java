/*
 * Holds the swimlane configuration as an ordered map from each swimlane's symbol type to its
 * relations (target symbol type to edge type with direction), seeded from the repository's default
 * swimlane settings. Each mutating method changes the map first and then fires the matching
 * SwimlaneSettingsEvent, so listeners see the updated state. addSwimlane refuses a type that is
 * already a swimlane or already a relation target anywhere. getSettings hands out the live map, so
 * edits made through it fire no events.
 */
package se.pelrabex.mt.gui;

import galvovan.RepositoryConfigurationDudemeister;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.event.EventListenerList;

import se.pelrabex.extensions.store.EdgeTypeWithDirection;
import se.pelrabex.extensions.type.SymbolType;

public class SwimlaneSettingsModel
{
  /**
   * A LinkedHashMap keeps insertion order, which getSwimlaneAt uses as the row order. Relation
   * maps created by addSwimlaneRelation are plain HashMaps.
   */
  private Map<SymbolType,Map<SymbolType,EdgeTypeWithDirection>> settings;

  private EventListenerList listeners = new EventListenerList();

  public SwimlaneSettingsModel()
  {
    settings = new LinkedHashMap<>();

    final var defaults = RepositoryConfigurationDudemeister.instance().getDefaultSwimlaneSettings();

    // Each relation map is copied into a new LinkedHashMap, so later edits here do not change the
    // inner maps of the defaults.
    for ( var entry : defaults.entrySet() )
    {
      settings.put( entry.getKey() , new LinkedHashMap<>( entry.getValue() ) );
    }
  }

  public void addSwimlaneSettingsListener( SwimlaneSettingsListener l )
  {
    listeners.add( SwimlaneSettingsListener.class , l );
  }

  public void removeSwimlaneSettingsListener( SwimlaneSettingsListener l )
  {
    listeners.remove( SwimlaneSettingsListener.class , l );
  }

  public int getRowCount()
  {
    return settings.size();
  }

  public Map<SymbolType,Map<SymbolType,EdgeTypeWithDirection>> getSettings()
  {
    return settings;
  }

  /**
   * Steps an iterator index times from the first entry. With three swimlanes and index 2, the
   * first next gives entry 0, the loop gives entries 1 and 2, then stops. A negative index passes
   * the bounds check and returns the first entry, or null on an empty map. On an empty map, index
   * 0 throws.
   */
  public Map.Entry<SymbolType,Map<SymbolType,EdgeTypeWithDirection>> getSwimlaneAt( int index )
  {
    if ( index >= settings.size() )
    {
      throw new ArrayIndexOutOfBoundsException( index );
    }

    Iterator<Map.Entry<SymbolType,Map<SymbolType,EdgeTypeWithDirection>>> it = settings.entrySet().iterator();
    var result = it.hasNext() ? it.next() : null;
    for ( int i = 0 ; it.hasNext() && i < index ; i++ )
    {
      result = it.next();
    }

    return result;
  }

  /**
   * Returns a copy, or an empty map for an unknown type, so callers cannot change the model
   * through the result.
   */
  public Map<SymbolType,EdgeTypeWithDirection> getSwimlane( SymbolType type )
  {
    var result = settings.get( type );

    if ( result == null )
    {
      return new HashMap<>();
    }

    return new HashMap<>( result );
  }

  /**
   * Returns false, firing no event, if type is already a swimlane key or a relation target under
   * any swimlane. The fired entry wraps the live, empty relation map just stored.
   */
  public boolean addSwimlane( SymbolType type )
  {
    for ( var keyType : settings.keySet() )
    {
      if ( keyType.equals( type ) )
      {
        return false;
      }

      var value = settings.get( keyType );

      for ( var valueType : value.keySet() )
      {
        if ( valueType.equals( type ) )
        {
          return false;
        }
      }
    }

    settings.put( type , new LinkedHashMap<>() );
    fireSwimlaneAdded( new AbstractMap.SimpleEntry<>( type , settings.get( type ) ));
    return true;
  }

  /**
   * If from is not yet a swimlane, a relation map is created for it without firing SWIMLANE_ADDED.
   * An existing relation to the same target symbol type is replaced.
   */
  public void addSwimlaneRelation( SymbolType from , SwimlaneSettingPanel.RelationEntry relationEntry )
  {
    var settingForSwimlaneType = settings.get( from );

    if ( settingForSwimlaneType == null )
    {
      settingForSwimlaneType = new HashMap<>();
      settings.put( from , settingForSwimlaneType );
    }

    settingForSwimlaneType.put(
        relationEntry.symbolType() ,
        new EdgeTypeWithDirection( relationEntry.edgeType() , relationEntry.direction() )
    );

    fireSwimlaneRelationAdded( from , relationEntry );
  }

  /**
   * An event fires only if type was a swimlane; the entry carries the removed relation map.
   */
  public void removeSwimlane( SymbolType type )
  {
    var existed = settings.remove( type );

    if ( existed != null )
    {
      fireSwimlaneRemoved( new AbstractMap.SimpleEntry<>( type , existed ) );
    }
  }

  /**
   * Precondition: from must be a swimlane, since settings.get(from) is dereferenced directly. The
   * event fires even when no relation to to existed.
   */
  public void removeSwimlaneRelation( SymbolType from , SymbolType to )
  {
    settings.get( from ).remove( to );

    fireSwimlaneRelationRemoved( from , to );
  }

  /**
   * Matches on the symbol type's ID string rather than on SymbolType equality.
   */
  public boolean isSwimlane( String typeID )
  {
    for( var s : settings.entrySet() )
    {
      if( s.getKey().getID().equals( typeID ) )
      {
        return true;
      }
    }

    return false;
  }

  private void fireSwimlaneAdded( Map.Entry<SymbolType,Map<SymbolType,EdgeTypeWithDirection>> setting )
  {
    SwimlaneSettingsEvent evt = new SwimlaneSettingsEvent( this , SwimlaneSettingsEvent.SWIMLANE_ADDED , setting );

    for ( SwimlaneSettingsListener l : listeners.getListeners( SwimlaneSettingsListener.class ) )
    {
      l.swimlaneAdded( evt );
    }
  }

  private void fireSwimlaneRemoved( Map.Entry<SymbolType,Map<SymbolType,EdgeTypeWithDirection>> setting )
  {
    var evt = new SwimlaneSettingsEvent( this , SwimlaneSettingsEvent.SWIMLANE_REMOVED , setting );

    for ( var l : listeners.getListeners( SwimlaneSettingsListener.class ) )
    {
      l.swimlaneRemoved( evt );
    }
  }

  private void fireSwimlaneRelationAdded( SymbolType from , SwimlaneSettingPanel.RelationEntry relationEntry )
  {
    SwimlaneSettingsEvent evt = new SwimlaneSettingsEvent( this , from , relationEntry );

    for ( SwimlaneSettingsListener l : listeners.getListeners( SwimlaneSettingsListener.class ) )
    {
      l.swimlaneRelationAdded( evt );
    }
  }

  private void fireSwimlaneRelationRemoved( SymbolType from , SymbolType to )
  {
    SwimlaneSettingsEvent evt = new SwimlaneSettingsEvent( this , from , to );

    for ( SwimlaneSettingsListener l : listeners.getListeners( SwimlaneSettingsListener.class ) )
    {
      l.swimlaneRelationRemoved( evt );
    }
  }
}
