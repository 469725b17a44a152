package com.daldator.jstore.jsync;

import com.daldator.util.XmlUtil;

import org.jdom.Element;

/**
 * Concrete message for the JSync suggestjoin direction.
 * 
 * <p>
 * Carries the URL a peer is suggested to join.
 * </p>
 */
public class SuggestJoinMessage extends Message {
  public static final String REVISION = "$Revision: 27753 $";
  
  String url;

  /**
   * Constructor with default value from message header
   * 
   * @param from URID to set from
   * @param url the joining url
   */
  public SuggestJoinMessage(String from, String url) {
    super(from);
    
    // A url is required when building a message to send; without this check the XML would carry
    // the text "null".
    if(url == null) {
      throw new IllegalArgumentException("url argument must not be null");
    }

    this.url = url;
  }
  
  /**
   * Constructor from a JDOM element
   * 
   * @param elt Element to parse
   */
  public SuggestJoinMessage(Element elt) {
    super(elt);
    // Unlike the other constructor, there is no check here: url is null when the element has no
    // url attribute.
    url = elt.getAttributeValue("url");
  }
  
  public String getUrl() {
    return url;
  }
  
  @Override
  public String toXml() {
    StringBuffer sb = new StringBuffer();
    sb.append(getXmlHeader() + "\n");
    sb.append("  <suggestjoin " + "urid='" + urid + "' " + "url='" + XmlUtil.normalize(url) + "' />" + "\n");
    sb.append(getXmlFooter() + "\n");
    return sb.toString();
  }
}
