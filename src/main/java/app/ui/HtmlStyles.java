/*
 * CSS fragments for muted, keyword, tag, attribute and bold text, held as plain instance strings.
 */
package app.ui;

class HtmlStyles
{
  String mutedStyle = "color: #707070;";
  String keywordStyle = "color: #000099; font-weight: bold;";
  String tagStyle = "color: #99006b;";
  String attributeStyle = "color: #780000;";
  String boldStyle = "font-weight: bold;";

}
