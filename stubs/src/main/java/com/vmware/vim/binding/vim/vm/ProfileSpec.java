// Stand-in for the VIM binding data object vim.vm.ProfileSpec (data only).
package com.vmware.vim.binding.vim.vm;

public class ProfileSpec {
}
