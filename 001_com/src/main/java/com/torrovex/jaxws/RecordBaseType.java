/*
 * Base record data: a numeric id, a class name, the archive node by id and by path, and a parent
 * id, bound field by field in propOrder order. XmlSeeAlso registers RecordApiType so its instances
 * can travel where this type is declared.
 */
package com.torrovex.jaxws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RecordBase", propOrder = {
        "id",
        "classname",
        "archiveNodeId",
        "archiveNodePath",
        "parentId"
})
@XmlSeeAlso({
        RecordApiType.class
})
public class RecordBaseType
        extends RegisteredObjectType
        implements Serializable {

    // The three ids are primitive long, so a missing element reads as 0 and a new instance starts
    // at 0, while the strings start as null.
    protected long id;
    protected String classname;
    protected long archiveNodeId;
    protected String archiveNodePath;
    protected long parentId;


    public long getId() {
        return id;
    }


    public void setId(long value) {
        this.id = value;
    }


    public String getClassname() {
        return classname;
    }


    public void setClassname(String value) {
        this.classname = value;
    }


    public long getArchiveNodeId() {
        return archiveNodeId;
    }


    public void setArchiveNodeId(long value) {
        this.archiveNodeId = value;
    }


    // The path and the node id are set separately, and neither setter updates the other.
    public String getArchiveNodePath() {
        return archiveNodePath;
    }


    public void setArchiveNodePath(String value) {
        this.archiveNodePath = value;
    }


    public long getParentId() {
        return parentId;
    }


    public void setParentId(long value) {
        this.parentId = value;
    }

}
