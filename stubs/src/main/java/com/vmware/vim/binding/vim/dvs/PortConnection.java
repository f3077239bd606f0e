// Stand-in for the VIM binding data object vim.dvs.PortConnection (data only).
package com.vmware.vim.binding.vim.dvs;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PortConnection {
   private String switchUuid;
   private String portgroupKey;
}
