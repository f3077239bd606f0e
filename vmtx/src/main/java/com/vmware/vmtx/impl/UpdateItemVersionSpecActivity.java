/*
 * Enriches an ItemVersionSpec with a VM template's identity and guest OS name, in two phases.
 * phaseBegin creates a VmActivityHelper and starts fetching the VM config for the managed object
 * reference resolved in the constructor. phaseGetConfigResult collects that ConfigInfo, adds
 * "vmtxTemplateId" and "guestOsDescription" metadata to the spec, and finishes with the same spec
 * object. The helper field is set only in phaseBegin, so the phases must run in that order.
 */
package com.vmware.vmtx.impl;

import com.vmware.cl.sessions.update.ItemVersionSpec;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.util.ActivityUtils;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vmtx.activities.VmActivityHelper;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@TransientActivity
class UpdateItemVersionSpecActivity extends SimpleActivity<ItemVersionSpec> {
  private static final Logger logger = LoggerFactory
      .getLogger(UpdateItemVersionSpecActivity.class);

  private static final UpdateItemVersionSpecActivity PHASES =
      Phases.of(UpdateItemVersionSpecActivity.class);

  @Autowired
  private VcVimHandleFactory vcVimHandleFactory;

  private URI vmtxId;
  private ManagedObjectReference vmtxRef;
  private ItemVersionSpec itemVersionSpec;

  private VmActivityHelper<ItemVersionSpec> activityHelper;


  /**
   * Spring constructor.
   */
  public UpdateItemVersionSpecActivity() {
  }

  public UpdateItemVersionSpecActivity(URI vmtxId, ItemVersionSpec itemVersionSpec) {
    super(ActivityUtils.generateId(), ActivityUtils.generateId());
    this.vmtxId = vmtxId;
    // The reference is resolved once, at construction, and reused by phaseBegin.
    this.vmtxRef = IdUtils.getMoRef(vmtxId);
    this.itemVersionSpec = itemVersionSpec;
  }

  public Phase phaseBegin() {
    // The helper is stored in a field so the next phase can call getConfigDone on the same helper
    // that started the fetch.
    activityHelper = new VmActivityHelper<>(this, vcVimHandleFactory);
    activityHelper.getConfigStart(vmtxRef);

    return PHASES.phaseGetConfigResult();
  }

  public Phase phaseGetConfigResult() {
    ConfigInfo vmConfig = activityHelper.getConfigDone();
    // This is enforced only with assertions enabled; it is a plain substring match of
    // IdUtils.getServerGuid() against the full ID string.
    assert vmtxId.toString().contains(IdUtils.getServerGuid()) :
        "VM template ID should have server guid";

    // The spec passed to the constructor is changed in place and then returned by finish, so the
    // caller's own object also holds these entries.
    itemVersionSpec.addItemMetadata("vmtxTemplateId", vmtxId.toString());
    itemVersionSpec.addItemMetadata("guestOsDescription", vmConfig.getGuestFullName());
    logger.debug("VMTX template {} has guest OS description {}.",
        vmtxId, vmConfig.getGuestFullName());

    return finish(itemVersionSpec);
  }
}
