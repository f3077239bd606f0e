package com.vmware.vmtx.impl;

import com.vmware.vapi.std.errors.NotFound;
import com.vmware.vcde.util.ExceptionUtils;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.util.ActivityUtils;
import com.vmware.vmtx.VmTemplateService;
import com.vmware.vmtx.model.VmtxItemModel;

import java.net.URI;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This activity finds the existing VMTX item of a VM template, and returns the {@link VmtxItemModel}
 * if the item still exists. Otherwise it returns null.
 */
@TransientActivity
class FindVmtxItemActivity extends SimpleActivity<VmtxItemModel> {

    private static final Logger logger = LoggerFactory.getLogger(FindVmtxItemActivity.class);

    /**
     * Each phase ends by returning a call on PHASES; the call names the phase to run next.
     */
    private static final FindVmtxItemActivity PHASES = Phases.of(FindVmtxItemActivity.class);

    private static final String GET_VMTX_ITEM_ID_FUTURE = "get-vmtx-item-id-future";
    private static final String GET_VMTX_ITEM_FUTURE = "get-vmtx-item-future";

    @Autowired
    private VmTemplateService vmTemplateService;

    private URI vmtxId;
    private URI vmtxItemId;

    public FindVmtxItemActivity() {
    }

    public FindVmtxItemActivity(URI vmtxId) {
        // Generate an ActivityId for the activity and set it as parent activity id.
        super(ActivityUtils.generateId(), ActivityUtils.generateId());
        this.vmtxId = vmtxId;
    }

    @Override
    public Phase phaseBegin() {
        logger.debug("Start searching for the matching library item of VMTX template {}", vmtxId);
        // Find the existing VMTX item for the VM template, if exists.
        return findVmtxItemId();
    }

    private Phase findVmtxItemId() {
        Future<URI> future = vmTemplateService.findItemId(vmtxId);
        registerFuture(GET_VMTX_ITEM_ID_FUTURE, future);
        return PHASES.phaseGetLibraryItemIdResult();
    }

    /**
     * A failure of findItemId propagates unchecked. A null id is not an error: it means no item is
     * linked.
     */
    public Phase phaseGetLibraryItemIdResult() {
        vmtxItemId = getUncheckedFutureResult(GET_VMTX_ITEM_ID_FUTURE);
        if (vmtxItemId == null) {
            logger.warn("No VMTX item can be found for VM template {}.", vmtxId);
            // return null to indicate that there is no VMTX library item for this VM template.
            return finish((VmtxItemModel) null);
        }
        logger.debug("The linked VMTX item of VM template {} is {}", vmtxId, vmtxItemId);

        return getLibraryItem();
    }

    private Phase getLibraryItem() {
        Future<VmtxItemModel> future = vmTemplateService.getVmtxItem(vmtxItemId);
        registerFuture(GET_VMTX_ITEM_FUTURE, future);

        return PHASES.phaseGetLibraryItemResult();
    }

    public Phase phaseGetLibraryItemResult() {
        try {
            VmtxItemModel vmtxItem = getFutureResult(GET_VMTX_ITEM_FUTURE);
            // This check runs only when assertions are enabled. Otherwise a mismatching item is
            // returned as is.
            assert vmtxId.equals(vmtxItem.getVmtxId()) : "VMTX id doesn't match!";
            logger.trace("Got VMTX item {}: {}", vmtxItemId, vmtxItem);
            return finish(vmtxItem);
        } catch (ExecutionException e) {
            Throwable cause = ExceptionUtils.unwrap(e);
            // NotFound means an id was recorded but the item is gone. That case is reported the
            // same way as having no id (null). Any other error ends the activity with that error.
            if (cause instanceof NotFound) {
                // Linked library item is deleted. It means the VM template has no VMTX item
                // anymore.
                logger.warn("VMTX item {} is already deleted", vmtxItemId);
                return finish((VmtxItemModel) null);
            }
            logger.error("Unable to find VMTX item {}!", vmtxItemId, cause);
            return finish(cause);
        }

    }
}
