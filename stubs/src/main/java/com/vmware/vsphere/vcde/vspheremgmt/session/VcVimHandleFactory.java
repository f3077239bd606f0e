// Stand-in for vcde's vCenter session pool: sessions of the solution user, or of a user by the
// act-as token issued for this vCenter.
package com.vmware.vsphere.vcde.vspheremgmt.session;

import com.vmware.vim.sso.client.SamlToken;

import java.net.ConnectException;

import standin.Vcenter;

public class VcVimHandleFactory {
   private final Vcenter vcenter;

   public VcVimHandleFactory(Vcenter vcenter) {
      this.vcenter = vcenter;
   }

   public VcVimHandle borrow() {
      return new VcVimHandle(vcenter);
   }

   public VcVimHandle borrowRaw(SamlToken token) {
      return borrowRaw(vcenter.getServerGuid(), token);
   }

   public VcVimHandle borrowRaw(String serverGuid, SamlToken token) {
      if (!vcenter.getServerGuid().equalsIgnoreCase(serverGuid) || token == null) {
         throw new RawSvcConnectionException("No session to vCenter " + serverGuid,
               new ConnectException("vCenter " + serverGuid + " is not reachable with this token"));
      }
      return new VcVimHandle(vcenter);
   }
}
