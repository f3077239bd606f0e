/*
 * Builds the FileVersionSpec for a VM template as a chain of asynchronous phases. It fetches the
 * VM's storage profile, then its config to learn the datastore URLs, then its extended file
 * layout, and finally resolves each file's datastore through a child activity. Each phase
 * registers a future under a string key and names the next phase, which reads the future back
 * under the same key. Results are carried forward in the fields profileConfigInfo and
 * datastoreUrlPairs, and both must be filled before phaseGetFileLayoutResult builds the file list.
 * A failed storage profile query finishes the activity with the underlying cause.
 */
package com.vmware.vmtx.impl;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.cl.sessions.update.FileVersionSpec;
import com.vmware.cl.sessions.update.ManageableFile;
import com.vmware.vcloud.activity.TransientActivity;
import com.vmware.vcloud.activity.toolkit.simple.Phase;
import com.vmware.vcloud.activity.toolkit.simple.Phases;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vcloud.activity.toolkit.util.ActivityUtils;
import com.vmware.vdcs.storagefabric.api.ProfileConfigInfo;
import com.vmware.vdcs.storagefabric.api.StorageVirtualMachineService;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.FileLayoutEx;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vmtx.activities.ResolveFileDatastoreActivity;
import com.vmware.vmtx.utils.FileLayoutNameResolver;
import com.vmware.vmtx.utils.FileStoragePolicyResolver;
import com.vmware.vmtx.utils.VmtxItemFileFilter;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandle;
import com.vmware.vsphere.vcde.vspheremgmt.session.VcVimHandleFactory;
import com.vmware.vsphere.vcde.vspheremgmt.util.IdUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This activity creates the content {@code FileVersionSpec} for the VMTX item for a VM template,
 * which specifies the file uris and the storage policy of each file.
 */
@TransientActivity
class CreateFileVersionSpecActivity extends SimpleActivity<FileVersionSpec> {

    private static final Logger logger = LoggerFactory.getLogger(CreateFileVersionSpecActivity.class);

    /**
     * Used only to name the next phase in each return statement, so no phase method is called
     * directly.
     */
    private static final CreateFileVersionSpecActivity PHASES = Phases.of(CreateFileVersionSpecActivity.class);

    /**
     * Each key ties a registered future to the phase that reads it, so registering and reading
     * must use the same constant.
     */
    private static final String GET_VM_CONFIG_FUTURE = "get-vm-config-future";
    private static final String GET_VM_STORAGE_PROFILE_FUTURE = "get-vm-storage-profile-future";
    private static final String GET_FILE_LAYOUT_FUTURE = "get-file-layout-future";
    private static final String RESOLVE_FILE_DATASTORE_FUTURE = "resolve-file-datastore-future";

    @Autowired
    private SimpleActivityExecutor executor;
    @Autowired
    private VcVimHandleFactory vcVimHandleFactory;
    @Autowired
    private StorageVirtualMachineService storageVirtualMachineService;

    private URI vmId;
    private ManagedObjectReference vmRef;
    // The mapping from the datastore MOR to its URL.
    private ConfigInfo.DatastoreUrlPair[] datastoreUrlPairs;
    private ProfileConfigInfo profileConfigInfo;

    /**
     * Filled only in the final phase and then returned through finish.
     */
    private FileVersionSpec fileVersionSpec;

    /**
     * Only fileVersionSpec is set here; vmId and vmRef stay null.
     */
    public CreateFileVersionSpecActivity() {
        fileVersionSpec = new FileVersionSpec();
    }

    public CreateFileVersionSpecActivity(URI vmId) {
        // Generate an ActivityId for the activity and set it as parent activity id.
        super(ActivityUtils.generateId(), ActivityUtils.generateId());
        this.vmId = vmId;
        // vmRef is derived once from vmId and is used for every vCenter inventory lookup and for
        // the child datastore activity, while vmId goes to the storage profile query and the logs.
        this.vmRef = IdUtils.getMoRef(vmId);
        this.fileVersionSpec = new FileVersionSpec();
    }

    @Override
    public Phase phaseBegin() {
        // Get the storage profile information of the VM.
        return getVmStorageProfile();
    }

    private Phase getVmStorageProfile() {
        // The future is read back in phaseGetVmStorageProfileResult under the same key.
        Future<ProfileConfigInfo> future = storageVirtualMachineService.getProfileConfigInfo(vmId);
        registerFuture(GET_VM_STORAGE_PROFILE_FUTURE, future);
        return PHASES.phaseGetVmStorageProfileResult();
    }

    public Phase phaseGetVmStorageProfileResult() {
        try {
            // getFutureResult throws ExecutionException when the query failed, which is caught
            // below.
            profileConfigInfo = getFutureResult(GET_VM_STORAGE_PROFILE_FUTURE);
            logger.debug("Storage profile info for VM template {}: {}.", vmId, profileConfigInfo);
        } catch (ExecutionException e) {
            logger.error("Failed to get storage profile information for VM template {}.", vmId, e.getCause());
            // Ends the activity with the underlying cause, so no config or layout query is ever
            // issued.
            return finish(e.getCause());
        }

        return getVmConfig();
    }

    /**
     * Lets checked exceptions from borrowing, using or closing the handle escape without a throws
     * clause.
     */
    @SneakyThrows
    private Phase getVmConfig() {
        // The borrowed handle is closed when the block exits, right after the config request is
        // issued and its future registered.
        try (VcVimHandle vcHandle = vcVimHandleFactory.borrow()) {
            VirtualMachine vm = vcHandle.getInventory().getVm(vmRef);

            BlockingFuture<ConfigInfo> vmConfigFuture = new BlockingFuture<>();
            vm.getConfig(vmConfigFuture);
            registerFuture(GET_VM_CONFIG_FUTURE, vmConfigFuture);
        }

        return PHASES.phaseGetVmConfigResult();
    }

    @SneakyThrows
    public Phase phaseGetVmConfigResult() {
        // Unlike the storage profile phase, this method does not catch a failure here.
        ConfigInfo configInfo = getUncheckedFutureResult(GET_VM_CONFIG_FUTURE);
        // Kept for FileLayoutNameResolver in the layout phase, which needs the mapping from
        // datastore to URL to build file URIs.
        datastoreUrlPairs = configInfo.getDatastoreUrl();
        logger.debug("VM {} is stored on datastores {}", vmId, datastoreUrlPairs);

        try (VcVimHandle vcHandle = vcVimHandleFactory.borrow()) {
            VirtualMachine vm = vcHandle.getInventory().getVm(vmRef);
            BlockingFuture<FileLayoutEx> fileLayoutFuture = new BlockingFuture<>();
            vm.getLayoutEx(fileLayoutFuture);
            registerFuture(GET_FILE_LAYOUT_FUTURE, fileLayoutFuture);
        }
        return PHASES.phaseGetFileLayoutResult();
    }

    public Phase phaseGetFileLayoutResult() {
        FileLayoutEx layoutEx = getUncheckedFutureResult(GET_FILE_LAYOUT_FUTURE);

        FileLayoutNameResolver filenameResolver = new FileLayoutNameResolver(datastoreUrlPairs);
        FileStoragePolicyResolver fileStoragePolicyResolver =
                new FileStoragePolicyResolver(profileConfigInfo, layoutEx.getDisk());

        List<ManageableFile> fileList = new ArrayList<>();

        // Create the file info for each file.
        for (FileLayoutEx.FileInfo fileInfo : layoutEx.getFile()) {
            logger.debug("VM {} contains file {}", vmId, fileInfo);
            // Keeps only the last path segment, so "[ds1] vm/vm.vmx" gives "vm.vmx"; the full name
            // is still used for the URI on the next line.
            String fileName = FilenameUtils.getName(fileInfo.getName());
            URI fileDsUri = filenameResolver.toDatastoreUri(fileInfo.getName());
            // The policy is looked up by the file key, using the disk layouts and profile info
            // given to the resolver.
            String storagePolicy = fileStoragePolicyResolver.getFileStoragePolicy(fileInfo.getKey());
            ManageableFile manageableFile = new ManageableFile(fileName, storagePolicy, fileDsUri, fileInfo.getSize());
            fileList.add(manageableFile);
        }

        // Indicate if the VM has snapshots.
        boolean isLinkedClone = ArrayUtils.isNotEmpty(layoutEx.getSnapshot());
        // Nothing is assigned from this call, so any filtering acts on fileList itself, before the
        // URIs are collected and the files are added to the spec.
        VmtxItemFileFilter.filterFiles(fileList, isLinkedClone);

        // Find the actual datastore locations of the files.
        Set<URI> fileUriSet = fileList.stream()
                .map(f -> f.getUri())
                .collect(Collectors.toSet());

        ResolveFileDatastoreActivity resolveFileDatastoreActivity
                = new ResolveFileDatastoreActivity(vmRef, fileUriSet);

        // The child activity runs on the executor, and its result maps each file URI to a
        // datastore ID.
        ListenableFuture<Map<URI, String>> future = executor.submit(resolveFileDatastoreActivity);

        registerFuture(RESOLVE_FILE_DATASTORE_FUTURE, future);
        // fileList is handed to the next phase as an argument rather than stored in a field.
        return PHASES.phaseResolveFileDatastoreResult(fileList);
    }

    public Phase phaseResolveFileDatastoreResult(List<ManageableFile> fileList) {
        Map<URI, String> fileUriToDatastoreIdMap = getUncheckedFutureResult(RESOLVE_FILE_DATASTORE_FUTURE);
        logger.trace("Resolved datastore ID for files: {}", fileUriToDatastoreIdMap);

        for (ManageableFile file : fileList) {
            // A URI missing from the map yields null, and that null is set as the file's datastore
            // ID.
            String datastoreId = fileUriToDatastoreIdMap.get(file.getUri());
            file.setDatastoreId(datastoreId);
            // Files are added in layout order, after filtering.
            fileVersionSpec.addFile(file);
        }

        logger.debug("Files to import from VM template {}: {}", vmId, fileVersionSpec);
        return finish(fileVersionSpec);
    }
}
