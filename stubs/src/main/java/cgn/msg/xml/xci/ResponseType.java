// Stand-in for the maker's XML notification classes: the acknowledgement of a StatusResponse.
package cgn.msg.xml.xci;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum ResponseType {
    OK
}
