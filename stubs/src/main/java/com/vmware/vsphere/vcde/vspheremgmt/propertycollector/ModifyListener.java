// Stand-in for vcde's property collector callback on a changed property of a managed object.
package com.vmware.vsphere.vcde.vspheremgmt.propertycollector;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;

public interface ModifyListener {
   void objectModified(ManagedObjectReference moRef, String property, Object value,
         PropertyCollector.Change.Op op);
}
