/*
 * Formats text printf-style by writing through a PrintWriter into a StringWriter.
 */
package app.ui;

import java.io.PrintWriter;
import java.io.StringWriter;

class PrintfFormatter
{
  public PrintfFormatter()
  {
  }

  public String format( String text, Object ... args )
  {
    // With no arguments the text is returned unformatted, so a lone % never reaches printf.
    if( args.length == 0 )
    {
      return text;
    }
    if( text == null)
    {
      return "";
    }
    StringWriter sw = new StringWriter();
    PrintWriter out = new PrintWriter( sw );
    out.printf( text, args );
    out.close();
    return sw.toString();
  }
}
