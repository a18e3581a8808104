/*
 * A listener that is told, each time through an event, of swimlanes and swimlane relations being
 * added or removed.
 */
package se.pelrabex.mt.gui;

import java.util.EventListener;

public interface SwimlaneSettingsListener extends EventListener
{
  void swimlaneAdded( SwimlaneSettingsEvent evt );

  void swimlaneRemoved( SwimlaneSettingsEvent evt );

  void swimlaneRelationAdded( SwimlaneSettingsEvent evt );

  void swimlaneRelationRemoved( SwimlaneSettingsEvent evt );
}
