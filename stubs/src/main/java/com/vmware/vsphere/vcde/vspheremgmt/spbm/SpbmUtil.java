// Stand-in for vcde's SPBM helper: the profile manager of an SPBM session.
package com.vmware.vsphere.vcde.vspheremgmt.spbm;

import com.vmware.vim.binding.pbm.profile.ProfileManager;

public class SpbmUtil {
   public ProfileManager getProfileManager(SpbmHandle handle) {
      return handle.vcenter.view(ProfileManager.class, handle.vcenter.getProfileManager());
   }
}
