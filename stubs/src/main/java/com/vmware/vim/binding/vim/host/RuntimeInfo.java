// Stand-in for the VIM binding data object vim.host.RuntimeInfo (data only).
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vim.HostSystem;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RuntimeInfo {
   private HostSystem.ConnectionState connectionState;
   private HostSystem.PowerState powerState;
   private boolean inMaintenanceMode;
}
