package de.bellero.adept2.core.activityrepository.defaultimplementation.sql;

/**
 * This class holds all names of the tables used by the SQL based implementation
 * of the activity repository. It also holds the names of the sequences used when
 * generating consecutive numbers.
 *
 */
final class Tables {
    private Tables() {
    }

    /**
     * Sequence names passed to nextID. Each yields consecutive numbers for the matching table
     * below.
     */
    static final String SEQ_REVISION = "AR_RevisionNo"; // SEQ
    static final String SEQ_BRANCH = "AR_BranchNo";     // SEQ
    /**
     * Renaming any of these names requires the matching sequence in existing databases to be
     * renamed as well.
     */
    static final String SEQ_ID_ID = "AR_IdID";           // SEQ
    static final String SEQ_ECD_ID = "AR_EcdID";         // SEQ
    static final String SEQ_OP_ID = "AR_OpID";           // SEQ
    static final String SEQ_CS_ID = "AR_CsID";           // SEQ
    static final String SEQ_CS_ENTRY_ID = "AR_CSEntrID"; // SEQ
    static final String SEQ_ATD_ID = "AR_AtdID";         // SEQ
    static final String SEQ_PARAM_ID = "AR_ParamID";     // SEQ
    static final String SEQ_PARAM_TEMPL_ID = "AR_ParTempID";     // SEQ
    static final String SEQ_ICON_ID = "AR_IconID";     // SEQ
    static final String SEQ_ICON_DATA_ID = "AR_IcDaID"; // SEQ
    static final String SEQ_RESOURCE_ID = "AR_ResID"; // SEQ

    /**
     * Table names used by the queries; changing one requires the same change in the existing
     * schema.
     */
    static final String REVISION = "AR_Revisions";
    static final String BRANCH = "AR_Branches";
    static final String IDENTIFIER = "AR_Identifiers";
    static final String ECD = "AR_ECDs";
    static final String OPERATION = "AR_Operations";
    static final String CS = "AR_CSs";
    static final String CS_ENTRY = "AR_CSs_Entries";
    static final String ATD = "AR_ATDs";
    static final String PARAMETER = "AR_Parameters";
    static final String PARAMETER_TEMPLATE = "AR_ParameterTemplates";
    static final String RESOURCE = "AR_Resources";
    static final String ICON = "AR_Icons";
    static final String ICON_DATA = "AR_Icons_Data";
}
