/*
 * Converts between the remote-interface data model and the internal org-model manager's types,
 * using stateless static methods only. Inbound, a remote filter goes through the public fromIlm,
 * which checks whether it is a combining or a single comparison filter, then calls addFromIlm once
 * per comparison; addFromIlm uses the private enum overload of fromIlm to map the operator.
 * Outbound, internal attribute metadata, external-name mappings and exists/enabled pairs are
 * copied field by field into the remote AttributeMetaData, OmMapping and EntityEnabled types. Any
 * unsupported input causes an IllegalArgumentException rather than a partial result.
 */
package de.bellero.ilm.core.orgmodelmanager;

import de.bellero.adept2.core.orgmodelmanager.Filter;
import de.bellero.adept2.model.orgmodel.CmpOperator;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.ilm.model.filter.CombiningFilter;
import de.bellero.ilm.model.filter.ComparisonFilter;
import de.bellero.ilm.model.filter.ComparisonOperator;

import java.util.List;

/**
 * Some static methods for transforming the data model used by the remote interface from the data model used by the internal {@link OrgModelManager}.
 *
 */
public class Transformation {

    /**
     * Converts a single comparison filter or a non-nested combining filter into an internal filter.
     */
    public static Filter fromIlm(de.bellero.ilm.model.filter.Filter f) {

        // Every branch below either assigns ret or throws, so ret is never returned unassigned.
        Filter ret;

        if (f instanceof CombiningFilter) {

            CombiningFilter cf = (CombiningFilter) f;

            // The combining filter's isConjunction flag is handed straight to the internal Filter
            // constructor, so all children share one combining mode.
            ret = new Filter(cf.isConjunction);

            // Each child is added as one selection on the same Filter, in list order; an empty
            // list yields a Filter with no selections. A nested child throws as soon as it is
            // reached, e.g. for children [comparison, combining] the first is added and then the
            // exception aborts the whole conversion.
            for (de.bellero.ilm.model.filter.Filter filter : cf.filters) {
                if (filter instanceof ComparisonFilter) {
                    addFromIlm(ret, (ComparisonFilter<?, ?>) filter);
                } else {
                    String msg = "Can only handle simple ComparisonFilter or a CombiningFilter without nesting. The current CombiningFilter is nested.";
                    throw new IllegalArgumentException(msg);
                }
            }

        } else if (f instanceof ComparisonFilter) {

            // A lone comparison uses the no-argument Filter constructor and becomes its single
            // selection.
            ret = new Filter();
            addFromIlm(ret, (ComparisonFilter<?, ?>) f);

        } else {

            String msg = "Can only handle simple ComparisonFilter or a CombiningFilter without nesting. The current filter is '%s'.";
            msg = String.format(msg, f.getClass().getName());
            throw new IllegalArgumentException(msg);

        }

        return ret;
    }

    /**
     * Adds one selection to fil and returns that same instance, so calls can be chained on one
     * Filter. The attribute path must hold exactly one name: ["name"] is accepted, while null, []
     * or ["a", "b"] all throw.
     */
    protected static Filter addFromIlm(Filter fil, ComparisonFilter<?, ?> cf) {

        if (null != cf.attributePath && 1 == cf.attributePath.size()) {
            // Only the operator is translated; the comparison value is passed on as returned by
            // getValueAbstract.
            fil.addSelection(cf.attributePath.get(0), fromIlm(cf.getOperatorAbstract()), cf.getValueAbstract());
            return fil;
        }

        String msg = "A ComparisonFilter needs exactly one attribute name.";
        throw new IllegalArgumentException(msg);
    }

    /**
     * Chooses the mapping by the operator's runtime enum class, so the same constant name maps per
     * class, e.g. EQ of Equality, Number or String all give CmpOperator.EQUAL. The result is never
     * null: each case assigns a value, and every other path throws.
     */
    private static CmpOperator fromIlm(Enum<?> operator) {

        CmpOperator ret = null;

        if (operator instanceof ComparisonOperator.Equality) {

            switch ((ComparisonOperator.Equality) operator) {
                case EQ:
                    ret = CmpOperator.EQUAL;
                    break;
                case NE:
                    ret = CmpOperator.NOT_EQUAL;
                    break;
                // Any Equality constant other than EQ and NE ends up here.
                default:
                    String msg = "The operator %1$s of ComparisonOperator.Equality is not supported.";
                    msg = String.format(msg, operator.name());
                    throw new IllegalArgumentException(msg);
            }

        } else if (operator instanceof ComparisonOperator.Number) {

            // Number adds ordering comparisons to EQ and NE; each of LT, LE, GE and GT maps to the
            // internal operator with the same meaning.
            switch ((ComparisonOperator.Number) operator) {
                case EQ:
                    ret = CmpOperator.EQUAL;
                    break;
                case NE:
                    ret = CmpOperator.NOT_EQUAL;
                    break;
                case LT:
                    ret = CmpOperator.LESS_THAN;
                    break;
                case LE:
                    ret = CmpOperator.LESS_THAN_OR_EQUAL;
                    break;
                case GE:
                    ret = CmpOperator.GREATER_THAN_OR_EQUAL;
                    break;
                case GT:
                    ret = CmpOperator.GREATER_THAN;
                    break;
                default:
                    String msg = "The operator %1$s of ComparisonOperator.Number is not supported.";
                    msg = String.format(msg, operator.name());
                    throw new IllegalArgumentException(msg);
            }

        } else if (operator instanceof ComparisonOperator.String) {

            switch ((ComparisonOperator.String) operator) {
                case EQ:
                    ret = CmpOperator.EQUAL;
                    break;
                case NE:
                    ret = CmpOperator.NOT_EQUAL;
                    break;
                // The i-prefixed constants map to the IGNORECASE variants, e.g. iLIKE becomes
                // LIKE_IGNORECASE and iUNLIKE becomes NOT_LIKE_IGNORECASE.
                case iEQ:
                    ret = CmpOperator.EQUAL_IGNORECASE;
                    break;
                case iNE:
                    ret = CmpOperator.NOT_EQUAL_IGNORECASE;
                    break;
                case LIKE:
                    ret = CmpOperator.LIKE;
                    break;
                case UNLIKE:
                    ret = CmpOperator.NOT_LIKE;
                    break;
                case iLIKE:
                    ret = CmpOperator.LIKE_IGNORECASE;
                    break;
                case iUNLIKE:
                    ret = CmpOperator.NOT_LIKE_IGNORECASE;
                    break;
                default:
                    String msg = "The operator %1$s of ComparisonOperator.String is not supported.";
                    msg = String.format(msg, operator.name());
                    throw new IllegalArgumentException(msg);
            }

        } else {
            // Enums other than the three ComparisonOperator kinds end up here; the message names
            // both the constant and its enum class.
            String msg = "The operator %1$s of '%2$s' is not supported.";
            msg = String.format(msg, operator.name(), operator.getClass().getName());
            throw new IllegalArgumentException(msg);
        }

        return ret;
    }

    public static List<AttributeMetaData> toIlm(de.bellero.adept2.core.orgmodelmanager.AttributeMetaData amd) {
        // Passes amd to CollectionTools.transformList, with the MetaDataElement overload of toIlm
        // as the function for each element.
        return CollectionTools.transformList(amd, Transformation::toIlm);
    }

    public static AttributeMetaData toIlm(de.bellero.adept2.core.orgmodelmanager.AttributeMetaData.MetaDataElement mde) {

        AttributeMetaData ret = new AttributeMetaData();
        // The entity type is converted by the model-level Transformation class, a different class
        // that shares this simple name.
        ret.type = de.bellero.ilm.model.orgmodel.Transformation.toIlm(mde.getEntityType());
        ret.name = mde.getName();
        ret.dataType = mde.getDataType();
        ret.sizeHint = mde.getSizeHint();
        // With no external mapping, mapping stays null, the documented way for the remote type to
        // show that no mapping exists.
        if (null != mde.getMappedTo()) {
            ret.mapping = toIlmOmMapping(mde.getMappedTo());
        }
        ret.isImported = mde.isImported();
        ret.isMandatory = mde.isMandatory();
        ret.isReadOnly = mde.isReadOnly();

        return ret;
    }

    public static OmMapping toIlmOmMapping(Pair<String, String> pair) {

        OmMapping ret = new OmMapping();
        // Pair order matters: the first element is the external model identifier, the second is
        // the attribute name used there.
        ret.omExtension = pair.getFirst();
        ret.extAttr = pair.getSecond();

        return ret;
    }

    public static EntityEnabled toIlmEntEnabled(Pair<Boolean, Boolean> pair) {

        EntityEnabled ret = new EntityEnabled();
        // The first element is read as the exists flag and the second as the enabled flag;
        // swapping them would misreport disabled entities.
        ret.exists = pair.getFirst();
        ret.enabled = pair.getSecond();

        return ret;
    }
}
