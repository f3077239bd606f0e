// Stand-in for vcde's feature manager: a feature is on unless the setting
// "feature.<NAME>" turns it off.
package com.vmware.vcde.featuremanager;

import com.vmware.vcde.configuration.ConfigurationService;

public class FeatureManager {
   private final ConfigurationService configurationService;

   public FeatureManager(ConfigurationService configurationService) {
      this.configurationService = configurationService;
   }

   public boolean isEnabled(Feature feature) {
      return configurationService.getBoolean("feature." + feature.name(), true);
   }
}
