/*
 * Runs three steps strictly in order, each as a future read in the next phase. It updates the item
 * version spec through UpdateItemVersionSpecActivity, builds the template's FileVersionSpec
 * through CreateFileVersionSpecActivity, then hands both specs to the update session manager for
 * the item. Only after manageFiles completes does it start monitoring the VM template. The item
 * version spec passed to manageFiles is the one given to the constructor; the update activity's
 * result is read only to wait for it.
 */
package com.vmware.vmtx.impl;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.sessions.update.FileVersionSpec;
import com.vmware.cl.sessions.update.ItemVersionSpec;
import com.vmware.cl.sessions.update.UpdateSessionManager;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vcloud.activity.toolkit.util.ActivityUtils;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vmtx.monitor.VmTemplateMonitor;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.net.URI;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This activity establishes the linkage between a library item and a VM template by updating
 * item version spec of the library item and uploading file version spec of the VM template.
 */
@TransientActivity
class LinkVmtxItemActivity extends SimpleActivity<Void> {

    private static final Logger logger = LoggerFactory.getLogger(LinkVmtxItemActivity.class);

    private static final LinkVmtxItemActivity PHASES = Phases.of(LinkVmtxItemActivity.class);

    private static final String UPDATE_ITEM_VERSION_SPEC_FUTURE = "update-item-version-spec-future";
    private static final String CREATE_FILE_VERSION_SPEC_FUTURE = "create-file-version-spec-future";
    private static final String MANAGE_FILES_FUTURE = "manage-files-future";

    @Autowired
    private SimpleActivityExecutor activityExecutor;

    @Autowired
    private UpdateSessionManager updateSessionManager;

    @Autowired
    private VmTemplateMonitor vmTemplateMonitor;

    private URI itemId;
    private URI vmtxId;
    private ManagedObjectReference vmtxRef;

    /**
     * Passed both to the update activity and to manageFiles.
     */
    private ItemVersionSpec itemVersionSpec;

    public LinkVmtxItemActivity() {
    }

    public LinkVmtxItemActivity(URI itemId, URI vmtxId, ItemVersionSpec itemVersionSpec) {
        // Generate an ActivityId for the activity and set it as parent activity id.
        super(ActivityUtils.generateId(), ActivityUtils.generateId().toString());
        this.itemId = itemId;
        this.vmtxId = vmtxId;
        // The managed object reference is derived from the VMTX id for the monitor that is started
        // at the end.
        this.vmtxRef = IdUtils.getMoRef(vmtxId);
        this.itemVersionSpec = itemVersionSpec;
    }


    @Override
    public Phase phaseBegin() {
        UpdateItemVersionSpecActivity activity = new UpdateItemVersionSpecActivity(vmtxId, itemVersionSpec);
        ListenableFuture<ItemVersionSpec> future = activityExecutor.submit(activity);
        registerFuture(UPDATE_ITEM_VERSION_SPEC_FUTURE, future);

        return PHASES.phaseUpdateItemVersionSpecResult();
    }

    public Phase phaseUpdateItemVersionSpecResult() {
        // The returned spec is discarded; this call only waits for the update to complete before
        // the file spec is built.
        getUncheckedFutureResult(UPDATE_ITEM_VERSION_SPEC_FUTURE);

        CreateFileVersionSpecActivity activity = new CreateFileVersionSpecActivity(vmtxId);
        ListenableFuture<FileVersionSpec> future = activityExecutor.submit(activity);
        registerFuture(CREATE_FILE_VERSION_SPEC_FUTURE, future);

        return PHASES.phaseCreateFileVersionSpecResult();
    }

    public Phase phaseCreateFileVersionSpecResult() {
        FileVersionSpec fileVersionSpec = getUncheckedFutureResult(CREATE_FILE_VERSION_SPEC_FUTURE);

        // Combines the constructor's item version spec with the freshly built file spec for the
        // item identified by itemId.
        Future<Void> manageFilesFuture = updateSessionManager.manageFiles(itemId, itemVersionSpec, fileVersionSpec);
        registerFuture(MANAGE_FILES_FUTURE, manageFilesFuture);

        return PHASES.phaseManageFilesResult();
    }

    public Phase phaseManageFilesResult() {
        getUncheckedFutureResult(MANAGE_FILES_FUTURE);
        logger.debug("VMTX item {} is linked to VM template {}", itemId, vmtxId);

        // Placed after manageFiles, so monitoring begins only once the file specs have been handed
        // over for the item.
        vmTemplateMonitor.startMonitor(vmtxRef);

        // Finishes with no value, since the activity's result type is Void.
        return finish();
    }
}
