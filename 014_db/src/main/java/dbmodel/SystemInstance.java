/*
 * Holds the whole model as one flat list of entities and rebuilds the links between them from ids.
 * Each entity is written once under its own element, and every reference, top included, is written
 * as the referenced entity's id. readFile and writeFile round-trip the model through JAXB, and
 * getTargetsOfType picks entities out of the flat list by class.
 */
package dbmodel;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;

import dbmodel.common.Host;
import dbmodel.common.OUIComponent;
import dbmodel.common.OracleHome;
import dbmodel.db_crs.ASMCluster;
import dbmodel.db_crs.ASMInstance;
import dbmodel.db_crs.CRSCluster;
import dbmodel.db_crs.DBInstance;
import dbmodel.db_crs.DataGuard;
import dbmodel.db_crs.HAS;
import dbmodel.db_crs.PDB;
import dbmodel.db_crs.RACDBInstance;
import dbmodel.db_crs.RACDatabase;
import dbmodel.db_crs.SIDatabase;
import dbmodel.db_crs.ShardGroup;
import dbmodel.db_crs.ShardSpace;
import dbmodel.db_crs.ShardedDatabase;

/**
 * The system model of a patching session (the system-instance XML): every entity of the system
 * (hosts, homes, clusters, databases, instances ...) and the top entity the topology starts from.
 * Entities refer to each other by id.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "SystemInstance")
public class SystemInstance implements java.io.Serializable {
    /**
     * Each element name maps to one class, so the element an entity is written under follows its
     * runtime class, and reading creates an object of that class. A new entity class needs its own
     * entry here to get an element of its own.
     */
    @XmlElements({
        @XmlElement(name = "Host", type = Host.class),
        @XmlElement(name = "OracleHome", type = OracleHome.class),
        @XmlElement(name = "OUIComponent", type = OUIComponent.class),
        @XmlElement(name = "CRSCluster", type = CRSCluster.class),
        @XmlElement(name = "HAS", type = HAS.class),
        @XmlElement(name = "ASMCluster", type = ASMCluster.class),
        @XmlElement(name = "ASMInstance", type = ASMInstance.class),
        @XmlElement(name = "SIDatabase", type = SIDatabase.class),
        @XmlElement(name = "RACDatabase", type = RACDatabase.class),
        @XmlElement(name = "RACDBInstance", type = RACDBInstance.class),
        @XmlElement(name = "DBInstance", type = DBInstance.class),
        @XmlElement(name = "PDB", type = PDB.class),
        @XmlElement(name = "DataGuard", type = DataGuard.class),
        @XmlElement(name = "ShardGroup", type = ShardGroup.class),
        @XmlElement(name = "ShardSpace", type = ShardSpace.class),
        @XmlElement(name = "ShardedDatabase", type = ShardedDatabase.class)
    })
    private List<BaseClass> entities = new ArrayList<BaseClass>();

    /**
     * Written as the id of the entity, not as a copy, so on reading it resolves only to an entity
     * of the entities list that carries that id.
     */
    @XmlIDREF
    @XmlElement(name = "top")
    private BaseClass top;

    /**
     * Returns the live list, so entities added to it become part of the model and are written by
     * writeFile.
     */
    public List<BaseClass> getEntities() {
        return entities;
    }

    public BaseClass getTop() {
        return top;
    }

    public void setTop(BaseClass top) {
        this.top = top;
    }

    /**
     * The entities that are of the given class (or a subclass of it), in the order of the model.
     */
    public <T> List<T> getTargetsOfType(Class<T> type) {
        // Example: with a DBInstance and a RACDBInstance in the list, asking for DBInstance.class
        // returns both, since RACDBInstance extends DBInstance, while RACDBInstance.class returns
        // only the second. A new list is built on each call, so changing it leaves the model
        // alone, and an empty model gives an empty list.
        List<T> targets = new ArrayList<T>();
        for (BaseClass entity : entities) {
            if (type.isInstance(entity)) {
                targets.add(type.cast(entity));
            }
        }
        return targets;
    }

    /**
     * Reads a system-instance XML written by writeFile.
     */
    public SystemInstance readFile(File file) throws FileNotFoundException {
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
        try {
            // Builds a new object from the file and returns it; this instance is left unchanged,
            // so callers must use the returned model.
            return (SystemInstance) JAXBContext.newInstance(SystemInstance.class).createUnmarshaller().unmarshal(file);
        } catch (JAXBException e) {
            throw new IllegalStateException("Cannot read the system instance " + file.getAbsolutePath() + ": " + e, e);
        }
    }

    /**
     * Writes this model as XML to the given file.
     */
    public void writeFile(File file) throws FileNotFoundException {
        // Only the parent directory is checked and it is not created, so writing into a directory
        // that does not exist yet fails here.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory()) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
        try {
            Marshaller marshaller = JAXBContext.newInstance(SystemInstance.class).createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.marshal(this, file);
        } catch (JAXBException e) {
            throw new IllegalStateException("Cannot write the system instance " + file.getAbsolutePath() + ": " + e, e);
        }
    }
}
