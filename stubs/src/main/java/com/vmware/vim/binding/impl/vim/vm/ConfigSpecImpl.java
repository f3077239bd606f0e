// Stand-in for the VIM binding implementation class impl.vim.vm.ConfigSpecImpl (data only).
package com.vmware.vim.binding.impl.vim.vm;

import com.vmware.vim.binding.vim.vm.ConfigSpec;

public class ConfigSpecImpl extends ConfigSpec {
}
