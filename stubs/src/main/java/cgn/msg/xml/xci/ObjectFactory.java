// Stand-in for the maker's XML notification classes: the registry that JAXBContext.newInstance
// finds in the package.
package cgn.msg.xml.xci;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public RefreshAllCapInside createRefreshAllCapInside() {
        return new RefreshAllCapInside();
    }

    public StatusResponse createStatusResponse() {
        return new StatusResponse();
    }
}
