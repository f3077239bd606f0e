// Stand-in for the PBM enum pbm.profile.ResourceTypeEnum.
package com.vmware.vim.binding.pbm.profile;

public enum ResourceTypeEnum {
   STORAGE
}
