/*
 * Turns an afCallbackHandlerData element into one of several authentication callback handlers,
 * choosing the handler type from which child values are present. unmarshalAfCallbackHandler first
 * collects userName, orgPositionIds, password, appName and userSessionId from the child elements.
 * It then applies a fixed precedence: a password wins over everything, then appName, then a bare
 * name, then a non-empty orgPositionIds list. Combinations that fit none of these are logged
 * through the caller's logger and yield null, with paramCombination supplying the log text.
 */
package de.bellero.adept2.xml1.base.security;

import de.bellero.adept2.base.security.AFCallbackHandler;
import de.bellero.adept2.base.security.callbackhandler.NameAppNameHandler;
import de.bellero.adept2.base.security.callbackhandler.NameHandler;
import de.bellero.adept2.base.security.callbackhandler.NameOrgPosSesIDAppNameHandler;
import de.bellero.adept2.base.security.callbackhandler.NamePasswordHandler;
import de.bellero.adept2.base.security.callbackhandler.PasswordHandler;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.util.xml.XMLHelperTools;
import de.bellero.adept2.xml1.base.sessionmanagement.SMUnmarshaller;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Deserialization methods for objects from the package
 * de.bellero.adept2.base.security
 * 
 */
public class SecUnmarshaller
{
    /**
     * Returns a description of which parameters are set (all may be null)
     * 
     * @param userName
     * @param orgPositionIds
     * @param password
     * @param appName
     * @param userSessionId
     * @return a description of which parameters are set
     */
    protected static String paramCombination(String userName, List<QualifiedAgent> orgPositionIds, String password, String appName, String userSessionId)
    {
        // Reports only whether each value is present, never the value itself, so a password never
        // reaches the log. With only userName and password set the result is "userName set,
        // orgPositionIds not set, password set, appName not set, userSessionId not set".
        StringBuilder ret = new StringBuilder();

        if (null == userName)
        {
            ret.append("userName not set, ");
        }
        else
        {
            ret.append("userName set, ");
        }
        if (null == orgPositionIds)
        {
            ret.append("orgPositionIds not set, ");
        }
        else if (0 >= orgPositionIds.size())
        {
            // An empty list is told apart from a missing one because the unmarshaller treats them
            // differently: only a non-empty list can yield a handler.
            ret.append("empty list of orgPositionIds provided, ");
        }
        else
        {
            ret.append("list of orgPositionIds provided, ");
        }
        if (null == password)
        {
            ret.append("password not set, ");
        }
        else
        {
            ret.append("password set, ");
        }
        if (null == appName)
        {
            ret.append("appName not set, ");
        }
        else
        {
            ret.append("appName set, ");
        }
        if (null == userSessionId)
        {
            ret.append("userSessionId not set");
        }
        else
        {
            ret.append("userSessionId set");
        }

        return ret.toString();
    }

    /**
     * Generic unmarshaller method for {@link AFCallbackHandler}.
     * 
     * @param node
     *            the unmarshalled node of the DOM that will be converted into
     *            an object of the type returned by this method.
     * @param logger
     *            the {@link Logger} to write debug messages to
     * @return the unmarshalled instance
     */
    public static AFCallbackHandler unmarshalAfCallbackHandler(Node node, Logger logger)
    {
        // All values start as null so that an absent child element reads as not set in the
        // selection below.
        String userName = null;
        List<QualifiedAgent> orgPositionIds = null;
        String password = null;
        String appName = null;
        String userSessionId = null;

        // A node with any other tag yields null without logging.
        if (XMLHelperTools.hasTagName(node, "afCallbackHandlerData"))
        {
            // Unknown child elements are skipped; when a tag repeats, the later element overwrites
            // the earlier value.
            for (Element child = XMLHelperTools.getElement(node.getFirstChild()); child != null; child = XMLHelperTools.nextElement(child))
            {
                if (XMLHelperTools.hasTagName(child, new String[] {"userName"}))
                {
                    userName = child.getTextContent();
                }
                else if (XMLHelperTools.hasTagName(child, new String[] {"orgPositionIds"}))
                {
                    orgPositionIds = SMUnmarshaller.unmarshalQualifiedAgentList(child);
                }
                else if (XMLHelperTools.hasTagName(child, new String[] {"password"}))
                {
                    password = child.getTextContent();
                }
                else if (XMLHelperTools.hasTagName(child, new String[] {"appName"}))
                {
                    appName = child.getTextContent();
                }
                else if (XMLHelperTools.hasTagName(child, new String[] {"userSessionId"}))
                {
                    userSessionId = child.getTextContent();
                }

            }

            // Without a user name only two cases yield a handler: a password alone, or a non-empty
            // orgPositionIds list, which falls through to the check after this block.
            if (null == userName)
            {
                if (null != password)
                {
                    // Extra values beside the password are not an error; they are dropped and only
                    // reported at INFO level.
                    if ((null != orgPositionIds) || (null != appName) || (null != userSessionId))
                    {
                        // The isLoggable check avoids building the description string when the
                        // level is off.
                        if (logger.isLoggable(Level.INFO))
                        {
                            String msg = "Invalid combination for AFCallbackHandlerData: %s. Using only password from AFCallbackHandlerData.";
                            msg = String.format(msg, paramCombination(userName, orgPositionIds, password, appName, userSessionId));
                            logger.info(msg);
                        }
                    }
                    return new PasswordHandler(password);
                }
                else if ((null != orgPositionIds) && (0 < orgPositionIds.size()))
                {
                    // ok, next step in code
                }
                else
                {
                    // With neither a password nor usable org positions, for example only appName
                    // set or an empty orgPositionIds list, the data ends here with a warning and
                    // null.
                    if (logger.isLoggable(Level.WARNING))
                    {
                        String msg = "Invalid combination for AFCallbackHandlerData: %s. Ignoring AFCallbackHandlerData";
                        msg = String.format(msg, paramCombination(userName, orgPositionIds, password, appName, userSessionId));
                        logger.warning(msg);
                    }
                    return null;
                }
            }
            else
            {
                // With a user name the checks run in a fixed order: password first, then appName,
                // then the name alone; orgPositionIds and userSessionId are dropped once a
                // password (with an INFO entry) or an appName (without one) is present.
                if (null != password)
                {
                    if ((null != orgPositionIds) || (null != appName) || (null != userSessionId))
                    {
                        if (logger.isLoggable(Level.INFO))
                        {
                            String msg = "Invalid combination for AFCallbackHandlerData: %s. Using only password from AFCallbackHandlerData.";
                            msg = String.format(msg, paramCombination(userName, orgPositionIds, password, appName, userSessionId));
                            logger.info(msg);
                        }
                    }
                    return new NamePasswordHandler(userName, password);
                }
                else if (null != appName)
                {
                    return new NameAppNameHandler(userName, appName);
                }
                else if ((null == orgPositionIds) && (null == userSessionId))
                {
                    // Only reached when no value besides the name was given; otherwise control
                    // falls through to the org position check.
                    return new NameHandler(userName);
                }
            }

            // Reached with no password; appName can only be non-null here when userName is null,
            // since a set name plus appName already returned above.
            if ((null != orgPositionIds) && (0 < orgPositionIds.size()))
            {
                if (null != userName)
                {
                    return new NameOrgPosSesIDAppNameHandler(userName, orgPositionIds, appName, userSessionId);
                }
                else
                {
                    return new NameOrgPosSesIDAppNameHandler(orgPositionIds, appName, userSessionId);
                }
            }

            // Trace: userName "u" with an empty orgPositionIds list fails the NameHandler test
            // because the list is not null, fails the size check above and lands here, as does
            // userName with only userSessionId.
            if (logger.isLoggable(Level.WARNING))
            {
                String msg = "Invalid combination for AFCallbackHandlerData: %s. Ignoring AFCallbackHandlerData";
                msg = String.format(msg, paramCombination(userName, orgPositionIds, password, appName, userSessionId));
                logger.warning(msg);
            }
        }

        return null;
    }
}
