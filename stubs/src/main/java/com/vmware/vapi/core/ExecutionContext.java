// Stand-in for the vAPI runtime class com.vmware.vapi.core.ExecutionContext.
package com.vmware.vapi.core;

import java.util.HashMap;
import java.util.Map;

public class ExecutionContext {

   private final ApplicationData applicationData;
   private final SecurityContext securityContext;

   public ExecutionContext(ApplicationData applicationData, SecurityContext securityContext) {
      this.applicationData = applicationData;
      this.securityContext = securityContext;
   }

   public ApplicationData retrieveApplicationData() {
      return applicationData;
   }

   public SecurityContext retrieveSecurityContext() {
      return securityContext;
   }

   public static class ApplicationData {

      private final Map<String, String> properties = new HashMap<>();

      public ApplicationData(Map<String, String> properties) {
         if (properties != null) {
            this.properties.putAll(properties);
         }
      }

      public String getProperty(String key) {
         return properties.get(key);
      }
   }

   public static class SecurityContext {

      private final Map<String, Object> properties = new HashMap<>();

      public SecurityContext(Map<String, Object> properties) {
         if (properties != null) {
            this.properties.putAll(properties);
         }
      }

      public Object getProperty(String key) {
         return properties.get(key);
      }
   }
}
