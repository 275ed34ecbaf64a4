/*
 * Maps a web-service field definition object to the matching FileroDataType by testing its runtime
 * type. There are twelve branches, covering boolean, integer, float, string, date, time,
 * timestamp, URL, stream, principal, reference and id generator. The checks run in the order shown
 * and the first match returns, so a class that is a subtype of more than one listed type gets the
 * earlier result. Any other subtype ends in an exception rather than a default type.
 */
package de.bellero.filero.datasource.ws.jaxws;

import com.torrovex.jaxws.BooleanDefinitionType;
import com.torrovex.jaxws.DateDefinitionType;
import com.torrovex.jaxws.FieldDefinitionType;
import com.torrovex.jaxws.FloatDefinitionType;
import com.torrovex.jaxws.IdGeneratorType;
import com.torrovex.jaxws.IntegerDefinitionType;
import com.torrovex.jaxws.PrincipalDefinitionType;
import com.torrovex.jaxws.ReferenceDefinitionType;
import com.torrovex.jaxws.StreamDefinitionType;
import com.torrovex.jaxws.StringDefinitionType;
import com.torrovex.jaxws.TimeDefinitionType;
import com.torrovex.jaxws.TimeStampDefinitionType;
import com.torrovex.jaxws.UrlDefinitionType;

import de.bellero.filero.datasource.FileroDataType;

class JaxWsDataTypeConversion
{

    public static FileroDataType<?> getDataType(final FieldDefinitionType field)
    {
        if (field instanceof BooleanDefinitionType)
            return FileroDataType.BOOLEAN;
        else if (field instanceof IntegerDefinitionType)
            return FileroDataType.INTEGER;
        else if (field instanceof FloatDefinitionType)
            return FileroDataType.FLOAT;
        else if (field instanceof StringDefinitionType)
            return FileroDataType.STRING;
        else if (field instanceof DateDefinitionType)
            return FileroDataType.DATE;
        else if (field instanceof TimeDefinitionType)
            return FileroDataType.TIME;
        else if (field instanceof TimeStampDefinitionType)
            return FileroDataType.TIMESTAMP;
        else if (field instanceof UrlDefinitionType)
            return FileroDataType.URL;
        else if (field instanceof StreamDefinitionType)
            return FileroDataType.STREAM;
        else if (field instanceof PrincipalDefinitionType)
            return FileroDataType.PRINCIPAL;
        else if (field instanceof ReferenceDefinitionType)
            return FileroDataType.REFERENCE;
        else if (field instanceof IdGeneratorType)
            return FileroDataType.ID_GENERATOR;
        // Reached by any unlisted subtype. A null field also ends up here, because every
        // instanceof test fails on null, and field.getClass() then throws a NullPointerException.
        throw new RuntimeException("FILERO field definition type " + field.getClass().getSimpleName() + " not yet implemented");
    }
}
