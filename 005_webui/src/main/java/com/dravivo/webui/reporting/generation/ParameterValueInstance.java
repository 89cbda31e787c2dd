/*
 * Pairs a parameter definition with the value supplied for it, so the name and type travel with
 * the value.
 */
package com.dravivo.webui.reporting.generation;

import com.dravivo.webui.reporting.register.ParameterInfo;

/**
 * Holder class for associating an actual parameter value with its parameter definition.
 */
public class ParameterValueInstance
{
   private ParameterInfo parameterInfo;
   private Object value;

   public ParameterValueInstance(ParameterInfo parameterInfo, Object value)
   {
      this.parameterInfo = parameterInfo;
      this.value = value;
   }

   /**
    * The name is read from the definition on every call, so a null definition makes this throw
    * NullPointerException.
    */
   public final String getName()
   {
      return parameterInfo.getName();
   }

   public final ParameterInfo getParameterInfo()
   {
      return parameterInfo;
   }

   public final Object getValue()
   {
      return value;
   }
}
