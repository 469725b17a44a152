package com.daldator.util;

import java.util.HashMap;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * XML helpers.
 */
public class XmlUtil {

  /**
   * Escapes a text for an XML attribute or element: markup characters, both quotes, and the
   * white space that attribute normalization would otherwise fold. null gives "".
   */
  public static String normalize(String s) {
    if (s == null) {
      return "";
    }
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
      case '&':
        sb.append("&amp;");
        break;
      case '<':
        sb.append("&lt;");
        break;
      case '>':
        sb.append("&gt;");
        break;
      case '"':
        sb.append("&quot;");
        break;
      case '\'':
        sb.append("&apos;");
        break;
      case '\n':
      case '\r':
      case '\t':
        // A character reference survives attribute value normalization, which turns a literal tab
        // or line break into a space; '\n' gives "&#10;".
        sb.append("&#").append((int) c).append(';');
        break;
      default:
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Returns the attributes of an element, keyed by qualified name.
   */
  @SuppressWarnings("unchecked")
  public static HashMap<String, String> getAttributesAsMap(Element element) {
    HashMap<String, String> map = new HashMap<String, String>();
    for (Attribute attribute : (List<Attribute>) element.getAttributes()) {
      // Keys keep the namespace prefix, so "xml:lang" and "lang" stay apart.
      map.put(attribute.getQualifiedName(), attribute.getValue());
    }
    return map;
  }
}
