/*
 * Adapts a web-service user definition to the FileroUser interface by forwarding each accessor to
 * the wrapped object, so the wrapper keeps no state of its own. Code in the same package builds a
 * wrapper around a received definition and can take the same definition back through getWsUserDef
 * once it has been edited. Flags that the definition may leave unset are read as false. isNew and
 * toString are worked out from the stored id and login name.
 */
package de.bellero.filero.datasource.ws.jaxws;

import com.torrovex.jaxws.UserDefType;

import de.bellero.filero.datasource.FileroUser;
import de.bellero.filero.datasource.util.ArgChecks;

/**
 * User backed by a JAX-WS user definition; all fields are read from and written to that object.
 */
public class JaxWsFileroUser implements FileroUser
{

	private static final long serialVersionUID = 3895721360914406128L;

	/**
	 * The wrapper keeps no copy of this object, so two wrappers over the same definition see each
	 * other's changes.
	 */
	private final UserDefType wsUserDef;

	JaxWsFileroUser( UserDefType wsUserDef )
	{
		// The methods below dereference this field with no null checks of their own, so they rely
		// on the argument check made here.
		this.wsUserDef = ArgChecks.notNull( wsUserDef, "wsUserDef" );
	}

	/**
	 * Returns the same reference the wrapper writes to, so every change made through the setters
	 * is already in it.
	 */
	UserDefType getWsUserDef()
	{
		return this.wsUserDef;
	}

	@Override
	public long getId()
	{
		return this.wsUserDef.getId();
	}

	/**
	 * Writes straight into the definition; once a positive id is set, isNew turns false.
	 */
	protected void setId( long id )
	{
		this.wsUserDef.setId( id );
	}

	@Override
	public boolean isNew()
	{
		// Ids of zero or below mean the user has not been stored yet.
		return getId() <= 0;
	}

	@Override
	public String getUserName()
	{
		return this.wsUserDef.getLoginname();
	}

	@Override
	public void setUserName( String userName )
	{
		this.wsUserDef.setLoginname( userName );
	}

	@Override
	public boolean isDeleted()
	{
		// Boolean.TRUE.equals is true only for a true value and false for both false and null, so
		// an unset flag reads as not deleted and cannot fail on unboxing.
		return Boolean.TRUE.equals( this.wsUserDef.isDeleted() );
	}

	@Override
	public void setDeleted( boolean deleted )
	{
		this.wsUserDef.setDeleted( deleted );
	}

	@Override
	public boolean isDisabled()
	{
		// Same null-as-false reading as isDeleted.
		return Boolean.TRUE.equals( this.wsUserDef.isDisabled() );
	}

	@Override
	public void setDisabled( boolean disabled )
	{
		this.wsUserDef.setDisabled( disabled );
	}

	@Override
	public boolean isImpersonationAllowed()
	{
		// Same null-as-false reading as isDeleted, so impersonation counts as refused unless the
		// flag is explicitly true.
		return Boolean.TRUE.equals( this.wsUserDef.isImpersonateAllowed() );
	}

	@Override
	public void setImpersonationAllowed( boolean allowImpersonation )
	{
		this.wsUserDef.setImpersonateAllowed( allowImpersonation );
	}

	@Override
	public String getPassword()
	{
		return this.wsUserDef.getPassword();
	}

	@Override
	public void setPassword( String password )
	{
		this.wsUserDef.setPassword( password );
	}

	@Override
	public String getFirstName()
	{
		return this.wsUserDef.getFirstName();
	}

	@Override
	public void setFirstName( String firstName )
	{
		this.wsUserDef.setFirstName( firstName );
	}

	@Override
	public String getLastName()
	{
		return this.wsUserDef.getLastName();
	}

	@Override
	public void setLastName( String lastName )
	{
		this.wsUserDef.setLastName( lastName );
	}

	@Override
	public String getPhoneBusiness()
	{
		return this.wsUserDef.getBusinessPhone();
	}

	@Override
	public void setPhoneBusiness( String businessPhone )
	{
		this.wsUserDef.setBusinessPhone( businessPhone );
	}

	@Override
	public String getPhoneMobile()
	{
		return this.wsUserDef.getMobilePhone();
	}

	@Override
	public void setPhoneMobile( String mobilePhone )
	{
		this.wsUserDef.setMobilePhone( mobilePhone );
	}

	@Override
	public String getEmail()
	{
		return this.wsUserDef.getEmail();
	}

	@Override
	public void setEmail( String email )
	{
		this.wsUserDef.setEmail( email );
	}

	@Override
	public String getOffice()
	{
		return this.wsUserDef.getOffice();
	}

	@Override
	public void setOffice( String office )
	{
		this.wsUserDef.setOffice( office );
	}

	@Override
	public String getCountry()
	{
		return this.wsUserDef.getCountry();
	}

	@Override
	public void setCountry( String country )
	{
		this.wsUserDef.setCountry( country );
	}

	@Override
	public String getFloor()
	{
		return this.wsUserDef.getFloor();
	}

	@Override
	public void setFloor( String floor )
	{
		this.wsUserDef.setFloor( floor );
	}

	@Override
	public String getRoom()
	{
		// The room is stored in the definition's room-number field.
		return this.wsUserDef.getRoomNumber();
	}

	@Override
	public void setRoom( String room )
	{
		this.wsUserDef.setRoomNumber( room );
	}

	@Override
	public boolean isFieldSearchDisabled()
	{
		// Same null-as-false reading as isDeleted.
		return Boolean.TRUE.equals( this.wsUserDef.isFieldSearchDisabled() );
	}

	@Override
	public void setFieldSearchDisabled( boolean fieldSearchDisabled )
	{
		this.wsUserDef.setFieldSearchDisabled( fieldSearchDisabled );
	}

	@Override
	public String toString()
	{
		// Shows only the id and login name, for example FileroUser[id=42, name=admin], so the
		// password and contact fields never appear in logs.
		return String.format( "FileroUser[id=%d, name=%s]", getId(), getUserName() );
	}
}
