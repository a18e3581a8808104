/*
 * Starts the extension framework, then on the Swing event thread shows a SwimlanesPanel in a 640
 * by 400 window. On close it prints one line per swimlane, such as S -> {A=E/DIR, B=F/DIR} built
 * from the IDs and the direction name, then closes the framework and exits.
 */
package se.pelrabex.mt.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.stream.Collectors;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import se.pelrabex.extender.ExtensionFramework;

/** Shows the swimlane settings of the default configuration; prints them as edited when the window closes. */
public class SwimlanesExample
{
  public static void main( String[] args )
  {
    ExtensionFramework.start();

    SwingUtilities.invokeLater( () ->
    {
      var panel = new SwimlanesPanel();
      var frame = new JFrame( "Swimlanes" );
      // windowClosed fires only once the frame is disposed, and DISPOSE_ON_CLOSE does that, which
      // lets the printing run.
      frame.setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );
      frame.addWindowListener( new WindowAdapter()
      {
        @Override
        public void windowClosed( WindowEvent evt )
        {
          panel.getSwimlaneSettings().forEach( ( swimlane , relations ) -> System.out.println( swimlane.getID() + " -> " + relations.entrySet().stream()
              .map( relation -> relation.getKey().getID() + "=" + relation.getValue().edgeType().getID() + "/" + relation.getValue().direction() )
              .collect( Collectors.joining( ", " , "{" , "}" ) ) ) );
          ExtensionFramework.close();
          System.exit( 0 );
        }
      } );
      frame.add( panel );
      frame.setSize( 640 , 400 );
      frame.setVisible( true );
    } );
  }
}
