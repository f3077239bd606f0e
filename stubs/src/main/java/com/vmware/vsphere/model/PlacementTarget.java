// Stand-in for vSphere's resolved placement: the resource pool and host a VM goes to.
package com.vmware.vsphere.model;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class PlacementTarget {
   private final ManagedObjectReference resourcePoolRef;
   private final ManagedObjectReference hostRef;
}
