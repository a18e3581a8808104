/*
 * Paints a square icon for a symbol type with no image file: the fill hue comes from the type's ID
 * and the letter from its name, so equal IDs and names always look the same. Width and height both
 * equal the size given at construction.
 */
package se.pelrabex.mt.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

import se.pelrabex.extensions.type.SymbolType;

/** A symbol type drawn as a rounded square, coloured by its ID, with the initial of its name. */
class _DrawableIcon implements Icon
{
  private final SymbolType type;
  private final int size;

  _DrawableIcon( SymbolType type , int size )
  {
    this.type = type;
    this.size = size;
  }

  @Override
  public void paintIcon( Component c , Graphics g , int x , int y )
  {
    // Draws on a copy of the graphics so that the hints, colour and font set here do not leak to
    // the caller; the copy is disposed at the end.
    var g2 = (Graphics2D)g.create();
    g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING , RenderingHints.VALUE_ANTIALIAS_ON );
    g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING , RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
    // The hue is the low 8 bits of the ID's hash over 255: a hash ending in 0x33 gives 51/255 =
    // 0.2.
    g2.setColor( Color.getHSBColor( ( type.getID().hashCode() & 0xff ) / 255f , 0.45f , 0.8f ) );
    // size - 1 keeps the right and bottom edges inside the icon; the corner arcs are a third of
    // the size, for example 8 when the size is 24.
    g2.fillRoundRect( x , y , size - 1 , size - 1 , size / 3 , size / 3 );

    // The name must have at least one character, or substring throws.
    var initial = type.getName().substring( 0 , 1 );
    g2.setFont( g2.getFont().deriveFont( Font.BOLD , size * 0.6f ) );
    var metrics = g2.getFontMetrics();
    g2.setColor( Color.WHITE );
    // Centres the letter by its width, and vertically by centring the font's line height and
    // moving down by the ascent to reach the baseline.
    g2.drawString( initial , x + ( size - metrics.stringWidth( initial ) ) / 2 , y + ( size - metrics.getHeight() ) / 2 + metrics.getAscent() );
    g2.dispose();
  }

  @Override
  public int getIconWidth()
  {
    return size;
  }

  @Override
  public int getIconHeight()
  {
    return size;
  }
}
