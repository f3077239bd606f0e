// Stand-in for the VIM binding data object vim.vm.DefaultProfileSpec (data only).
package com.vmware.vim.binding.vim.vm;

public class DefaultProfileSpec extends ProfileSpec {
}
