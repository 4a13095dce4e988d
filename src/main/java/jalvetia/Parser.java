package jalvetia;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.sax.SAXSource;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * This class holds some static methods for marshaling and
 * unmarshalling java objects from and to xml.
 *
 */

public class Parser {

    private static Logger logger = Logger.getLogger(Parser.class);

    /**
     * Built lazily and then shared; a JAXBContext can be used across threads, but marshallers and
     * unmarshallers are created per call.
     */
    private static JAXBContext jc_uc = null;

    /**
     * If creation failed, this returns null, and the next call tries to create it again.
     */
    public static JAXBContext getJAXBContextForUc() {
        if (jc_uc == null) {
            createJAXBContextForUc();
        }
        return jc_uc;
    }

    /**
     * Callers test for null outside this lock, so concurrent first calls can each build a context;
     * the last assignment is the one kept.
     */
    private static synchronized void createJAXBContextForUc() {
        try {
            jc_uc = JAXBContext.newInstance("cgn.msg.xml.xci");
        } catch (JAXBException e) {
            logger.fatal("createJAXBContextForUc(): JAXBContext could not created! ", e);
        }
    }

    /**
     * Marshalls a java object of the cgn.msg.xml.xci package to xml.
     *
     * @param o java object to marshal
     * @return xml string
     */
    public static String marshallObjectForUc(Object o) {
        String xml = null;
        try {
            if (jc_uc == null) {
                createJAXBContextForUc();
            }
            Marshaller marshaller = jc_uc.createMarshaller();
            StringWriter strWriter = new StringWriter();
            marshaller.marshal(o, strWriter);
            xml = strWriter.toString();
        } catch (Exception e) {
            // JAXBException or NullPointerException
            logger.error("marshallObjectForUc(): Marshalling object failed. Object: " + o.toString(), e);
        }
        return xml;
    }

    /**
     * Unmarshalls an xml message (string or an InputStream) to java form.
     *
     * @param obj a String or an InputStream.
     * @return java object representing the xml data
     */
    public static Object unmarshallXmlForUc(Object obj) {
        // Returns null for inputs other than String or InputStream and on any failure; errors are
        // logged, not thrown.
        Object o = null;
        try {
            if (jc_uc == null) {
                createJAXBContextForUc();
            }
            Unmarshaller unmarshaller = jc_uc.createUnmarshaller();
            if (obj instanceof String) {
                XMLReader reader = XMLReaderFactory.createXMLReader();
                // External entities are not resolved
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                InputSource is = new InputSource(new StringReader((String) obj));
                SAXSource source = new SAXSource(reader, is);
                o = unmarshaller.unmarshal(source);
            } else if (obj instanceof InputStream) {
                o = unmarshaller.unmarshal((InputStream) obj);
            }
        } catch (Exception e) {
            // JAXBException or SAXException or NullPointerException
            logger.error("unmarshallXmlForUc(): Unmarshalling xml message failed. Xml: " + obj, e);
        }
        return o;
    }


}
