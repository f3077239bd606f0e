/*
 * Finds the folder that holds a VM or vApp by asking vCenter for its parent folder. If there is
 * none, it moves up to the parent vApp and asks again. findParentFolder and
 * phaseGetParentVappResult alternate, each registering a future that the next phase reads, until a
 * non-null folder is returned as the result. For example, a VM with no parent folder leads to its
 * vApp A; if A has no parent folder, the search moves to A's parent vApp B, and B's folder F
 * becomes the result.
 */
package com.vmware.vmtx.activities;

import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.util.ActivityUtils;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Finds the 'Parent Folder' of the provided VM or vApp
 * 1. Get parent folder if available.
 * 2. If not available then get vApp.
 * 3. Get parent folder of the vApp.
 */
@TransientActivity
public class FindParentFolderActivity extends SimpleActivity<ManagedObjectReference> {
   private static final Logger logger = LoggerFactory.getLogger(FindParentFolderActivity.class);
   private static final FindParentFolderActivity PHASES = Phases.of(FindParentFolderActivity.class);

   /**
    * Keys for the two lookups. Each loop round registers under the same key again.
    */
   private static final String GET_PARENT_FOLDER_FUTURE = "get-parent-folder-future";
   private static final String GET_PARENT_VAPP_FUTURE = "get-parent-vapp-future";

   @Autowired
   private VcVimHandleFactory vcVimHandleFactory;

   /**
    * The starting object, expected to be of type VM or VirtualApp; these are the only types the
    * lookups handle.
    */
   private ManagedObjectReference vmRef;

   public FindParentFolderActivity(ManagedObjectReference vmRef) {
      // Both identifiers passed to the superclass are freshly generated.
      super(ActivityUtils.generateId(), ActivityUtils.generateId());
      this.vmRef = vmRef;
   }

   @Override
   public Phase phaseBegin() {
      return findParentFolder(this.vmRef);
   }

   @SneakyThrows
   private Phase findParentFolder(ManagedObjectReference moRef) {
      // The handle is borrowed only to issue the asynchronous call and is closed before the next
      // phase reads the result.
      try (VcVimHandle vimHandle = vcVimHandleFactory.borrow()) {
         BlockingFuture<ManagedObjectReference> parentFolderRef = new BlockingFuture<>();
         // VMs and vApps expose their folder through different properties: getParent for a VM and
         // getParentFolder for a vApp.
         if (IdUtils.Types.VM.type.equals(moRef.getType())) {
            VirtualMachine virtualMachine = vimHandle.getManagedObject(VirtualMachine.class, moRef);
            virtualMachine.getParent(parentFolderRef);
         } else if (IdUtils.Types.VIRTUAL_APP.type.equals(moRef.getType())) {
            VirtualApp vApp = vimHandle.getManagedObject(VirtualApp.class, moRef);
            vApp.getParentFolder(parentFolderRef);
         }
         registerFuture(GET_PARENT_FOLDER_FUTURE, parentFolderRef);
         return PHASES.phaseFindParentFolderResult(moRef);
      }
   }

   public Phase phaseFindParentFolderResult(ManagedObjectReference moRef) {
      ManagedObjectReference srcFolderRef = getUncheckedFutureResult(GET_PARENT_FOLDER_FUTURE);

      // A null parent is taken to mean the object sits inside a vApp, so the search moves to the
      // parent vApp.
      if (srcFolderRef != null) {
         // This type check runs only when the JVM has assertions enabled.
         assert IdUtils.Types.FOLDER.type.equals(srcFolderRef.getType());
         logger.debug("Got source VM folder {} for VM/vApp {}", srcFolderRef, moRef);
         return finish(srcFolderRef);
      }

      logger.debug("No parent folder is available for {}, getting the parent vapp...", moRef);
      return getParentVapp(moRef);
   }

   @SneakyThrows
   private Phase getParentVapp(ManagedObjectReference moRef) {
      try (VcVimHandle vimHandle = vcVimHandleFactory.borrow()) {
         BlockingFuture<ManagedObjectReference> parentVappRef = new BlockingFuture<>();
         if (IdUtils.Types.VM.type.equals(moRef.getType())) {
            VirtualMachine virtualMachine = vimHandle.getManagedObject(VirtualMachine.class, moRef);
            // A VM and a vApp both expose their containing vApp through getParentVApp.
            virtualMachine.getParentVApp(parentVappRef);
         } else if (IdUtils.Types.VIRTUAL_APP.type.equals(moRef.getType())) {
            VirtualApp vApp = vimHandle.getManagedObject(VirtualApp.class, moRef);
            vApp.getParentVApp(parentVappRef);
         }
         registerFuture(GET_PARENT_VAPP_FUTURE, parentVappRef);
         return PHASES.phaseGetParentVappResult(moRef);
      }
   }

   public Phase phaseGetParentVappResult(ManagedObjectReference moRef) {
      ManagedObjectReference parentVApp = getUncheckedFutureResult(GET_PARENT_VAPP_FUTURE);
      // The parent vApp is searched for its own folder in the same way, which repeats once for
      // each level of vApp nesting.
      assert IdUtils.Types.VIRTUAL_APP.type.equals(parentVApp.getType());
      logger.debug("Got source VM parent vApp {} for VM/vApp {}", parentVApp, moRef);
      return findParentFolder(parentVApp);
   }
}
