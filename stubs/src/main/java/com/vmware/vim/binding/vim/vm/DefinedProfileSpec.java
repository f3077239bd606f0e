// Stand-in for the VIM binding data object vim.vm.DefinedProfileSpec (data only).
package com.vmware.vim.binding.vim.vm;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DefinedProfileSpec extends ProfileSpec {
   private String profileId;
}
