// Stand-in for the PBM binding data object pbm.profile.ResourceType (data only).
package com.vmware.vim.binding.pbm.profile;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ResourceType {
   private String resourceType;
}
