// Stand-in for the VIM binding data object vim.ServiceLocator (data only).
package com.vmware.vim.binding.vim;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ServiceLocator {
   private String instanceUuid;
   private String url;
}
