// Stand-in for the PBM managed object pbm.profile.ProfileManager.
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.vmomi.core.impl.BlockingFuture;

public interface ProfileManager {

   void queryProfile(ResourceType resourceType, String profileCategory,
         BlockingFuture<ProfileId[]> result);
}
