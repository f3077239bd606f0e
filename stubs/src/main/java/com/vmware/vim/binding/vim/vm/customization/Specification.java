// Stand-in for the VIM binding data object vim.vm.customization.Specification (data only).
package com.vmware.vim.binding.vim.vm.customization;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Specification {
   private String identity;
}
