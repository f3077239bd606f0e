// Stand-in for the VIM binding data object vim.CustomizationSpecItem (data only).
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.vm.customization.Specification;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class CustomizationSpecItem {
   private Specification spec;
}
