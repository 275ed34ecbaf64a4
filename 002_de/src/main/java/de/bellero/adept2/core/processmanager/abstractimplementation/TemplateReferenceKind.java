package de.bellero.adept2.core.processmanager.abstractimplementation;

/** Enum for distinguishing referenced, forked and embedded process templates. */
public enum TemplateReferenceKind
{
    /** Constant for referenced templates. */
    REFERENCED( 1 ),

    /** Constant for forked templates. */
    FORKED( 2 ),

    /** Constant for embedded instances. */
    EMBEDDED( 4 );

    /**
     * Each constant has a distinct single bit (1, 2, 4), so masks can be OR-combined. For example,
     * REFERENCED together with EMBEDDED gives 5.
     */
    private int mask;


    private TemplateReferenceKind( int mask )
    {
        this.mask = mask;
    }


    /**
     * Get the associated mask.
     * 
     * @return the mask for this kind of reference
     */
    public int getMask()
    {
        return mask;
    }
}
