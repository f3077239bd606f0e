// Stand-in for vcde's property collector callback on a deleted managed object.
package com.vmware.vsphere.vcde.vspheremgmt.propertycollector;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public interface DeleteListener {
   void objectDeleted(ManagedObjectReference moRef);
}
