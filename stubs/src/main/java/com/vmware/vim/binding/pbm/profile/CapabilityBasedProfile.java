// Stand-in for the PBM binding data object pbm.profile.CapabilityBasedProfile (data only).
package com.vmware.vim.binding.pbm.profile;

public class CapabilityBasedProfile {

   public enum ProfileCategoryEnum {
      REQUIREMENT, RESOURCE, DATA_SERVICE_POLICY
   }
}
