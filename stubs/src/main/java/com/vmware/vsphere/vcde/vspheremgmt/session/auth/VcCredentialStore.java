// Stand-in for vcde's credential store: locates a vCenter by guid for a cross-vCenter clone.
package com.vmware.vsphere.vcde.vspheremgmt.session.auth;

import com.vmware.vim.binding.vim.ServiceLocator;
import com.vmware.vim.sso.client.SamlToken;

public class VcCredentialStore {
   public ServiceLocator getServiceLocator(String serverGuid, SamlToken token) {
      ServiceLocator locator = new ServiceLocator();
      locator.setInstanceUuid(serverGuid);
      locator.setUrl("https://" + serverGuid + "/sdk");
      return locator;
   }
}
