package de.bellero.filero.datasource;

/**
 * A list of Filero status codes for interpreting {@link FileroException}s.
 * <p>
 * This list only contains a small portion of all Filero status codes, but they
 * might be useful when interpreting and preventing errors.
 */
@SuppressWarnings("javadoc")
public final class FileroStatusCodes
{
    private FileroStatusCodes() { }


    /**
     * The constant values must match the status codes Filero reports, so do not renumber them.
     * They are listed unsorted: 3001 comes after 3423.
     */
    public static final long OKAY                                     = 1;
    public static final long USER_NOT_FOUND                           = 1013;
    public static final long NAME_ALREADY_EXISTS                      = 1019;
    public static final long USER_NAME_ALREADY_EXISTS                 = 3421;
    public static final long GROUP_NAME_ALREADY_EXISTS                = 3423;
    public static final long OBJECT_IS_NULL                           = 3001;
    public static final long USER_GROUP_NOT_FOUND                     = 3422;
    public static final long ENTRY_NOT_FOUND                          = 3606;
    public static final long INVALID_ATTRIBUTE                        = 3802;
    public static final long RECORD_NOT_FOUND                         = 5002;
    public static final long ACCESS_DENIED                            = 5004;
    public static final long INVALID_TICKET                           = 5006;
    public static final long LOCK_ACQUISITION_FAILED                  = 5803;
    public static final long UNIQUE_CONSTRAINT_VIOLATION              = 5808;
    public static final long LICENSE_ERROR                            = 5915;
}
