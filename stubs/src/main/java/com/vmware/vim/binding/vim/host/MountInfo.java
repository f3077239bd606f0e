// Stand-in for the VIM binding data object vim.host.MountInfo (data only).
package com.vmware.vim.binding.vim.host;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class MountInfo {
   private Boolean accessible;
}
