// Stand-in for the VIM binding implementation class impl.vim.vm.device.VirtualDeviceSpecImpl (data only).
package com.vmware.vim.binding.impl.vim.vm.device;

import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;

public class VirtualDeviceSpecImpl extends VirtualDeviceSpec {
}
