// Stand-in for the vAPI provider interface com.vmware.vcenter.vm_template.LibraryItemsProvider (implemented methods only).
package com.vmware.vcenter.vm_template;

import com.vmware.vapi.bindings.server.AsyncContext;

public interface LibraryItemsProvider {

   void create(LibraryItemsTypes.CreateSpec spec, AsyncContext<String> asyncContext);

   void deploy(String templateLibraryItem, LibraryItemsTypes.DeploySpec spec,
         AsyncContext<String> asyncContext);

   void get(String templateLibraryItem, AsyncContext<LibraryItemsTypes.Info> asyncContext);
}
