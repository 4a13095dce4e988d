// Stand-in for the maker's XML notification classes: the HTTP receiver's answer to a notification.
package cgn.msg.xml.xci;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "StatusResponse")
@XmlAccessorType(XmlAccessType.FIELD)
public class StatusResponse {
    @XmlElement
    private ResponseType ack;

    public ResponseType getAck() {
        return ack;
    }

    public void setAck(ResponseType ack) {
        this.ack = ack;
    }
}
