/*
 * Remote-iterator initial data whose content is a list of template kinds. The content accessors
 * inherited from InitialRemoteIteratorData read and write the public templKinds field.
 */
package de.bellero.ilm.core.processmanager;

import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.ilm.model.common.collection.InitialRemoteIteratorData;

import java.util.List;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TemplKindInitialRemoteIteratorData")
public class TemplKindInitialRemoteIteratorData extends InitialRemoteIteratorData<TemplateManager.TemplateKind> {

    private static final long   serialVersionUID = 1L;

    /** The content of the iterator. */
    public List<TemplateManager.TemplateKind>   templKinds;


    /** {@inheritDoc} */
    @Override
    public List<TemplateManager.TemplateKind> getContentAbstract() {
        // Returns the field's own list, not a copy, so null until content is set.
        return templKinds;
    }

    /** {@inheritDoc} */
    @Override
    public void setContentAbstract(List<TemplateManager.TemplateKind> content) {
        // Stores the caller's list reference as is, with no copy made.
        this.templKinds = content;
    }

}
