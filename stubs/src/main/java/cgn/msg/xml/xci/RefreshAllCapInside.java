// Stand-in for the maker's XML notification classes: tells the HTTP receiver to refresh all
// capabilities.
package cgn.msg.xml.xci;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "RefreshAllCapInside")
public class RefreshAllCapInside {
}
