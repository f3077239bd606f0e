// Stand-in for the VIM managed object vim.ClusterComputeResource.
package com.vmware.vim.binding.vim;

public interface ClusterComputeResource extends ComputeResource {
}
