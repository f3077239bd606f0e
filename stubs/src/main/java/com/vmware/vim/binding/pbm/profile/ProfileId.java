// Stand-in for the PBM binding data object pbm.profile.ProfileId (data only).
package com.vmware.vim.binding.pbm.profile;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ProfileId {
   private String uniqueId;
}
