/*
 * Holds an immutable description of one exported SOAP web service: its service type, simple name,
 * service interface, endpoint class and servlet name. Every field except servletName is checked to
 * be non-null on construction. Equality and hash code use only the first four fields, so two
 * records that differ only in servletName are equal.
 */
package de.bellero.adept2.base.communication.soap;

import de.bellero.adept2.base.service.ADEPT2Service;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.HashCalc;

/**
 * Internal class that collects all necessary information about an exported SOAP web service.
 */
class SoapExportInformation
{
   public final String                                 serviceType;

   public final String                                 simpleServiceName;

   public final Class<? extends ADEPT2Service>         serviceInterface;

   public final Class<?>                               endpointClass;

   /**
    * Null only when built through the deprecated four-argument constructor, because the public
    * five-argument constructor rejects null.
    */
   public final String                                 servletName;         // may be null

   /**
    * @deprecated Use
    * {@link #SoapExportInformation(String, String, Class, Class, String)} instead.
    */
   @Deprecated
   public SoapExportInformation
         (
            String serviceType,
            String simpleServiceName,
            Class<? extends ADEPT2Service> serviceInterface,
            Class<?> endpointClass
         )
   {
      // Passes a null servletName without any check, which the five-argument public constructor
      // would refuse.
      this(serviceType, simpleServiceName, serviceInterface, endpointClass, null, null);
   }

   public SoapExportInformation
         (
            String serviceType,
            String simpleServiceName,
            Class<? extends ADEPT2Service> serviceInterface,
            Class<?> endpointClass,
            String servletName
         )
   {
      // The null check sits here, not in the private constructor, so the deprecated path can still
      // pass null.
      this(serviceType, simpleServiceName, serviceInterface, endpointClass, ArgChecks.notNull(servletName, "servletName"), null);
   }
   
   /**
    * The unused last parameter gives this constructor a signature different from the public
    * five-argument one. Without it, both would have the same parameter types and the class would
    * not compile.
    */
   private SoapExportInformation
         (
            String serviceType,
            String simpleServiceName,
            Class<? extends ADEPT2Service> serviceInterface,
            Class<?> endpointClass,
            String servletName,
            Object dummy
         )
   {
      super();

      ArgChecks.notNull(serviceType, "serviceType");
      ArgChecks.notNull(simpleServiceName, "simpleServiceName");
      ArgChecks.notNull(serviceInterface, "serviceInterface");
      ArgChecks.notNull(endpointClass, "endpointClass");

      this.serviceType = serviceType;
      this.simpleServiceName = simpleServiceName;
      this.serviceInterface = serviceInterface;
      this.endpointClass = endpointClass;
      this.servletName = servletName;
   }

   /**
    * Feeds the same four fields that equals compares, so equal objects get equal hash codes;
    * servletName is left out on both sides.
    */
   @Override
   public int hashCode()
   {
      HashCalc hash = new HashCalc(SoapExportInformation.class);

      hash.feed(this.serviceType);
      hash.feed(this.simpleServiceName);
      hash.feed(this.serviceInterface);
      hash.feed(this.endpointClass);

      return hash.hashCode();
   }

   @Override
   public boolean equals(Object other)
   {
      boolean ret;

      ret = other instanceof SoapExportInformation;
      if (ret)
      {
         SoapExportInformation expInf;
         expInf = (SoapExportInformation) other;
         
         // Each comparison is and-ed into ret, so a single mismatching field makes the result
         // false.
         ret &= this.serviceType == null ? expInf.serviceType == null : this.serviceType.equals(expInf.serviceType);
         ret &= this.simpleServiceName == null ? expInf.simpleServiceName == null : this.simpleServiceName.equals(expInf.simpleServiceName);
         ret &= this.serviceInterface == null ? expInf.serviceInterface == null : this.serviceInterface.equals(expInf.serviceInterface);
         ret &= this.endpointClass == null ? expInf.endpointClass == null : this.endpointClass.equals(expInf.endpointClass);
      }

      return ret;
   }

}
