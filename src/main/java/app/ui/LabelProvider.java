/*
 * Declares one method turning any object into a display label.
 */
package app.ui;

interface LabelProvider
{
  String label( Object o );
}
