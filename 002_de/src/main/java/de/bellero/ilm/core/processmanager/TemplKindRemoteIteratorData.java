/*
 * Remote-iterator data carrying a list of template kinds. The content accessors inherited from
 * RemoteIteratorData read and write the public templKinds field directly.
 */
package de.bellero.ilm.core.processmanager;

import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.ilm.model.common.collection.RemoteIteratorData;

import java.util.List;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TemplKindRemoteIteratorData")
public class TemplKindRemoteIteratorData extends RemoteIteratorData<TemplateManager.TemplateKind> {

    private static final long   serialVersionUID = 1L;

    /** The content of the iterator. */
    public List<TemplateManager.TemplateKind>   templKinds;


    /** {@inheritDoc} */
    @Override
    public List<TemplateManager.TemplateKind> getContentAbstract() {
        // Returns the stored list itself, or null if nothing was set.
        return templKinds;
    }

    /** {@inheritDoc} */
    @Override
    public void setContentAbstract(List<TemplateManager.TemplateKind> content) {
        // Keeps the given reference, so later changes to that list show here.
        this.templKinds = content;
    }

}
