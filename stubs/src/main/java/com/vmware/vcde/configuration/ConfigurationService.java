// Stand-in for vcde's configuration service: settings are read from system properties.
package com.vmware.vcde.configuration;

public class ConfigurationService {
   public int getInt(String key, int defaultValue) {
      return Integer.getInteger(key, defaultValue);
   }

   public boolean getBoolean(String key, boolean defaultValue) {
      String value = System.getProperty(key);
      return value == null ? defaultValue : Boolean.parseBoolean(value);
   }
}
