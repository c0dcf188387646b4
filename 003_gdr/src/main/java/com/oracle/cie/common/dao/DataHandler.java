package com.oracle.cie.common.dao;

import com.oracle.cie.common.SecureUnmarshaller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

/**
 * Holds the root object of a metadata document and reads, writes and copies it as XML.
 */
public class DataHandler
{
    /**
     * One context per root class, since building one is costly and a JAXBContext can be shared
     * between threads.
     */
    private static final java.util.Map<Class<?>, JAXBContext> CONTEXTS = new java.util.concurrent.ConcurrentHashMap<Class<?>, JAXBContext>();

    private final Object _root;

    public DataHandler(Object root)
    {
        _root = root;
    }

    public Object getRoot()
    {
        return _root;
    }

    /**
     * A deep copy, made by writing the document and reading it back.
     */
    public DataHandler copy() throws DataHandlerException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out);
        // Anything not written as XML, such as transient fields, is not carried into the copy.
        return new DataHandler(read(_root.getClass(), new ByteArrayInputStream(out.toByteArray())));
    }

    /**
     * A deep copy of the root object; the objects of this program always write and read back.
     */
    public Object copyRoot()
    {
        try
        {
            return copy().getRoot();
        }
        catch (DataHandlerException e)
        {
            // Unchecked, for callers that cannot declare DataHandlerException.
            throw new IllegalStateException(e);
        }
    }

    public void write(OutputStream out) throws DataHandlerException
    {
        try
        {
            // Marshallers and unmarshallers are made per call because they must not be shared
            // between threads.
            Marshaller m = context(_root.getClass()).createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            m.marshal(_root, out);
        }
        catch (JAXBException e)
        {
            throw new DataHandlerException("Unable to write " + _root.getClass().getSimpleName(), e);
        }
    }

    public static <T> T read(Class<T> rootClass, InputStream in) throws DataHandlerException
    {
        try
        {
            Object root = SecureUnmarshaller.unmarshal(context(rootClass).createUnmarshaller(), in);
            // Unmarshalling may give a JAXBElement wrapper, and its value is the bound object.
            if (root instanceof JAXBElement)
            {
                root = ((JAXBElement<?>) root).getValue();
            }
            // Any other root type, and null, is refused instead of being cast.
            if (!rootClass.isInstance(root))
            {
                throw new DataHandlerException("The document is not a " + rootClass.getSimpleName());
            }
            return rootClass.cast(root);
        }
        catch (JAXBException | org.xml.sax.SAXException | javax.xml.parsers.ParserConfigurationException e)
        {
            throw new DataHandlerException(e);
        }
    }

    private static JAXBContext context(Class<?> c) throws JAXBException
    {
        JAXBContext context = CONTEXTS.get(c);
        // Two threads may both build a context for one class; the one stored last stays, and
        // either works.
        if (context == null)
        {
            context = JAXBContext.newInstance(c);
            CONTEXTS.put(c, context);
        }
        return context;
    }
}
